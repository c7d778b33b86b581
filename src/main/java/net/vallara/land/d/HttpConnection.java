/*
 * Runs one HTTP request described by a RequestConfig through HttpTask and reports the outcome to
 * listeners. A caller builds the request with the chained setters, then calls startAsync() or
 * startOn(). runRequest() moves state from Init to Running, arms an optional timeout on the
 * handler and runs doRequest() on a new thread. doRequest() validates the URL, builds the
 * HttpTask, sends headers and any upload body or multipart form, then reads headers and body into
 * memory or a download file. Listener calls from the worker go through postCallback(), which runs
 * them on the handler thread and drops them once cancel() has set the canceled flag.
 */
package net.vallara.land.d;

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
import java.util.TreeMap;

import net.vallara.land.d.a.HttpTask;
import net.vallara.land.d.a.HttpTask.HttpMethod;
import com.tormerio.commons.utils.ErrorInfo;
import net.vallara.land.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves a single request: state must still be Init when it starts, so a second start
 * fails with error -101.
 */
public class HttpConnection {

    /**
     * Init until started, Running while the worker works, then Finished, or Failed after an error
     * or timeout.
     */
    public enum State {
        Init,
        Running,
        Finished,
        Failed,
        Canceled
    }

    protected RequestConfig request;
    protected ConnectionListener connectionListener;
    protected ProgressListener progressListener;
    protected FinishListener finishListener;
    protected DataListener dataListener;

    private HttpTask httpTask;
    private Handler handler;
    private Runnable timeoutTask;
    /**
     * When true, doRequest() runs on the caller's thread and callbacks run inline instead of being
     * posted to handler.
     */
    private boolean sync = false;
    /**
     * Volatile because cancel() is called on one thread while the worker thread polls this flag in
     * its read and write loops.
     */
    private volatile boolean canceled = false;

    /**
     * Error from the most recent run, or null after a run that succeeded or is still going
     * asynchronously.
     */
    protected ErrorInfo error = null;
    protected HttpConnection.State state = State.Init;

    /**
     * Stays -1 until the response headers are read, so isSucceeded() is false before then.
     */
    private int responseCode = -1;
    private String responseMessage = "";
    /**
     * A plain case-sensitive map until a response arrives, then replaced by a case-insensitive
     * TreeMap.
     */
    private Map<String, String> responseHeaders = new HashMap<>();
    private byte[] responseBody = new byte[0];
    private JSONObject json = null;

    /**
     * Defaults to a GET request.
     */
    public HttpConnection(String url) {
        this(url, HttpTask.HttpMethod.GET);
    }

    public HttpConnection(String url, HttpMethod httpMethod) {
        this.state = State.Init;
        this.request = new RequestConfig(url);
        this.request.setMethod(httpMethod);
    }

    /**
     * The wrapper skips the callback if cancel() happened either before posting or between posting
     * and execution on the handler thread; in async mode with no handler the callback is dropped.
     */
    private void postCallback(final Runnable callback) {
        if (this.canceled) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (HttpConnection.this.canceled) {
                    return;
                }

                callback.run();
            }
        };
        if (this.sync) {
            runnable.run();
        } else {
            if (this.handler == null) {
                return;
            }

            this.handler.post(runnable);
        }
    }

    /**
     * Setting the flag and clearing listeners stops further callbacks; the worker notices the flag
     * only at its next loop or check, and network work already under way is not interrupted here.
     */
    public void cancel() {
        this.canceled = true;
        this.clearListeners();

        // timeoutTask is only created in async mode, where handler is set, so this removal uses
        // the same handler that scheduled it.
        if (this.timeoutTask != null) {
            this.handler.removeCallbacks(this.timeoutTask);
        }
    }

    /**
     * Runs on the handler thread when the request outlasts request.timeout; the listener is called
     * directly, then cancel() stops all later callbacks, so the worker's own result is never
     * reported.
     */
    private void onTimeout() {
        this.state = State.Failed;
        if (this.connectionListener != null) {
            this.connectionListener.onConnectionFailed(this, new ErrorInfo(-107, "Connect timeout"));
        }

        this.cancel();
    }

    /**
     * In async mode the result arrives through listeners and null is returned; only the sync path
     * and the already-started case return an ErrorInfo here.
     */
    private ErrorInfo runRequest() {
        this.error = null;

        // Any state other than Init means this object already ran.
        if (this.state != State.Init) {
            this.error = new ErrorInfo(-101, "Connection has run!");
            postError(this.error);
            return this.error;
        }

        this.state = State.Running;
        if (this.sync) {
            return doRequest();
        }

        this.timeoutTask = new Runnable() {
            @Override
            public void run() {
                onTimeout();
            }
        };
        // A timeout of zero or less arms no overall timer.
        if (this.request.timeout > 0) {
            this.handler.postDelayed(timeoutTask, this.request.timeout);
        }

        // The worker removes the timer once doRequest() returns, so a finished request is not
        // later reported as timed out.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpConnection.this.doRequest();
                HttpConnection.this.handler.removeCallbacks(HttpConnection.this.timeoutTask);
            }
        }).start();
        return null;
    }

    /**
     * Nulling every listener means callbacks already posted find nothing to call even if they got
     * past the canceled check.
     */
    private void clearListeners() {
        Logger.debugTagged("SharpLog", "cleanListener");
        this.connectionListener = null;
        this.progressListener = null;
        this.finishListener = null;
        this.dataListener = null;
    }


    /*
     * Connection params
     */
    public HttpConnection setBody(String body) {
        // getBytes() encodes with the platform default charset.
        this.request.setBody(body.getBytes());
        return this;
    }

    public HttpConnection addHeader(String key, String value) {
        this.request.headers.add(key, value);
        return this;
    }

    public HttpConnection setFormParts(List<FormPart> formParts) {
        this.request.setFormParts(formParts);
        return this;
    }

    /**
     * Non-empty params make doRequest() build the HttpTask through the factory for the request
     * method instead of the plain constructor.
     */
    public HttpConnection setParams(Map<String, String> params) {
        this.request.setParams(params);
        return this;
    }

    public HttpConnection setConnectionListener(HttpConnection.ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
        return this;
    }

    /*
     * Connection utils
     */
    protected JSONObject parseJson(byte[] data) {
        // Decodes the bytes with the platform default charset; text that is not a JSON object
        // yields null instead of throwing.
        try {
            return new JSONObject(new String(data));
        } catch (JSONException e) {
            if (Logger.isEnabled()) {
                Logger.debug(e.toString());
            }
            return null;
        }
    }

    /*
     * Connection actions
     */
    public void startAsync() {
        // new Handler() binds to the calling thread's Looper, so startAsync() must be called from a
        // thread that has one, typically the main thread.
        this.startOn(new Handler());
    }

    /**
     * Callbacks and the timeout timer run on the given handler's thread, while the request itself
     * runs on a new thread.
     */
    public void startOn(Handler handler) {
        this.sync = false;
        this.handler = handler;
        this.runRequest();
    }

    /**
     * Failed is set inside the posted callback, so after cancel() the state is left unchanged.
     */
    protected void postError(final ErrorInfo info) {
        this.postCallback(new Runnable() {
            @Override
            public void run() {
                HttpConnection.this.state = State.Failed;
                if (HttpConnection.this.connectionListener != null) {
                    HttpConnection.this.connectionListener.onConnectionFailed(HttpConnection.this, info);
                }
            }
        });
    }

    /*
    * public APIs
    * */
    public int getResponseCode() {
        return this.responseCode;
    }

    /**
     * True once the whole response has been read and its code is 2xx.
     */
    public boolean isSucceeded() {
        return this.state == State.Finished && this.responseCode / 100 == 2;
    }

    public String getHeader(String name) {
        return this.responseHeaders.get(name);
    }

    /**
     * Returns 0 when the header is missing or not a number, since parseLong then throws; before a
     * response the header map is empty, so this also returns 0.
     */
    public long getContentLength() {
        try {
            return Long.parseLong(this.getHeader("Content-Length"));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Decodes with the platform default charset; empty until an in-memory body has been read.
     */
    public String getBodyString() {
        return new String(this.responseBody);
    }

    /**
     * Parses once and caches a successful result; a body that fails to parse returns null and is
     * parsed again on the next call.
     */
    public JSONObject getBodyJSON() {
        if (this.json != null) {
            return this.json;
        }

        if (this.responseBody != null) {
            this.json = this.parseJson(this.responseBody);
        }

        return this.json;
    }

    /*
     * THE REAL REQUEST
     */
    protected ErrorInfo doRequest() {

        // A cancel before the worker starts ends the run with -104 and no callback.
        if (canceled) {
            error = new ErrorInfo(-104, "connection is canceled");
            return error;
        }

        try {
            // An invalid URL fails with -103 before any connection is made.
            HttpTask.validateUrl(this.request.url);
        } catch (Exception e) {
            error = new ErrorInfo(-103, "URL is invalid:" + e.getMessage());
            this.postError(error);
            return error;
        }

        // Opening the upload file as uploadStream here lets the upload branch below handle file
        // and stream uploads the same way.
        if (this.request.uploadFile != null) {
            try {
                this.request.uploadStream = new BufferedInputStream(new FileInputStream(this.request.uploadFile));
            } catch (FileNotFoundException e) {
                this.error = new ErrorInfo(-102, "upload file not found");
                this.postError(this.error);
                return this.error;
            }
        }

        try {
            // Non-empty params select the factory for the request method, which receives them;
            // otherwise the URL is used as given.
            if (this.request.params != null && this.request.params.size() > 0) {

                switch (this.request.method) {
                    case GET:
                        this.httpTask = HttpTask.get(this.request.url, this.request.params, true);
                        break;

                    case POST:
                        this.httpTask = HttpTask.post(this.request.url, this.request.params, true);
                        break;

                    case DELETE:
                        this.httpTask = HttpTask.delete(this.request.url, this.request.params, true);
                        break;

                    case HEAD:
                        this.httpTask = HttpTask.head(this.request.url, this.request.params, true);
                        break;

                    case PUT:
                        this.httpTask = HttpTask.put(this.request.url, this.request.params, true);
                        break;
                }
            } else {
                this.httpTask = new HttpTask(this.request.url, this.request.method);
            }

            this.httpTask
                    .setFollowRedirects(this.request.followRedirects)
                    .setUserAgent(this.request.userAgent)
                    .setReadTimeout(this.request.readTimeout)
                    .setCache(this.request.cache);

            this.httpTask.setContentType(this.request.contentType);

            Map<String, ArrayList<String>> headers = this.request.headers.getAll();
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, ArrayList<String>> entry : headers.entrySet()) {
                    List<String> v = entry.getValue();
                    if (v != null && v.size() > 0) {

                        String k = entry.getKey();
                        // The User-Agent entry is skipped because the agent is already taken from
                        // request.userAgent via setUserAgent().
                        if (k.equalsIgnoreCase("User-Agent")) {
                            continue;
                        }

                        // Several values for one header are sent joined by ",", so the values "a"
                        // and "b" become "a,b".
                        StringBuilder sb = new StringBuilder(v.get(0));
                        for (int i = 1; i < v.size(); ++i) {
                            sb.append(",");
                            sb.append(v.get(i));
                        }
                        this.httpTask.addHeader(k, sb.toString());
                    }
                }
            }

            // Only POST and PUT send a body; a raw upload stream wins over form parts, and form
            // parts are sent only with POST.
            if (this.request.method == HttpMethod.POST || this.request.method == HttpMethod.PUT) {
                if (this.request.uploadStream != null) {
                    /*
                     * UPLOAD INPUT STREAM
                     */
                    final InputStream in = new BufferedInputStream(this.request.uploadStream, this.request.uploadBufferSize);
                    try {
                        this.httpTask.beginBody();

                        HttpTask.BodyWriter w = this.httpTask.getBodyWriter();
                        byte[] buffer = new byte[this.request.uploadBufferSize];
                        int count = -1;
                        long done = 0;
                        // The progress value is the running total of bytes written; a cancel ends
                        // the loop but the request still goes on to the canceled check below.
                        while ((count = in.read(buffer)) != -1 && !canceled) {

                            w.write(buffer, 0, count);
                            done += count;
                            final long fc = done;
                            this.postCallback(new Runnable() {
                                @Override
                                public void run() {
                                    if (HttpConnection.this.progressListener != null) {
                                        HttpConnection.this.progressListener.onProgress(HttpConnection.this, fc);
                                    }
                                }
                            });
                        }

                    } catch (IOException e) {
                        this.error = new ErrorInfo(-105, "Upload File Exception:" + e.getMessage());
                        this.postError(this.error);
                        return this.error;
                    } finally {
                        try {
                            in.close();
                            // The underlying upload stream is closed too, so it is not left open
                            // after the upload.
                            this.request.uploadStream.close();
                        } catch (IOException e) {
                            // do nothing.
                        }
                    }
                } else if (this.request.method == HttpMethod.POST && this.request.formParts != null && this.request.formParts.size() > 0) {
                    /*
                     * UPLOAD MULTI PARTS
                     */
                    try {
                        InputStream inputStream = null;
                        // Text parts go through addFormField and binary parts through
                        // addFormStream, in list order.
                        for (FormPart part : this.request.formParts) {

                            if (part.isStreamed()) {
                                /*
                                 * BINARY
                                 */
                                this.httpTask.setUploadProgressListener(new HttpTask.UploadProgressListener() {
                                    @Override
                                    public void onProgress(final long transmitted, long total) {
                                        HttpConnection.this.postCallback(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (HttpConnection.this.progressListener != null) {
                                                    HttpConnection.this.progressListener.onProgress(HttpConnection.this, transmitted);
                                                }
                                            }
                                        });
                                    }
                                });
                                inputStream = part.getStream();

                                // A part without a stream falls back to opening its file; a
                                // missing file aborts the whole request with -102.
                                if (inputStream == null) {
                                    try {
                                        inputStream = new BufferedInputStream(new FileInputStream(part.getFile()));
                                    } catch (FileNotFoundException e) {
                                        this.error = new ErrorInfo(-102, "upload file not found");
                                        this.postError(this.error);
                                        return this.error;
                                    }
                                }

                                // set part
                                this.httpTask.addFormStream(part.getName(), part.getContentType(), part.getCharset(), inputStream);

                            } else {
                                /*
                                 * TEXT
                                 */
                                this.httpTask.addFormField(part.getName(), part.getValue());
                            }
                        }
                    } catch (IOException e) {
                        this.error = new ErrorInfo(-105, "Upload Multi Parts IO Exception:" + e.getMessage());
                        this.postError(this.error);
                        return this.error;
                    }
                }
            }

            // Checked after the upload so that a cancel during sending skips fetching the
            // response.
            if (canceled) {
                this.error = new ErrorInfo(-104, "connection is canceled");
                return this.error;
            }

            this.responseCode = this.httpTask.getResponseCode();
            this.responseMessage = this.httpTask.getResponseMessage();

            Map<String, List<String>> hs = this.httpTask.getResponseHeaders();
            // Case-insensitive so getHeader("content-length") and getHeader("Content-Length") find
            // the same entry; multiple values for one header are joined with commas.
            this.responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> entry : hs.entrySet()) {
                String value = TextUtils.join(",", entry.getValue());
                this.responseHeaders.put(entry.getKey(), value);
            }

            // Posted before the download file is opened and the body read, so finishListener sees
            // the response code and headers but not the body.
            this.postCallback(new Runnable() {
                @Override
                public void run() {
                    if (HttpConnection.this.finishListener != null) {
                        HttpConnection.this.finishListener.onFinished(HttpConnection.this);
                    }
                }
            });

            if (this.request.downloadFile != null) {
                try {
                    // Any status other than 206 Partial Content deletes the existing file and
                    // writes it anew; a 206 appends, so a file already holding 1000 bytes gets the
                    // new bytes after byte 1000.
                    if (this.responseCode != HttpURLConnection.HTTP_PARTIAL) {
                        this.request.downloadFile.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(this.request.downloadFile, this.responseCode == HttpURLConnection.HTTP_PARTIAL);
                    this.request.downloadStream = new BufferedOutputStream(fos);
                } catch (Exception e) {
                    this.error = new ErrorInfo(-102, "download file can't access");
                    this.postError(this.error);
                    return this.error;
                }
            }

            // read response
            InputStream content = new BufferedInputStream(this.httpTask.getInputStream(), this.request.downloadBufferSize);
            byte[] buffer = new byte[this.request.downloadBufferSize];
            // Content-Length, or 0 if absent, passed unchanged to every onData call as the
            // expected length.
            long restTotal = this.getContentLength();
            long currentTotal = 0;

            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

            try {
                int count;
                while ((count = content.read(buffer)) != -1 && !canceled) {

                    // Each chunk is copied into its own array because the data callback may run
                    // later on the handler thread, after buffer has been refilled by the next
                    // read.
                    byte[] bytes = new byte[count];
                    System.arraycopy(buffer, 0, bytes, 0, count);
                    // Example: Content-Length 3000 read as 1024, 1024 and 952 bytes gives totals
                    // 1024, 2048 and 3000.
                    currentTotal += count;

                    if (this.request.downloadStream != null) {
                        this.request.downloadStream.write(bytes);
                    } else {
                        byteOutputStream.write(bytes);
                    }

                    final byte[] data = bytes;
                    final long ct = currentTotal;
                    this.postCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (HttpConnection.this.dataListener != null) {
                                HttpConnection.this.dataListener.onData(HttpConnection.this, data, ct, restTotal);
                            }
                        }
                    });
                }

                // When the response goes to a file, responseBody stays empty, so getBodyString()
                // and getBodyJSON() have nothing to read.
                if (this.request.downloadStream == null) {
                    this.responseBody = byteOutputStream.toByteArray();
                } else {
                    // Closed here, so a failed final write fails the download.
                    this.request.downloadStream.close();
                }
            } catch (IOException e) {
                this.error = new ErrorInfo(-105, "Get Response Data Bytes, Exception:" + e.getMessage());
                this.postError(this.error);
                return this.error;

            } finally {
                try {
                    content.close();
                    byteOutputStream.close();

                    if (this.request.downloadStream != null) {
                        this.request.downloadStream.flush();
                        this.request.downloadStream.close();
                    }
                } catch (IOException e) {
                    // do nothing.
                }
            }

            // State becomes Finished only when this callback runs, so after a cancel the state
            // stays Running and isSucceeded() stays false.
            this.postCallback(new Runnable() {
                @Override
                public void run() {
                    HttpConnection.this.state = State.Finished;
                    if (HttpConnection.this.connectionListener != null) {
                        HttpConnection.this.connectionListener.onConnectionFinished(HttpConnection.this);
                    }
                }
            });

            return null;

        } catch (Exception e) {
            // Exceptions not handled above, including those from HttpTask calls, map to -1.
            this.error = new ErrorInfo(-1, "Exception:" + e.getMessage());
            // A download file opened before the failure is closed here.
            if (this.request.downloadStream != null) {
                try {
                    this.request.downloadStream.close();
                } catch (IOException ignored) {
                }
            }
            this.postError(this.error);
            return this.error;

        } finally {
            // Disconnects on every exit path, including the early returns after upload and
            // download errors.
            if (this.httpTask != null) {
                this.httpTask.disconnect();
            }
            // The stream opened on the upload file is closed whatever the method or outcome.
            if (this.request.uploadFile != null && this.request.uploadStream != null) {
                try {
                    this.request.uploadStream.close();
                } catch (IOException e) {
                    // do nothing.
                }
            }
        }
    }


    /**
     * onConnectionFailed is called for posted errors and for a timeout; onConnectionFinished after
     * the whole body has been read.
     */
    public static interface ConnectionListener {
        public void onConnectionFailed(HttpConnection connection, ErrorInfo error);

        public void onConnectionFinished(HttpConnection connection);
    }

    public static interface DataListener {
        /**
         * data is the chunk just read, total the bytes read so far, and length the Content-Length
         * or 0.
         */
        public void onData(HttpConnection connection, byte[] data, long total, long length);
    }

    public static interface ProgressListener {
        /**
         * bytesDone is the running total of bytes uploaded.
         */
        public void onProgress(HttpConnection connection, long bytesDone);
    }

    public static interface FinishListener {
        /**
         * Called once the response headers are stored, before the body is read.
         */
        public void onFinished(HttpConnection connection);
    }
}
