/*
 * Performs HTTP or HTTPS requests that native code describes in the direct buffer in, on one
 * worker thread, and returns response bodies through the direct buffer out. Each request is
 * decoded from in when getData or postData is called, on the caller's thread, and then run later
 * on the worker. TLS uses a PKCS12 client certificate fetched from native code and unlocked with
 * the request's password. GET requests run once as posted; POST requests go into a queue of up to
 * 256 sent in order, with the head removed only after a successful response.
 */
package com.philips.indoorpositioning.library;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Queue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

class IPConnection {
    private static final String TAG = "IPConnection";

    private static final int ERROR_OK = 0;
    private static final int ERROR_NOK = 1;

    private static final String GET = "GET";
    private static final String POST = "POST";

    private HandlerThread worker;
    private Handler workerHandler;

    /**
     * Connect and read timeout in milliseconds; 2.5 seconds becomes 2,500.
     */
    private int timeout;

    private long nativeCookie;

    /**
     * flush interrupts the worker to break blocking I/O; this clears the flag afterwards so later
     * requests don't start interrupted.
     */
    private Runnable clearInterrupt = new Runnable() {
        @Override
        public void run() {
            Thread.interrupted();
        }
    };

    private Runnable clearQueue = new Runnable() {
        @Override
        public void run() {
            requestsQueue.clear();
        }
    };

    /**
     * Touched only from runnables on the worker thread.
     */
    private Queue<Request> requestsQueue = new ArrayDeque<>();

    /*
     * 1MB buffer for requests coming from native code
     */
    private static final int FROM_NATIVE_BUFFER_SIZE = 1024 * 1024;
    /**
     * Responses are read into out up to 2 MB.
     */
    private static final int MAX_RESULT_BUFFER_SIZE = 2 * FROM_NATIVE_BUFFER_SIZE;

    /**
     * Status of the last request, also set on failure when the server's status could be read.
     */
    protected int responseCode;
    protected ByteBuffer in = ByteBuffer.allocateDirect(FROM_NATIVE_BUFFER_SIZE);
    protected ByteBuffer out = ByteBuffer.allocateDirect(MAX_RESULT_BUFFER_SIZE);

    /* jni */
    private native void error(long nativeCookie, int error);
    private native void receivedData(long nativeCookie, ByteBuffer out, int length);
    private native byte[] getCertificate(long nativeCookie);
    /* jni */

    public IPConnection(long nativeCookie, float timeout) {
        this.nativeCookie = nativeCookie;

        /*
         * timeout is in seconds, initialize with milliseconds
         */
        this.timeout = (int) (timeout * 1000.0f);

        /*
         * HandlerThread to run the blocking HTTP requests
         */
        worker = new HandlerThread("ipconnection-worker");
        worker.start();
        workerHandler = new Handler(worker.getLooper());
    }

    public void getData() {
        workerHandler.post(new RequestRunnable(GET));
    }

    public void postData() {
        workerHandler.post(new QueueBinaryRequestRunnable(POST));
    }

    public void flush() {
        // Drops every posted runnable, including queued POST dispatchers; requests already in
        // requestsQueue stay there.
        workerHandler.removeCallbacksAndMessages(null);
        worker.interrupt();
        workerHandler.post(clearInterrupt);
    }

    public void deinit() {
        try {
            flush();
            worker.quit();
            worker.join();
        }  catch (InterruptedException e) {
            Log.w(TAG, "worker left in unknown state " + e);
        }
    }

    /**
     * The same password unlocks the PKCS12 store and its private key.
     */
    protected KeyManager[] getKeyManagers(String password) throws Exception {

        KeyStore keyStore = KeyStore.getInstance("PKCS12");

        byte[] certificate = getCertificate(nativeCookie);
        InputStream keyInput = new ByteArrayInputStream(certificate);

        keyStore.load(keyInput, password.toCharArray());

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        keyManagerFactory.init(keyStore, password.toCharArray());
        return keyManagerFactory.getKeyManagers();
    }

    private class RequestRunnable implements Runnable {

        protected String method;
        protected String contentType = "application/x-www-form-urlencoded";
        protected String password, url;
        protected byte[] data;

        public RequestRunnable() {}

        /**
         * Reads in here, on the caller's thread, so native code may refill the buffer once the
         * call returns. Layout: three ints (password, URL and body lengths), then those bytes; a
         * 2-byte password, 20-byte URL and no body consume 34 bytes and leave data null, so no
         * body is sent.
         */
        public RequestRunnable(String method) {
            in.rewind();
            final int passwordLength = in.getInt();
            final int urlLength = in.getInt();
            final int dataLength = in.getInt();

            byte password[] = new byte[passwordLength];
            in.get(password);
            byte url[] = new byte[urlLength];
            in.get(url);

            if (dataLength != 0) {
                data = new byte[dataLength];
                in.get(data);
            }

            this.password = fromBytes(password);
            this.url = fromBytes(url);

            this.method = method;
        }

        /**
         * Both strings are decoded as UTF-8.
         */
        protected String fromBytes(byte[] bytes) {
            return new String(bytes, Charset.forName("UTF-8"));
        }

        protected void receiveData(HttpURLConnection urlConnection, InputStream inputStream) throws IOException {

            // Only 200 and 201 count as success; any other status that reaches here is reported as
            // an error.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK ||
                    urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                byte[] data = new byte[2048];
                int count = 0, total = 0;

                out.rewind();

                // Reads 2,048-byte chunks into out and stops at end of stream or when the next
                // chunk would bring the total to 2 MB.
                while ((count = inputStream.read(data)) != -1
                        && total + count < MAX_RESULT_BUFFER_SIZE) {
                    total += count;
                    out.put(data, 0, count);
                }

                notifyReceivedData(out, total);
            } else {
                notifyError();
            }
        }

        protected void notifyReceivedData(ByteBuffer out, int length) {
            onReceivedData(out, length);
        }

        protected void notifyError() {
            onError(ERROR_NOK);
        }


        @Override
        public void run() {

            HttpURLConnection urlConnection = null;
            BufferedInputStream inputStream = null;

            try {

                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null trust managers give the platform default trust, so only the client key
                // comes from the certificate.
                sslContext.init(getKeyManagers(password), null, null);

                urlConnection = (HttpURLConnection) new URL(url).openConnection();

                // Plain HTTP URLs skip the TLS setup.
                if (urlConnection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
                }

                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);
                urlConnection.setRequestMethod(method);

                // Headers and body are only set when the request carries data.
                if (data != null) {
                    urlConnection.setRequestProperty("Accept", contentType);
                    urlConnection.setRequestProperty("Content-Type", contentType);
                    urlConnection.setDoOutput(true);

                    BufferedOutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
                    outputStream.write(data);
                    outputStream.flush();
                    outputStream.close();

                }

                // For error statuses getInputStream throws, so those responses take the
                // IOException path.
                inputStream = new BufferedInputStream(urlConnection.getInputStream());

                receiveData(urlConnection, inputStream);

                responseCode = urlConnection.getResponseCode();

            } catch (IOException e) {
                try {
                    // Records the status when the server answered; if the connection never opened
                    // this fails and is ignored.
                    responseCode = urlConnection.getResponseCode();
                } catch(Exception e1) {

                }
                notifyError();
            } catch (Exception e) {
                notifyError();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {

                    }
                }
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Copy of a decoded request, kept so POSTs can be sent later from the queue.
     */
    private class Request {

        public String password, url, method, contentType;
        public byte[] data;

        public Request(String password, String url, byte[] data, String method, String contentType) {
            this.password = password;
            this.url = url;
            this.data = data;
            this.method = method;
            this.contentType = contentType;
        }
    }

    private class QueueBinaryRequestRunnable extends RequestRunnable {

        public QueueBinaryRequestRunnable(String method) {
            super(method);
            // Binary requests use octet-stream instead of form encoding.
            contentType = "application/octet-stream";
        }

        @Override
        public void run() {

            // At 256 entries the oldest request is dropped to make room.
            if (requestsQueue.size() >= 256) {
                requestsQueue.remove();
            }
            requestsQueue.add(new Request(password, url, data, method, contentType));
            // Each queued request posts its own dispatcher; one that finds the queue empty does
            // nothing.
            workerHandler.post(new DequeueBinaryRequestRunnable());
        }
    }

    /**
     * Uses the no-argument constructor, so it does not read in; its fields come from the queue
     * head.
     */
    private class DequeueBinaryRequestRunnable extends RequestRunnable {

        @Override
        public void run() {
            // Peeks without removing, so a failed request stays at the head and is tried again
            // when the next dispatcher runs.
            Request request = requestsQueue.peek();
            if (request != null) {
                password = request.password;
                url = request.url;
                data = request.data;
                method = request.method;
                contentType = request.contentType;
                super.run();
            }
        }

        @Override
        protected void notifyReceivedData(ByteBuffer out, int length) {
            super.notifyReceivedData(out, length);
            // Removes the request only after success, then schedules itself for the next one.
            requestsQueue.remove();
            if (!requestsQueue.isEmpty()) {
                workerHandler.post(this);
            }
        }

        @Override
        protected void notifyError() {
            super.notifyError();
        }
    };

    /**
     * Hooks that forward results and error codes to native code.
     */
    protected void onReceivedData(ByteBuffer out, int length) {
        receivedData(nativeCookie, out, length);
    }

    protected void onError(int error) {
        error(nativeCookie, error);
    }

}
