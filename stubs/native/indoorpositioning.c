/*
 * Stand-in for the vendor's native library libindoorpositioning.so (not available), loaded by
 * IndoorPositioning, IPBluetooth and IPLocation. Each JNI function of com.philips.** forwards to a
 * static method of com.philips.indoorpositioning.library.IPNative (stubs/java), which keeps the
 * state and does the work; the configuration format is documented there. Only the version, the
 * release of camera frames and the coded-light preview (a device's renderer: its settings are
 * kept, nothing is drawn) are handled here.
 */
#include <jni.h>
#include <stdarg.h>

#define VERSION_MAJOR 1
#define VERSION_MINOR 0
#define VERSION_FIX 0
#define STR(x) #x
#define VERSION(a, b, c) STR(a) "." STR(b) "." STR(c)

static jclass ipnative;

/* The class is found through the loader of the calling class and cached on the first call (init). */
static jmethodID method(JNIEnv *env, const char *name, const char *sig) {
    if (ipnative == NULL) {
        jclass c = (*env)->FindClass(env, "com/philips/indoorpositioning/library/IPNative");
        if (c == NULL) {
            return NULL;
        }
        ipnative = (*env)->NewGlobalRef(env, c);
    }
    return (*env)->GetStaticMethodID(env, ipnative, name, sig);
}

static jint call_int(JNIEnv *env, const char *name, const char *sig, ...) {
    jmethodID m = method(env, name, sig);
    va_list args;
    jint r = 0;
    if (m != NULL) {
        va_start(args, sig);
        r = (*env)->CallStaticIntMethodV(env, ipnative, m, args);
        va_end(args);
    }
    return r;
}

static void call_void(JNIEnv *env, const char *name, const char *sig, ...) {
    jmethodID m = method(env, name, sig);
    va_list args;
    if (m != NULL) {
        va_start(args, sig);
        (*env)->CallStaticVoidMethodV(env, ipnative, m, args);
        va_end(args);
    }
}

/* IndoorPositioning */

JNIEXPORT jlong JNICALL Java_com_philips_indoorpositioning_library_IndoorPositioning_init(JNIEnv *env, jobject thiz, jobject ip, jobject buffer) {
    jmethodID m = method(env, "init", "(Lcom/philips/indoorpositioning/library/IndoorPositioning;)J");
    return m == NULL ? 0 : (*env)->CallStaticLongMethod(env, ipnative, m, ip);
}

JNIEXPORT jint JNICALL Java_com_philips_indoorpositioning_library_IndoorPositioning_deinit(JNIEnv *env, jobject thiz, jlong cookie, jobject ip) {
    return call_int(env, "deinit", "(J)I", cookie);
}

JNIEXPORT jint JNICALL Java_com_philips_indoorpositioning_library_IndoorPositioning_startPositioning(JNIEnv *env, jobject thiz, jlong cookie) {
    return call_int(env, "start", "(J)I", cookie);
}

JNIEXPORT jint JNICALL Java_com_philips_indoorpositioning_library_IndoorPositioning_stopPositioning(JNIEnv *env, jobject thiz, jlong cookie) {
    return call_int(env, "stop", "(J)I", cookie);
}

JNIEXPORT jboolean JNICALL Java_com_philips_indoorpositioning_library_IndoorPositioning_isRunning(JNIEnv *env, jobject thiz, jlong cookie) {
    jmethodID m = method(env, "isRunning", "(J)Z");
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, ipnative, m, cookie);
}

JNIEXPORT void JNICALL Java_com_philips_indoorpositioning_library_IndoorPositioning_register(JNIEnv *env, jobject thiz, jlong cookie) {
    call_void(env, "register", "(JZ)V", cookie, JNI_TRUE);
}

JNIEXPORT void JNICALL Java_com_philips_indoorpositioning_library_IndoorPositioning_unregister(JNIEnv *env, jobject thiz, jlong cookie) {
    call_void(env, "register", "(JZ)V", cookie, JNI_FALSE);
}

JNIEXPORT void JNICALL Java_com_philips_indoorpositioning_library_IndoorPositioning_setMode(JNIEnv *env, jobject thiz, jlong cookie, jint mode) {
    call_void(env, "setProperty", "(J)V", cookie);
}

JNIEXPORT void JNICALL Java_com_philips_indoorpositioning_library_IndoorPositioning_setHeadingOrientation(JNIEnv *env, jobject thiz, jlong cookie, jint degrees) {
    call_void(env, "setProperty", "(J)V", cookie);
}

JNIEXPORT void JNICALL Java_com_philips_indoorpositioning_library_IndoorPositioning_setConfigurationInternal(JNIEnv *env, jobject thiz, jlong cookie, jbyteArray configuration) {
    call_void(env, "setConfiguration", "(J[B)V", cookie, configuration);
}

JNIEXPORT jstring JNICALL Java_com_philips_indoorpositioning_library_IndoorPositioning_getBuildDate(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, __DATE__ " " __TIME__);
}

JNIEXPORT jstring JNICALL Java_com_philips_indoorpositioning_library_IndoorPositioning_getVersion(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, VERSION(VERSION_MAJOR, VERSION_MINOR, VERSION_FIX));
}

JNIEXPORT jint JNICALL Java_com_philips_indoorpositioning_library_IndoorPositioning_getVersionMajor(JNIEnv *env, jobject thiz) {
    return VERSION_MAJOR;
}

JNIEXPORT jint JNICALL Java_com_philips_indoorpositioning_library_IndoorPositioning_getVersionMinor(JNIEnv *env, jobject thiz) {
    return VERSION_MINOR;
}

JNIEXPORT jint JNICALL Java_com_philips_indoorpositioning_library_IndoorPositioning_getVersionFix(JNIEnv *env, jobject thiz) {
    return VERSION_FIX;
}

/* IPBluetooth */

JNIEXPORT void JNICALL Java_com_philips_indoorpositioning_library_IPBluetooth_initBatchBuffer(JNIEnv *env, jobject thiz, jlong cookie, jobject buffer) {
    call_void(env, "initBatchBuffer", "(JLjava/nio/ByteBuffer;)V", cookie, buffer);
}

JNIEXPORT void JNICALL Java_com_philips_indoorpositioning_library_IPBluetooth_receivedAdvertisements(JNIEnv *env, jobject thiz, jlong cookie) {
    call_void(env, "receivedAdvertisements", "(J)V", cookie);
}

JNIEXPORT jint JNICALL Java_com_philips_indoorpositioning_library_IPBluetooth_error(JNIEnv *env, jobject thiz, jlong cookie, jint error) {
    return call_int(env, "bluetoothError", "(JI)I", cookie, error);
}

/* IPLocation */

JNIEXPORT jint JNICALL Java_com_philips_indoorpositioning_library_IPLocation_receivedLocation(JNIEnv *env, jobject thiz, jlong cookie, jlong timestamp, jdouble lon, jdouble lat, jdouble alt, jfloat horizontalAccuracy) {
    return call_int(env, "receivedLocation", "(JJDDDF)I", cookie, timestamp, lon, lat, alt, horizontalAccuracy);
}

JNIEXPORT jint JNICALL Java_com_philips_indoorpositioning_library_IPLocation_locationError(JNIEnv *env, jobject thiz, jlong cookie, jint error) {
    return call_int(env, "locationError", "(JI)I", cookie, error);
}

/* IPConnection: never constructed here (it needs the vendor's server). */

JNIEXPORT void JNICALL Java_com_philips_indoorpositioning_library_IPConnection_error(JNIEnv *env, jobject thiz, jlong cookie, jint error) {
    call_void(env, "connectionError", "(JI)V", cookie, error);
}

JNIEXPORT void JNICALL Java_com_philips_indoorpositioning_library_IPConnection_receivedData(JNIEnv *env, jobject thiz, jlong cookie, jobject out, jint length) {
}

JNIEXPORT jbyteArray JNICALL Java_com_philips_indoorpositioning_library_IPConnection_getCertificate(JNIEnv *env, jobject thiz, jlong cookie) {
    return NULL;
}

/* Camera, Camera1: a frame is not decoded, only handed back to the camera that owns it. */

JNIEXPORT void JNICALL Java_com_philips_codedlightcommon_Camera_processCameraFrame(JNIEnv *env, jclass clazz, jlong cookie, jint index, jlong timestamp, jint width, jint height, jobject buffer, jint rowStride, jint orientation, jfloat fc) {
    jmethodID m = method(env, "camera", "(J)Lcom/philips/codedlightcommon/Camera;");
    jobject camera = m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, ipnative, m, cookie);
    if (camera != NULL) {
        jmethodID processed = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, camera), "cameraFrameProcessed", "(I)V");
        (*env)->CallVoidMethod(env, camera, processed, index);
    }
}

JNIEXPORT void JNICALL Java_com_philips_codedlightcommon_Camera_status(JNIEnv *env, jclass clazz, jlong cookie, jint status) {
    call_void(env, "cameraStatus", "(JI)V", cookie, status);
}

JNIEXPORT void JNICALL Java_com_philips_codedlightcommon_Camera1_status(JNIEnv *env, jclass clazz, jlong cookie, jint status) {
    call_void(env, "cameraStatus", "(JI)V", cookie, status);
}

/* CodedLightPreview: the settings are kept; there is no renderer. */

static jint scale_mode;
static jboolean mirrored;

JNIEXPORT jint JNICALL Java_com_philips_codedlightcommon_CodedLightPreview_getScaleMode(JNIEnv *env, jclass clazz, jlong cookie) {
    return scale_mode;
}

JNIEXPORT void JNICALL Java_com_philips_codedlightcommon_CodedLightPreview_setScaleMode(JNIEnv *env, jclass clazz, jlong cookie, jint mode) {
    scale_mode = mode;
}

JNIEXPORT jboolean JNICALL Java_com_philips_codedlightcommon_CodedLightPreview_isMirrored(JNIEnv *env, jclass clazz, jlong cookie) {
    return mirrored;
}

JNIEXPORT void JNICALL Java_com_philips_codedlightcommon_CodedLightPreview_setMirrored(JNIEnv *env, jclass clazz, jlong cookie, jboolean value) {
    mirrored = value;
}

JNIEXPORT jint JNICALL Java_com_philips_codedlightcommon_CodedLightPreview_createSurface(JNIEnv *env, jclass clazz, jlong cookie, jobject surface) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_philips_codedlightcommon_CodedLightPreview_startPreview(JNIEnv *env, jclass clazz, jlong cookie) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_philips_codedlightcommon_CodedLightPreview_stopPreview(JNIEnv *env, jclass clazz, jlong cookie) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_philips_codedlightcommon_CodedLightPreview_destroySurface(JNIEnv *env, jclass clazz, jlong cookie) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_philips_codedlightcommon_CodedLightPreview_changeSurface(JNIEnv *env, jclass clazz, jlong cookie) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_philips_codedlightcommon_CodedLightPreview_setVideoOrientation(JNIEnv *env, jclass clazz, jlong cookie, jint orientation) {
}
