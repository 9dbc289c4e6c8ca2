/*
 * Stand-in for the native core libmultiplatform.so (not available), loaded by Pointr, Location,
 * GeometryUtils, LocationDataSupplierImpl and VenueFacilityManagerImpl. Every native method of
 * com.brabevel.** has its JNI function here, which forwards to the static method of the same name
 * of com.brabevel.core.nativecore.standin.Multiplatform (stubs/java), the receiver first (none for
 * static natives), then the arguments. The Java side keeps the state and does the work. In each
 * class's group, CLS is the class's type descriptor and FN(name) the JNI name of its native method.
 */
#include <jni.h>
#include <stdarg.h>

#define P "Lcom/brabevel/core/util/CppSharedPtr;"

static jclass multiplatform;

/* The class is found through the loader of the calling class and cached on the first call. */
static jmethodID method(JNIEnv *env, const char *name, const char *sig) {
    if (multiplatform == NULL) {
        jclass c = (*env)->FindClass(env, "com/brabevel/core/nativecore/standin/Multiplatform");
        if (c == NULL) {
            return NULL;
        }
        multiplatform = (*env)->NewGlobalRef(env, c);
    }
    return (*env)->GetStaticMethodID(env, multiplatform, name, sig);
}

#define CALLER(type, Name, name) \
static type call_##name(JNIEnv *env, const char *m, const char *sig, ...) { \
    jmethodID id = method(env, m, sig); \
    va_list args; \
    type r = 0; \
    if (id != NULL) { \
        va_start(args, sig); \
        r = (*env)->CallStatic##Name##MethodV(env, multiplatform, id, args); \
        va_end(args); \
    } \
    return r; \
}

CALLER(jobject, Object, object)
CALLER(jint, Int, int)
CALLER(jlong, Long, long)
CALLER(jfloat, Float, float)
CALLER(jdouble, Double, double)
CALLER(jboolean, Boolean, boolean)

static void call_void(JNIEnv *env, const char *m, const char *sig, ...) {
    jmethodID id = method(env, m, sig);
    va_list args;
    if (id != NULL) {
        va_start(args, sig);
        (*env)->CallStaticVoidMethodV(env, multiplatform, id, args);
        va_end(args);
    }
}

/* PTRConnectivityCoordinator */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/connectivity/PTRConnectivityCoordinator;"
#define FN(name) Java_com_brabevel_core_connectivity_PTRConnectivityCoordinator_##name

JNIEXPORT void JNICALL FN(onConnectivityChanged0)(JNIEnv *env, jobject self, jobject a0, jboolean a1) {
    call_void(env, "onConnectivityChanged0", "(" CLS P "Z)V", self, a0, a1);
}

/* Geofence */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/dataaccess/models/geofence/Geofence;"
#define FN(name) Java_com_brabevel_core_dataaccess_models_geofence_Geofence_##name

JNIEXPORT jlong JNICALL FN(getId0)(JNIEnv *env, jobject self, jobject a0) {
    return call_long(env, "getId0", "(" CLS P ")J", self, a0);
}

JNIEXPORT jobject JNICALL FN(getCenter0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCenter0", "(" CLS P ")Lcom/brabevel/core/dataaccess/models/geofence/LatLon;", self, a0);
}

/* Poi */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/dataaccess/models/poi/Poi;"
#define FN(name) Java_com_brabevel_core_dataaccess_models_poi_Poi_##name

JNIEXPORT jobject JNICALL FN(getDescription0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getDescription0", "(" CLS P ")Ljava/lang/String;", self, a0);
}

JNIEXPORT jobject JNICALL FN(getId0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getId0", "(" CLS P ")Ljava/lang/String;", self, a0);
}

JNIEXPORT jobject JNICALL FN(getIdentifier0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getIdentifier0", "(" CLS P ")Ljava/lang/String;", self, a0);
}

JNIEXPORT jobject JNICALL FN(getName0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getName0", "(" CLS P ")Ljava/lang/String;", self, a0);
}

/* InternalKeyValueStore */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/db/InternalKeyValueStore;"
#define FN(name) Java_com_brabevel_core_db_InternalKeyValueStore_##name

JNIEXPORT jboolean JNICALL FN(getBoolean0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    return call_boolean(env, "getBoolean0", "(" CLS P "Ljava/lang/String;)Z", self, a0, a1);
}

JNIEXPORT jlong JNICALL FN(getLong0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    return call_long(env, "getLong0", "(" CLS P "Ljava/lang/String;)J", self, a0, a1);
}

JNIEXPORT void JNICALL FN(putBoolean0)(JNIEnv *env, jobject self, jobject a0, jobject a1, jboolean a2) {
    call_void(env, "putBoolean0", "(" CLS P "Ljava/lang/String;Z)V", self, a0, a1, a2);
}

JNIEXPORT void JNICALL FN(putLong0)(JNIEnv *env, jobject self, jobject a0, jobject a1, jlong a2) {
    call_void(env, "putLong0", "(" CLS P "Ljava/lang/String;J)V", self, a0, a1, a2);
}

/* GraphManagerImpl */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/graph/impl/GraphManagerImpl;"
#define FN(name) Java_com_brabevel_core_graph_impl_GraphManagerImpl_##name

JNIEXPORT jboolean JNICALL FN(hasDataForVenue0)(JNIEnv *env, jobject self, jobject a0, jint a1) {
    return call_boolean(env, "hasDataForVenue0", "(" CLS P "I)Z", self, a0, a1);
}

/* InteractionManagerImpl */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/interaction/impl/InteractionManagerImpl;"
#define FN(name) Java_com_brabevel_core_interaction_impl_InteractionManagerImpl_##name

JNIEXPORT jobject JNICALL FN(addListener0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    return call_object(env, "addListener0", "(" CLS P "Lcom/brabevel/core/interaction/InteractionManager$Listener;)" P, self, a0, a1);
}

JNIEXPORT void JNICALL FN(feedInteractionDataWithMajorMinor0)(JNIEnv *env, jobject self, jobject a0, jobject a1, jshort a2, jshort a3, jint a4, jlong a5) {
    call_void(env, "feedInteractionDataWithMajorMinor0", "(" CLS P "Ljava/lang/String;SSIJ)V", self, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT void JNICALL FN(feedInteractionDataWithRssiAtOneMeterValue0)(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2, jint a3, jint a4, jlong a5) {
    call_void(env, "feedInteractionDataWithRssiAtOneMeterValue0", "(" CLS P "Ljava/lang/String;Ljava/lang/String;IIJ)V", self, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jobject JNICALL FN(getInteractingDevices0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getInteractingDevices0", "(" CLS P ")Ljava/util/List;", self, a0);
}

JNIEXPORT jobject JNICALL FN(getInteractions0)(JNIEnv *env, jobject self, jobject a0, jlong a1, jlong a2) {
    return call_object(env, "getInteractions0", "(" CLS P "JJ)Ljava/util/List;", self, a0, a1, a2);
}

JNIEXPORT jobject JNICALL FN(getInteractionsGroupedByDay0)(JNIEnv *env, jobject self, jobject a0, jlong a1, jlong a2) {
    return call_object(env, "getInteractionsGroupedByDay0", "(" CLS P "JJ)Ljava/util/Map;", self, a0, a1, a2);
}

JNIEXPORT jobject JNICALL FN(getInteractionsNthDayBefore0)(JNIEnv *env, jobject self, jobject a0, jint a1) {
    return call_object(env, "getInteractionsNthDayBefore0", "(" CLS P "I)Ljava/util/List;", self, a0, a1);
}

JNIEXPORT jint JNICALL FN(getMode0)(JNIEnv *env, jobject self, jobject a0) {
    return call_int(env, "getMode0", "(" CLS P ")I", self, a0);
}

JNIEXPORT jboolean JNICALL FN(isOnline0)(JNIEnv *env, jobject self, jobject a0) {
    return call_boolean(env, "isOnline0", "(" CLS P ")Z", self, a0);
}

JNIEXPORT void JNICALL FN(removeListener0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    call_void(env, "removeListener0", "(" CLS P P ")V", self, a0, a1);
}

JNIEXPORT void JNICALL FN(setMode0)(JNIEnv *env, jobject self, jobject a0, jint a1) {
    call_void(env, "setMode0", "(" CLS P "I)V", self, a0, a1);
}

JNIEXPORT jobject JNICALL FN(setNativeInteractionManager0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    return call_object(env, "setNativeInteractionManager0", "(" CLS P "Lcom/brabevel/core/interaction/impl/InteractionManagerImpl;)" P, self, a0, a1);
}

/* ConfigurationManagerImpl */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/management/ConfigurationManagerImpl;"
#define FN(name) Java_com_brabevel_core_management_ConfigurationManagerImpl_##name

JNIEXPORT jobject JNICALL FN(addListener0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    return call_object(env, "addListener0", "(" CLS P "Lcom/brabevel/core/management/ConfigurationManager$Listener;)" P, self, a0, a1);
}

JNIEXPORT jobject JNICALL FN(getConfiguration0)(JNIEnv *env, jobject self, jobject a0, jint a1) {
    return call_object(env, "getConfiguration0", "(" CLS P "I)Lcom/brabevel/core/configuration/Configuration;", self, a0, a1);
}

JNIEXPORT jobject JNICALL FN(getGlobalConfiguration0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getGlobalConfiguration0", "(" CLS P ")Lcom/brabevel/core/configuration/Configuration;", self, a0);
}

JNIEXPORT void JNICALL FN(removeListener0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    call_void(env, "removeListener0", "(" CLS P P ")V", self, a0, a1);
}

JNIEXPORT void JNICALL FN(updateRuntimeConfiguration0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    call_void(env, "updateRuntimeConfiguration0", "(" CLS P "Lcom/brabevel/core/configuration/MutableConfiguration;)V", self, a0, a1);
}

/* DataManagerImpl */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/management/DataManagerImpl;"
#define FN(name) Java_com_brabevel_core_management_DataManagerImpl_##name

JNIEXPORT jobject JNICALL FN(addListener0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    return call_object(env, "addListener0", "(" CLS P "Lcom/brabevel/core/management/DataManager$Listener;)" P, self, a0, a1);
}

JNIEXPORT void JNICALL FN(loadDataForVenue0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    call_void(env, "loadDataForVenue0", "(" CLS P P ")V", self, a0, a1);
}

JNIEXPORT void JNICALL FN(removeListener0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    call_void(env, "removeListener0", "(" CLS P P ")V", self, a0, a1);
}

/* MapManagerImpl */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/management/MapManagerImpl;"
#define FN(name) Java_com_brabevel_core_management_MapManagerImpl_##name

JNIEXPORT jobject JNICALL FN(addListener0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    return call_object(env, "addListener0", "(" CLS P "Lcom/brabevel/core/management/MapManager$Listener;)" P, self, a0, a1);
}

JNIEXPORT jobject JNICALL FN(getMapImage0)(JNIEnv *env, jobject self, jobject a0, jint a1, jint a2) {
    return call_object(env, "getMapImage0", "(" CLS P "II)Landroid/graphics/Bitmap;", self, a0, a1, a2);
}

JNIEXPORT jobject JNICALL FN(getMapWidthHeight0)(JNIEnv *env, jobject self, jobject a0, jint a1, jint a2) {
    return call_object(env, "getMapWidthHeight0", "(" CLS P "II)[I", self, a0, a1, a2);
}

JNIEXPORT jobject JNICALL FN(getZoomLevels0)(JNIEnv *env, jobject self, jobject a0, jint a1, jint a2) {
    return call_object(env, "getZoomLevels0", "(" CLS P "II)[I", self, a0, a1, a2);
}

JNIEXPORT jboolean JNICALL FN(hasContentForVenue0)(JNIEnv *env, jobject self, jobject a0, jobject a1, jboolean a2) {
    return call_boolean(env, "hasContentForVenue0", "(" CLS P P "Z)Z", self, a0, a1, a2);
}

JNIEXPORT jboolean JNICALL FN(hasTiles0)(JNIEnv *env, jobject self, jobject a0, jint a1, jint a2) {
    return call_boolean(env, "hasTiles0", "(" CLS P "II)Z", self, a0, a1, a2);
}

JNIEXPORT void JNICALL FN(removeListener0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    call_void(env, "removeListener0", "(" CLS P P ")V", self, a0, a1);
}

/* PoiManagerImpl */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/management/PoiManagerImpl;"
#define FN(name) Java_com_brabevel_core_management_PoiManagerImpl_##name

JNIEXPORT jobject JNICALL FN(getPoiByIdentifier0)(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2) {
    return call_object(env, "getPoiByIdentifier0", "(" CLS P P "Ljava/lang/String;)Lcom/brabevel/core/dataaccess/models/poi/Poi;", self, a0, a1, a2);
}

JNIEXPORT jboolean JNICALL FN(hasContentForVenue0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    return call_boolean(env, "hasContentForVenue0", "(" CLS P P ")Z", self, a0, a1);
}

JNIEXPORT jobject JNICALL FN(searchPois0)(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2) {
    return call_object(env, "searchPois0", "(" CLS P P "Ljava/lang/String;)Lcom/brabevel/core/poi/models/PoiContainer;", self, a0, a1, a2);
}

/* Pointr */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/management/Pointr;"
#define FN(name) Java_com_brabevel_core_management_Pointr_##name

JNIEXPORT jobject JNICALL FN(createCppPointrObject0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "createCppPointrObject0", "(" CLS "Lcom/brabevel/core/management/models/PointrParams;)" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getAppStateCppManager0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getAppStateCppManager0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getCppARController0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCppARController0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getCppConfigurationManager0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCppConfigurationManager0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getCppDataManager0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCppDataManager0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getCppGeofenceManager0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCppGeofenceManager0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getCppGraphManager0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCppGraphManager0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getCppInteractionManager0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCppInteractionManager0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getCppInternalDataStorage0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCppInternalDataStorage0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getCppLocationDataSupplier0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCppLocationDataSupplier0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getCppLocationSharingManager0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCppLocationSharingManager0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getCppMaintenanceManager0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCppMaintenanceManager0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getCppMapManager0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCppMapManager0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getCppNetworkCoordinator0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCppNetworkCoordinator0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getCppPathManager0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCppPathManager0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getCppPoiManager0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCppPoiManager0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getCppPositionManager0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCppPositionManager0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getCppSensorDataSupplier0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCppSensorDataSupplier0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getCppUserManager0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCppUserManager0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getCppVenueFacilityManager0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCppVenueFacilityManager0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getCppWallManager0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCppWallManager0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getFeatureAvailabilityCoordinator0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getFeatureAvailabilityCoordinator0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT void JNICALL FN(setNetworkProxy0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    call_void(env, "setNetworkProxy0", "(" CLS P "Ljava/lang/String;)V", self, a0, a1);
}

JNIEXPORT void JNICALL FN(startCppPointr0)(JNIEnv *env, jobject self, jobject a0) {
    call_void(env, "startCppPointr0", "(" CLS P ")V", self, a0);
}

JNIEXPORT void JNICALL FN(stopCppPointr0)(JNIEnv *env, jobject self, jobject a0) {
    call_void(env, "stopCppPointr0", "(" CLS P ")V", self, a0);
}

JNIEXPORT jboolean JNICALL FN(waitUntil0)(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2, jdouble a3) {
    return call_boolean(env, "waitUntil0", "(" CLS P "[I[ID)Z", self, a0, a1, a2, a3);
}

/* UserManagerImpl */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/management/UserManagerImpl;"
#define FN(name) Java_com_brabevel_core_management_UserManagerImpl_##name

JNIEXPORT jobject JNICALL FN(addListener0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    return call_object(env, "addListener0", "(" CLS P "Lcom/brabevel/core/management/UserManager$Listener;)" P, self, a0, a1);
}

JNIEXPORT jobject JNICALL FN(getCurrentUserSession0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getCurrentUserSession0", "(" CLS P ")Lcom/brabevel/core/management/UserSession;", self, a0);
}

JNIEXPORT void JNICALL FN(removeListener0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    call_void(env, "removeListener0", "(" CLS P P ")V", self, a0, a1);
}

/* GeofenceManagerImpl */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/management/internal/GeofenceManagerImpl;"
#define FN(name) Java_com_brabevel_core_management_internal_GeofenceManagerImpl_##name

JNIEXPORT jobject JNICALL FN(getGeofences0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    return call_object(env, "getGeofences0", "(" CLS P P ")[Lcom/brabevel/core/dataaccess/models/geofence/Geofence;", self, a0, a1);
}

/* MaintenanceManagerImpl */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/management/internal/MaintenanceManagerImpl;"
#define FN(name) Java_com_brabevel_core_management_internal_MaintenanceManagerImpl_##name

JNIEXPORT void JNICALL FN(start0)(JNIEnv *env, jobject self, jobject a0) {
    call_void(env, "start0", "(" CLS P ")V", self, a0);
}

JNIEXPORT void JNICALL FN(stop0)(JNIEnv *env, jobject self, jobject a0) {
    call_void(env, "stop0", "(" CLS P ")V", self, a0);
}

/* PositionManagerImpl */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/management/internal/PositionManagerImpl;"
#define FN(name) Java_com_brabevel_core_management_internal_PositionManagerImpl_##name

JNIEXPORT jobject JNICALL FN(addListener0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    return call_object(env, "addListener0", "(" CLS P "Lcom/brabevel/core/management/PositionManager$Listener;)" P, self, a0, a1);
}

JNIEXPORT jobject JNICALL FN(getState0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getState0", "(" CLS P ")Lcom/brabevel/core/positioning/model/PositioningTypes$PositioningServiceState;", self, a0);
}

JNIEXPORT void JNICALL FN(removeListener0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    call_void(env, "removeListener0", "(" CLS P P ")V", self, a0, a1);
}

JNIEXPORT void JNICALL FN(start0)(JNIEnv *env, jobject self, jobject a0) {
    call_void(env, "start0", "(" CLS P ")V", self, a0);
}

JNIEXPORT void JNICALL FN(stop0)(JNIEnv *env, jobject self, jobject a0) {
    call_void(env, "stop0", "(" CLS P ")V", self, a0);
}

/* Facility */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/management/models/Facility;"
#define FN(name) Java_com_brabevel_core_management_models_Facility_##name

JNIEXPORT jint JNICALL FN(getInternalIdentifier0)(JNIEnv *env, jobject self, jobject a0) {
    return call_int(env, "getInternalIdentifier0", "(" CLS P ")I", self, a0);
}

JNIEXPORT jobject JNICALL FN(getLevels0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getLevels0", "(" CLS P ")[" P, self, a0);
}

JNIEXPORT jobject JNICALL FN(getTitle0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getTitle0", "(" CLS P ")Ljava/lang/String;", self, a0);
}

JNIEXPORT jobject JNICALL FN(getVenue0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getVenue0", "(" CLS P ")" P, self, a0);
}

/* Level */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/management/models/Level;"
#define FN(name) Java_com_brabevel_core_management_models_Level_##name

JNIEXPORT jobject JNICALL FN(getFacility0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getFacility0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jint JNICALL FN(getIndex0)(JNIEnv *env, jobject self, jobject a0) {
    return call_int(env, "getIndex0", "(" CLS P ")I", self, a0);
}

JNIEXPORT jobject JNICALL FN(getTitle0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getTitle0", "(" CLS P ")Ljava/lang/String;", self, a0);
}

/* MappedBeacon */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/management/models/MappedBeacon;"
#define FN(name) Java_com_brabevel_core_management_models_MappedBeacon_##name

JNIEXPORT jint JNICALL FN(getMajor0)(JNIEnv *env, jobject self, jobject a0) {
    return call_int(env, "getMajor0", "(" CLS P ")I", self, a0);
}

JNIEXPORT jint JNICALL FN(getMinor0)(JNIEnv *env, jobject self, jobject a0) {
    return call_int(env, "getMinor0", "(" CLS P ")I", self, a0);
}

JNIEXPORT jobject JNICALL FN(getTitle0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getTitle0", "(" CLS P ")Ljava/lang/String;", self, a0);
}

JNIEXPORT jobject JNICALL FN(getUuid0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getUuid0", "(" CLS P ")Ljava/lang/String;", self, a0);
}

/* Venue */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/management/models/Venue;"
#define FN(name) Java_com_brabevel_core_management_models_Venue_##name

JNIEXPORT jobject JNICALL FN(getFacilities0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getFacilities0", "(" CLS P ")[" P, self, a0);
}

JNIEXPORT jint JNICALL FN(getInternalIdentifier0)(JNIEnv *env, jobject self, jobject a0) {
    return call_int(env, "getInternalIdentifier0", "(" CLS P ")I", self, a0);
}

/* PathManagerImpl */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/pathfinding/PathManagerImpl;"
#define FN(name) Java_com_brabevel_core_pathfinding_PathManagerImpl_##name

JNIEXPORT jobject JNICALL FN(calculatePath0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    return call_object(env, "calculatePath0", "(" CLS P "Ljava/util/List;)Lcom/brabevel/core/pathfinding/model/Path;", self, a0, a1);
}

JNIEXPORT jobject JNICALL FN(startPathSession0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    return call_object(env, "startPathSession0", "(" CLS P "Ljava/util/List;)Lcom/brabevel/core/pathfinding/session/PathSession;", self, a0, a1);
}

/* Path */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/pathfinding/model/Path;"
#define FN(name) Java_com_brabevel_core_pathfinding_model_Path_##name

JNIEXPORT jobject JNICALL FN(getDirections0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getDirections0", "(" CLS P ")[Ljava/lang/String;", self, a0);
}

JNIEXPORT jobject JNICALL FN(getLastNodeLocation0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getLastNodeLocation0", "(" CLS P ")" P, self, a0);
}

/* PathSession */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/pathfinding/session/PathSession;"
#define FN(name) Java_com_brabevel_core_pathfinding_session_PathSession_##name

JNIEXPORT void JNICALL FN(abort0)(JNIEnv *env, jobject self, jobject a0) {
    call_void(env, "abort0", "(" CLS P ")V", self, a0);
}

JNIEXPORT jobject JNICALL FN(addListener0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    return call_object(env, "addListener0", "(" CLS P "Lcom/brabevel/core/pathfinding/session/PathSession$Listener;)" P, self, a0, a1);
}

JNIEXPORT jint JNICALL FN(getState0)(JNIEnv *env, jobject self, jobject a0) {
    return call_int(env, "getState0", "(" CLS P ")I", self, a0);
}

JNIEXPORT void JNICALL FN(removeListener0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    call_void(env, "removeListener0", "(" CLS P P ")V", self, a0, a1);
}

/* LocationDataSupplierImpl */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/positioning/internal/LocationDataSupplierImpl;"
#define FN(name) Java_com_brabevel_core_positioning_internal_LocationDataSupplierImpl_##name

JNIEXPORT void JNICALL FN(advertiseBeaconDataServiceState0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    call_void(env, "advertiseBeaconDataServiceState0", "(" CLS P "Lcom/brabevel/core/positioning/model/PositioningTypes$PositioningServiceState;)V", self, a0, a1);
}

JNIEXPORT void JNICALL FN(advertiseGeofenceEvent0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    call_void(env, "advertiseGeofenceEvent0", "(" CLS P "Lcom/brabevel/core/dataaccess/models/geofence/GeofenceServiceEvent;)V", self, a0, a1);
}

JNIEXPORT jobject JNICALL FN(createAndSetNativeLocationDataSupplier0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    return call_object(env, "createAndSetNativeLocationDataSupplier0", "(" CLS P "Lcom/brabevel/core/positioning/internal/LocationDataSupplierImpl;)" P, self, a0, a1);
}

JNIEXPORT void JNICALL FN(feedBeaconData0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    call_void(env, "feedBeaconData0", "(" CLS P "Lcom/brabevel/core/bluetooth/models/RawBeaconData;)V", self, a0, a1);
}

JNIEXPORT void JNICALL FN(feedGpsData0)(JNIEnv *env, jobject self, jobject a0, jdouble a1, jdouble a2, jfloat a3, jlong a4) {
    call_void(env, "feedGpsData0", "(" CLS P "DDFJ)V", self, a0, a1, a2, a3, a4);
}

/* CalculatedLocation */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/positioning/model/CalculatedLocation;"
#define FN(name) Java_com_brabevel_core_positioning_model_CalculatedLocation_##name

JNIEXPORT jobject JNICALL FN(createCalculatedLocation0)(JNIEnv *env, jclass cls, jfloat a0, jfloat a1, jdouble a2, jdouble a3, jobject a4, jobject a5, jobject a6, jint a7, jint a8) {
    return call_object(env, "createCalculatedLocation0", "(FFDD" P P P "II)" P, a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT jfloat JNICALL FN(getAccuracy0)(JNIEnv *env, jobject self, jobject a0) {
    return call_float(env, "getAccuracy0", "(" CLS P ")F", self, a0);
}

JNIEXPORT jfloat JNICALL FN(getOrientationAccuracy0)(JNIEnv *env, jobject self, jobject a0) {
    return call_float(env, "getOrientationAccuracy0", "(" CLS P ")F", self, a0);
}

JNIEXPORT jint JNICALL FN(getState0)(JNIEnv *env, jobject self, jobject a0) {
    return call_int(env, "getState0", "(" CLS P ")I", self, a0);
}

JNIEXPORT jint JNICALL FN(getType0)(JNIEnv *env, jobject self, jobject a0) {
    return call_int(env, "getType0", "(" CLS P ")I", self, a0);
}

/* Location */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/positioning/model/Location;"
#define FN(name) Java_com_brabevel_core_positioning_model_Location_##name

JNIEXPORT jobject JNICALL FN(createLocation0)(JNIEnv *env, jclass cls, jfloat a0, jfloat a1, jdouble a2, jdouble a3, jobject a4, jobject a5, jobject a6) {
    return call_object(env, "createLocation0", "(FFDD" P P P ")" P, a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jobject JNICALL FN(deserializeLocation0)(JNIEnv *env, jclass cls, jobject a0) {
    return call_object(env, "deserializeLocation0", "([B)" P, a0);
}

JNIEXPORT jobject JNICALL FN(getFacility0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getFacility0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jdouble JNICALL FN(getLatitude0)(JNIEnv *env, jobject self, jobject a0) {
    return call_double(env, "getLatitude0", "(" CLS P ")D", self, a0);
}

JNIEXPORT jobject JNICALL FN(getLevel0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getLevel0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jdouble JNICALL FN(getLongitude0)(JNIEnv *env, jobject self, jobject a0) {
    return call_double(env, "getLongitude0", "(" CLS P ")D", self, a0);
}

JNIEXPORT jobject JNICALL FN(getVenue0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getVenue0", "(" CLS P ")" P, self, a0);
}

JNIEXPORT jfloat JNICALL FN(getX0)(JNIEnv *env, jobject self, jobject a0) {
    return call_float(env, "getX0", "(" CLS P ")F", self, a0);
}

JNIEXPORT jfloat JNICALL FN(getY0)(JNIEnv *env, jobject self, jobject a0) {
    return call_float(env, "getY0", "(" CLS P ")F", self, a0);
}

JNIEXPORT jboolean JNICALL FN(isGpsValid0)(JNIEnv *env, jobject self, jobject a0) {
    return call_boolean(env, "isGpsValid0", "(" CLS P ")Z", self, a0);
}

JNIEXPORT jboolean JNICALL FN(isValid0)(JNIEnv *env, jobject self, jobject a0) {
    return call_boolean(env, "isValid0", "(" CLS P ")Z", self, a0);
}

JNIEXPORT jboolean JNICALL FN(isValidExceptVenue0)(JNIEnv *env, jobject self, jobject a0) {
    return call_boolean(env, "isValidExceptVenue0", "(" CLS P ")Z", self, a0);
}

JNIEXPORT jboolean JNICALL FN(isValidExceptVenueFacility0)(JNIEnv *env, jobject self, jobject a0) {
    return call_boolean(env, "isValidExceptVenueFacility0", "(" CLS P ")Z", self, a0);
}

JNIEXPORT jobject JNICALL FN(serializeLocation0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "serializeLocation0", "(" CLS P ")[B", self, a0);
}

/* SensorDataSupplierImpl */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/sensor/SensorDataSupplierImpl;"
#define FN(name) Java_com_brabevel_core_sensor_SensorDataSupplierImpl_##name

JNIEXPORT void JNICALL FN(feedSensorData0)(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2, jobject a3, jobject a4) {
    call_void(env, "feedSensorData0", "(" CLS P "[F[F[F[F)V", self, a0, a1, a2, a3, a4);
}

/* GeometryUtils */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/util/GeometryUtils;"
#define FN(name) Java_com_brabevel_core_util_GeometryUtils_##name

JNIEXPORT jobject JNICALL FN(getLatLngFromPointr2DCoordinates0)(JNIEnv *env, jclass cls, jdouble a0, jdouble a1, jobject a2, jobject a3, jobject a4) {
    return call_object(env, "getLatLngFromPointr2DCoordinates0", "(DDLcom/brabevel/core/dataaccess/models/geofence/LatLon;Lcom/brabevel/core/dataaccess/models/geofence/LatLon;Lcom/brabevel/core/dataaccess/models/geofence/LatLon;)Lcom/brabevel/core/dataaccess/models/geofence/LatLon;", a0, a1, a2, a3, a4);
}

JNIEXPORT jobject JNICALL FN(getPointr2DCoordinatesFromLatLng0)(JNIEnv *env, jclass cls, jobject a0, jobject a1, jobject a2, jobject a3) {
    return call_object(env, "getPointr2DCoordinatesFromLatLng0", "(Lcom/brabevel/core/dataaccess/models/geofence/LatLon;Lcom/brabevel/core/dataaccess/models/geofence/LatLon;Lcom/brabevel/core/dataaccess/models/geofence/LatLon;Lcom/brabevel/core/dataaccess/models/geofence/LatLon;)Lcom/brabevel/core/util/Point2D;", a0, a1, a2, a3);
}

/* VenueFacilityManagerImpl */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/venue/VenueFacilityManagerImpl;"
#define FN(name) Java_com_brabevel_core_venue_VenueFacilityManagerImpl_##name

JNIEXPORT jobject JNICALL FN(addListener0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    return call_object(env, "addListener0", "(" CLS P "Lcom/brabevel/core/venue/VenueFacilityManager$Listener;)" P, self, a0, a1);
}

JNIEXPORT jobject JNICALL FN(getFacilityFromExternalIdentifier0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    return call_object(env, "getFacilityFromExternalIdentifier0", "(" CLS P "Ljava/lang/String;)" P, self, a0, a1);
}

JNIEXPORT jobject JNICALL FN(getFacilityFromInternalIdentifier0)(JNIEnv *env, jobject self, jobject a0, jint a1) {
    return call_object(env, "getFacilityFromInternalIdentifier0", "(" CLS P "I)" P, self, a0, a1);
}

JNIEXPORT jobject JNICALL FN(getMappedBeacons0)(JNIEnv *env, jobject self, jobject a0, jint a1, jint a2, jint a3) {
    return call_object(env, "getMappedBeacons0", "(" CLS P "III)[" P, self, a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL FN(getVenueFromExternalIdentifier0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    return call_object(env, "getVenueFromExternalIdentifier0", "(" CLS P "Ljava/lang/String;)" P, self, a0, a1);
}

JNIEXPORT jobject JNICALL FN(getVenueFromInternalIdentifier0)(JNIEnv *env, jobject self, jobject a0, jint a1) {
    return call_object(env, "getVenueFromInternalIdentifier0", "(" CLS P "I)" P, self, a0, a1);
}

JNIEXPORT jobject JNICALL FN(getVenues0)(JNIEnv *env, jobject self, jobject a0) {
    return call_object(env, "getVenues0", "(" CLS P ")[" P, self, a0);
}

JNIEXPORT void JNICALL FN(removeListener0)(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    call_void(env, "removeListener0", "(" CLS P P ")V", self, a0, a1);
}

/* WallManagerImpl */

#undef CLS
#undef FN
#define CLS "Lcom/brabevel/core/wall/impl/WallManagerImpl;"
#define FN(name) Java_com_brabevel_core_wall_impl_WallManagerImpl_##name

JNIEXPORT jboolean JNICALL FN(hasDataForVenue0)(JNIEnv *env, jobject self, jobject a0, jint a1) {
    return call_boolean(env, "hasDataForVenue0", "(" CLS P "I)Z", self, a0, a1);
}
