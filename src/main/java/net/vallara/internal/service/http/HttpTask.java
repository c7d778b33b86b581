/*
 * Runs one HTTP request described by an HttpRequest and keeps the response code, message, headers,
 * arrival time and body for later reading. The setters fill the request, then start() checks that
 * the task is still in Init, marks it Running and calls execute(). execute() builds an
 * HttpConnection, sends the headers and any upload stream or form parts, and reads the body into
 * memory or into a download file. Progress, data, headers-received and finished or failed events
 * go through runOnMain, which runs them inline after start() and drops them once the task is
 * canceled. Failures are stored in result as an AcbError with a negative code, and those passed to
 * notifyFailure also reach the callback.
 */
package net.vallara.internal.service.http;

import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.service.b.AcbError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * http请求包装对象，包含http所有的信息以及数据
 */

public class HttpTask {
    /**
     * Listener fields are read inside the runnables at the moment they run; clearListeners nulls
     * all four, so later events go nowhere.
     */
    protected DataListener dataListener;
    protected ProgressListener progressListener;
    protected CompleteListener completeListener;
    protected Callback callback;

    protected HttpRequest request;
    /**
     * Null until a failure is recorded; startConnection resets it, and execute() leaves it null
     * after a successful response.
     */
    protected AcbError result = null;
    protected State state = State.Init;

    /**
     * Stays -1, and the message stays empty, until execute() receives a response, so callers can
     * tell that no response arrived.
     */
    private int responseCode = -1;
    private String responseMessage = "";
    /**
     * Replaced by a new map when a response arrives; each header's values are joined with "," into
     * one string.
     */
    private Map<String, String> responseHeaders = new HashMap<>();

    /**
     * Empty until the body has been read into memory; it stays empty when the body goes to a
     * download file, so getJson() then returns null.
     */
    private byte[] responseBody = new byte[0];
    private long timestamp;

    private JSONObject json = null;

    /**
     * Created in execute() and disconnected in its finally block on every path that reached the
     * try.
     */
    private HttpConnection connection;

    /**
     * Used only when the task is not started synchronously; cancel() removes the pending timeout
     * through the same handler.
     */
    private Handler handler;
    private Runnable timeoutTask;

    private boolean started = false;
    /**
     * Volatile because the upload and read loops and the queued runnables check it while another
     * thread may set it, as onTimeout does on the handler's thread.
     */
    private volatile boolean canceled = false;

    /**
     * Synchronous mode (start) runs listeners inline on the calling thread. Otherwise they are
     * posted to the handler, and are dropped if there is no handler. Canceled is checked both when
     * posting and when running, so a callback queued before cancel() never fires.
     */
    private void runOnMain(Runnable task) {
        if (canceled)
            return;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (canceled)
                    return;
                task.run();
            }
        };

        if (started)
            runnable.run();
        else if (handler != null)
            handler.post(runnable);
    }

    /**
     * Returns null when the work is handed to a background thread; otherwise it returns whatever
     * execute() returns.
     */
    private AcbError startConnection() {
        result = null;
        // A task runs only once: any later call finds a state other than Init and fails with -101,
        // which is also reported to the callback.
        if (state != State.Init) {
            result = new AcbError(-101, "Connection has run!");
            notifyFailure(result);
            return result;
        }

        state = State.Running;

        // Synchronous path: execute() runs on the caller's thread, and its listeners run inline
        // through runOnMain.
        if (started) {
            return execute();
        } else {
            // Handle timeout.
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    onTimeout();
                }
            };
            // The timeout is removed only after execute() returns, so after request.connectTimeout
            // milliseconds it covers the whole request, not just the connect phase.
            handler.postDelayed(timeoutTask, request.connectTimeout);

            // Startup in backend.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    execute();
                    handler.removeCallbacks(timeoutTask);
                }
            }).start();
        }

        return null;
    }

    /**
     * Reports the timeout straight to the callback rather than through runOnMain, and leaves
     * result unset. It then cancels, so the worker's later events are dropped and its loops stop
     * at their next check.
     */
    private void onTimeout() {
        state = State.Failed;
        if (callback != null)
            callback.onFailed(this, new AcbError(-107, "Connect timeout"));
        cancel();
    }

    /**
     * Once canceled is set, every later runOnMain call and every queued runnable returns early,
     * and the upload and read loops in execute() stop at their next check.
     */
    private void cancel() {
        canceled = true;
        clearListeners();
        if (timeoutTask != null)
            handler.removeCallbacks(timeoutTask);
    }

    private void clearListeners() {
        callback = null;
        progressListener = null;
        completeListener = null;
        dataListener = null;
    }

    /**
     * Encodes the body with the platform default charset, and a null body throws
     * NullPointerException. Like the other setters it only changes the request, so it must be
     * called before start() for execute() to see it.
     */
    public HttpTask setBody(String body) {
        request.setBody(body.getBytes());
        return this;
    }

    public HttpTask addHeader(String key, String value) {
        request.headers.add(key, value);
        return this;
    }

    public HttpTask setFormParts(List<FormPart> formParts) {
        request.setFormParts(formParts);
        return this;
    }

    public HttpTask setParams(Map<String, String> params) {
        request.setParams(params);
        return this;
    }

    /**
     * Returns null instead of throwing when the bytes are not a JSON object, an empty body
     * included; the bytes are decoded with the platform default charset.
     */
    protected JSONObject parseJson(byte[] bytes) {
        JSONObject json = null;
        try {
            json = new JSONObject(new String(bytes));
        } catch (JSONException ignored) {
        }
        return json;
    }

    public void start() {
        started = true;
        startConnection();
    }

    /**
     * The state becomes Failed only when the runnable runs, so after cancel() the state is left as
     * it was.
     */
    protected void notifyFailure(final AcbError error) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                state = State.Failed;
                if (callback != null)
                    callback.onFailed(HttpTask.this, error);
            }
        });
    }

    /**
     * The lookup is case-sensitive, because the map is a plain HashMap keyed by the header names
     * as received.
     */
    public String getHeader(String name) {
        return responseHeaders.get(name);
    }

    public State getState() {
        return state;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Returns 0 when the header is absent (parseLong(null) throws) or not a number; for "1024" it
     * returns 1024.
     */
    public long getContentLength() {
        try {
            return Long.parseLong(getHeader("Content-Length"));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Parses lazily and caches only a successful result, so after a failed parse each call parses
     * again. Called before the body is read, for example from the complete listener, it sees the
     * empty initial body and returns null without caching.
     */
    public JSONObject getJson() {
        if (json == null && responseBody != null) {
            json = parseJson(responseBody);
        }
        return json;
    }

    /**
     * When the response arrived, in milliseconds; 0 before that.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public AcbError getResult() {
        return result;
    }

    /**
     * The task starts in Init; headers, body, params and form parts are added afterwards through
     * the setters.
     */
    public HttpTask(String url, HttpConnection.HttpMethod method) {
        this.state = State.Init;

        request = new HttpRequest(url);
        request.setMethod(method);
    }

    // 同步方法，会阻塞整个线程
    protected AcbError execute() {

        // Returns null on success and the stored AcbError otherwise; a task already canceled on
        // entry returns -104 without notifying the callback.
        if (canceled) {
            result = new AcbError(-104, "connection is canceled");
        } else {
            try {
                // An invalid URL fails with -103 before any connection exists, so nothing needs
                // disconnecting on this path.
                HttpConnection.checkUrl(request.url);
            } catch (Exception e) {
                result = new AcbError(-103, "URL is invalid:" + e.getMessage());
                notifyFailure(result);
                return result;
            }

            // upload stream, 如果有上传文件初始化
            if (request.uploadFile != null) {
                // The upload file is opened before connecting, so a missing file fails with -102
                // without touching the network.
                try {
                    request.uploadStream = new BufferedInputStream(new FileInputStream(request.uploadFile));
                } catch (FileNotFoundException e) {
                    result = new AcbError(-102, "upload file not found");
                    notifyFailure(result);
                    return result;
                }
            }

            // Create connection instance.
            try {
                // choose method
                if (request.params != null && request.params.size() > 0) {
                    // Only these five methods have a params variant; with no params, the plain
                    // constructor gets the method directly.
                    switch (request.method) {
                        case GET:
                            connection = HttpConnection.getWithParams(request.url, request.params, true);
                            break;
                        case POST:
                            connection = HttpConnection.postWithParams(request.url, request.params, true);
                            break;
                        case HEAD:
                            connection = HttpConnection.headWithParams(request.url, request.params, true);
                            break;
                        case DELETE:
                            connection = HttpConnection.deleteWithParams(request.url, request.params, true);
                            break;
                        case PUT:
                            connection = HttpConnection.putWithParams(request.url, request.params, true);
                            break;
                    }
                } else {
                    connection = new HttpConnection(request.url, request.method);
                }
                // config connection settings. 设置连接信息
                connection.setFollowRedirects(request.allowRedirect)
                        .setConnectTimeout(request.connectTimeout)
                        .setReadTimeout(request.readTimeout)
                        .setKeepAlive(request.keepAlive);
                // Request headers named User-Agent, in any letter case, are skipped below, so this
                // value is the only User-Agent sent.
                connection.setUserAgent(request.userAgent);

                // header 属性
                Map<String, ArrayList<String>> headers = request.headers.getAll();
                if (headers != null && !headers.isEmpty()) {
                    for (Map.Entry<String, ArrayList<String>> item : headers.entrySet()) {
                        List<String> values = item.getValue();
                        if (values != null && values.size() > 0) {
                            String name = item.getKey();
                            if (name.equalsIgnoreCase("User-Agent")) {
                                continue; // ignore User-Agent field
                            }
                            // Multiple values for one request header are joined with ",", for
                            // example values a and b become "a,b".
                            StringBuilder builder = new StringBuilder(values.get(0));
                            for (int i = 1; i < values.size(); i++) {
                                builder.append(",");
                                builder.append(values.get(i));
                            }
                            connection.addHeader(name, builder.toString());

                        }
                    }
                }

                // upload data. 请求post方式
                if (request.method == HttpConnection.HttpMethod.POST || request.method == HttpConnection.HttpMethod.PUT) {
                    // POST and PUT send the upload stream when one exists; failing that, only POST
                    // sends form parts, and no other method sends a body here.
                    if (request.uploadStream != null) { // post stream file. stream上传文件
                        // Wrapped in a buffer of uploadBufferSize bytes; the finally below closes
                        // both this wrapper and the original stream.
                        final InputStream uploadStream = new BufferedInputStream(request.uploadStream,
                                request.uploadBufferSize);
                        try {
                            connection.beginWrite();

                            HttpConnection.RequestOutput output = connection.getOutput();
                            byte[] bytes = new byte[request.uploadBufferSize];
                            long wroteBytes = 0;
                            while (true) {
                                final int count = uploadStream.read(bytes);
                                // A cancel stops the upload between chunks, and the check further
                                // down then returns -104 instead of reading a response.
                                if (count == -1 || canceled)
                                    break;
                                output.write(bytes, 0, count);
                                // The listener hears the bytes written so far, as for multipart.
                                wroteBytes += count;
                                // For a 10000-byte file and a 4096-byte buffer, the listener hears
                                // 4096, 8192 and 10000. The total is copied to a final local
                                // because wroteBytes keeps changing while the runnable may run
                                // later.
                                final long progress = wroteBytes;
                                runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressListener != null)
                                            progressListener.onProgress(HttpTask.this, progress);
                                    }
                                });
                            }
                        } catch (IOException e) {
                            result = new AcbError(-105,
                                    "Upload File Exception:" + e.getMessage());
                            notifyFailure(result);
                            return result;
                        } finally {
                            try {
                                uploadStream.close();
                                request.uploadStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                    } else if (request.method == HttpConnection.HttpMethod.POST && request.formParts != null && request.formParts.size() > 0) {
                        // post multipart data
                        try {
                            // Parts are sent in list order, those with a stream or file as file
                            // parts and the rest as plain name/value fields.
                            for (FormPart part : request.formParts) {
                                if (part.hasContent()) {

                                    // A listener of the same form is set again for each file part;
                                    // it passes the written-byte count reported by the connection
                                    // to the progress listener.
                                    connection.setWriteProgressListener(new HttpConnection.WriteProgressListener() {
                                        @Override
                                        public void onWrite(final long wroteBytes, long totalBytes) {
                                            runOnMain(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (progressListener != null)
                                                        progressListener.onProgress(HttpTask.this, wroteBytes);
                                                }
                                            });

                                        }
                                    });
                                    InputStream stream = part.getStream();
                                    // The part's stream is used when set; its file is opened only
                                    // when there is no stream, and a missing file fails with -102.
                                    if (stream == null) {
                                        try {
                                            stream = new BufferedInputStream(new FileInputStream(part.getFile()));
                                        } catch (FileNotFoundException e) {
                                            result = new AcbError(-102, "upload file not found");
                                            notifyFailure(result);
                                            return result;
                                        }
                                    }
                                    connection.addFormPart(part.getName(), part.getContentType(), part.getEncoding(), stream);
                                } else {
                                    connection.addFormField(part.getName(), part.getValue());
                                }
                            }
                        } catch (IOException e) {
                            result = new AcbError(-105,
                                    "Upload Multi Parts IO Exception:" + e.getMessage());
                            notifyFailure(result);
                            return result;
                        }
                    }
                }

                // wait for response
                if (canceled) {
                    // Canceled during the upload: result is set but nothing is reported, and the
                    // method returns it after the finally block disconnects.
                    result = new AcbError(-104, "connection is canceled");
                } else {

                    // Get response.
                    responseCode = connection.getResponseCode();
                    // Taken once the response code is known, so it marks when the response
                    // arrived, not when the whole body was read.
                    timestamp = System.currentTimeMillis();
                    responseMessage = connection.getResponseMessage();
                    Map<String, List<String>> responseHeaders = connection.getResponseHeaders();

                    this.responseHeaders = new HashMap<>();
                    // For example, two Set-Cookie values a and b are stored as "a,b".
                    for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
                        String headerString = TextUtils.join(",", entry.getValue());
                        this.responseHeaders.put(entry.getKey(), headerString);
                    }

                    // Fires once the headers are stored and before the body is read, so the
                    // listener can see the code, message and headers but not the body.
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (completeListener != null)
                                completeListener.onComplete(HttpTask.this);
                        }
                    });
                    // download to file with stream
                    if (request.downloadFile != null) {

                        try {
                            // Any status other than 206 deletes the old file so that the body is
                            // written from the start. A 206 keeps the file, and the stream below
                            // opens it in append mode: with 1000 bytes already on disk, the
                            // received range is written after byte 1000.
                            if (responseCode != HttpURLConnection.HTTP_PARTIAL) { // if reject download total
                                // file,delete pre create file
                                request.downloadFile.delete();
                            }
                            FileOutputStream fileOutputStream = new FileOutputStream(request.downloadFile,
                                    responseCode == HttpURLConnection.HTTP_PARTIAL);// response is
                            // 206 ,need
                            // to use a
                            // seek file
                            // mode

                            // downloadStream用于保存下载内容
                            request.downloadStream = new BufferedOutputStream(fileOutputStream);
                        } catch (Exception e) {
                            // Any failure to open the file, not only a missing one, is reported as
                            // -102.
                            result = new AcbError(-102, "download file can't access");
                            notifyFailure(result);
                            return result;
                        }
                    }

                    // 循环方式读取
                    InputStream input = new BufferedInputStream(connection.getInputStream(), request.downloadBufferSize);
                    byte[] buffer = new byte[request.downloadBufferSize];

                    long readBytes = 0;
                    // This is 0 when Content-Length is missing, so data listeners must accept a
                    // total of 0.
                    final long totalBytes = this.getContentLength();

                    ByteArrayOutputStream output = new ByteArrayOutputStream();

                    try {
                        while (true) {
                            final int bytesNum = input.read(buffer);
                            if (bytesNum == -1 || canceled)
                                break;

                            readBytes += bytesNum;
                            final long bytesBody = readBytes;
                            // Each chunk is copied because the next read overwrites buffer while a
                            // queued data listener may still hold the chunk. For reads of 4096 and
                            // then 100 bytes, the listener sees readBytes 4096 and then 4196.
                            final byte[] data = new byte[bytesNum];
                            System.arraycopy(buffer, 0, data, 0, bytesNum);

                            // The body goes to the download file when one is open and to memory
                            // otherwise, never to both.
                            if (request.downloadStream != null) {
                                request.downloadStream.write(data);
                            } else {
                                output.write(data);
                            }

                            runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (dataListener != null)
                                        dataListener.onData(HttpTask.this, data, bytesBody, totalBytes);
                                }
                            });
                        }

                        if (request.downloadStream == null) {
                            responseBody = output.toByteArray();
                        } else {
                            // Closed here, so a failed final write fails the download.
                            request.downloadStream.close();
                        }
                    } catch (IOException e) {
                        // A read or write failure reports -105, and responseBody stays empty
                        // because it is assigned only after the loop finishes.
                        result = new AcbError(-105,
                                "Get Response Data Bytes, Exception:" + e.getMessage());
                        notifyFailure(result);
                        return result;
                    } finally {
                        try {
                            input.close();
                            output.close();
                            if (request.downloadStream != null) {
                                request.downloadStream.flush();
                                request.downloadStream.close();
                            }
                        } catch (IOException e) {
                            // do nothing
                        }
                    }

                    // Finished is set only when this runnable runs; if the task was canceled
                    // during the read, the runnable is dropped and the state stays Running. The
                    // method still returns null in that case.
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            state = State.Finished;
                            if (callback != null)
                                callback.onFinished(HttpTask.this);
                        }
                    });

                    return null;
                }
            } catch (Exception e) {
                // Any other exception, such as one thrown while connecting or reading the status
                // line, ends here with code -1.
                result = new AcbError(-1, "Exception:" + e.getMessage());
                // A download file opened before the failure is closed here.
                if (request.downloadStream != null) {
                    try {
                        request.downloadStream.close();
                    } catch (IOException ignored) {
                    }
                }
                notifyFailure(result);
                return result;
            } finally {
                // The finally block runs on each return inside the try, the early failure returns
                // included, so a connection that was created is disconnected on each of them.
                if (connection != null)
                    connection.disconnect();
                // The stream opened on the upload file is closed whatever the method or outcome.
                if (request.uploadFile != null && request.uploadStream != null) {
                    try {
                        request.uploadStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return result;
    }

    /**
     * Init until start(), Running during execute(), then Finished or Failed as set by the
     * runnables and by onTimeout.
     */
    public enum State {
        Init,
        Running,
        Finished,
        Failed,
        Canceled
    }

    public interface DataListener {
        /**
         * data is a fresh copy of one chunk; readBytes counts all bytes read so far, and
         * totalBytes is the Content-Length or 0.
         */
        void onData(HttpTask connection, byte[] data, long readBytes, long totalBytes);
    }

    public interface ProgressListener {

        /**
         * progress is the running total of bytes written, not the size of the last chunk.
         */
        void onProgress(HttpTask connection, long progress);
    }

    public interface CompleteListener {
        /**
         * Called after the response headers are stored, before the body is read.
         */
        void onComplete(HttpTask connection);
    }

    public interface Callback {
        /**
         * onFinished follows a fully read body. onFailed receives the AcbError that is also stored
         * as result, except on timeout, where result is not set.
         */
        void onFinished(HttpTask task);

        void onFailed(HttpTask task, AcbError error);
    }

}
