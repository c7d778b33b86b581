/*
 * Runs one HTTP request through HttpConnection, either on the calling thread or on a new worker
 * thread whose callbacks are posted to an Android Handler. Chained setters fill a RequestParams,
 * and executeSync, executeWithHandler or executeAsync start it once. startRequest moves the state
 * from Init to Running and calls performRequest. performRequest builds the connection, sends
 * headers and any upload stream or multipart form, then reads the response into memory or a
 * download file. Results reach listeners through dispatch, which drops every callback once cancel,
 * a timeout or release has set the volatile canceled flag.
 */
package net.vallara.autopilot.http;

import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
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

import net.vallara.autopilot.utils.AutopilotError;
import net.vallara.autopilot.utils.AutopilotLog;

import org.json.JSONObject;

public class HttpRequest {
    public interface ResultListener {
        public void onFailed(HttpRequest request, AutopilotError error);

        public void onFinish(HttpRequest request);
    }

    public interface CompleteListener {
        void onComplete(HttpRequest request);
    }

    /**
     * processBytes is not the same measure on each path. For a raw upload stream it is the size of
     * the chunk just written, not a running total. For multipart parts it is the completed count
     * that HttpConnection passes to its progress callback.
     */
    public interface ProgressListener {
        public void onProgress(HttpRequest request, long processBytes);
    }

    /**
     * data is a private copy of one chunk. offset is the running byte total including this chunk,
     * so it is the end offset of the chunk. expectedContentLength is the parsed Content-Length, or
     * 0 when that header is missing or invalid.
     */
    public interface DataListener {
        public void onDataReceived(HttpRequest request, byte[] data, long offset, long expectedContentLength);
    }

    /**
     * Init becomes Running in startRequest. Finished and Failed are set inside dispatched
     * runnables, so in async mode they change only when the handler runs them. Canceled is set
     * directly by cancel.
     */
    public enum RequestState {
        Init, Running, Finished, Failed, Canceled
    }

    private HttpConnection connection;
    private boolean synchronous = false;
    /**
     * Written by release on whatever thread calls cancel or runs the timeout. It is read by the
     * worker thread's read and write loops and by dispatch, so it must stay volatile.
     */
    private volatile boolean canceled = false;
    /**
     * Stays null in synchronous mode. Only the async path creates timeoutTask, so release touches
     * the handler only when one was given.
     */
    private Handler handler;

    protected AutopilotError error = null;
    protected RequestState state = RequestState.Init;
    /**
     * Stays -1 until getResponseCode returns, so a request that fails earlier keeps -1.
     */
    private int responseCode = -1;
    private String responseMessage = "";
    private Map<String, String> responseHeaders = new HashMap<String, String>();
    private byte[] responseBody = new byte[0];
    private JSONObject json = null;
    /**
     * Created only on the async path and cancelled once the response code is known or
     * performRequest returns.
     */
    private Runnable timeoutTask;
    protected RequestParams params;
    protected ResultListener responseListener;
    protected ProgressListener progressListener;
    protected DataListener dataListener;
    protected CompleteListener completeListener;

    public HttpRequest(String url) {
        this(url, HttpConnection.HttpMethod.GET);
    }

    public HttpRequest(String url, HttpConnection.HttpMethod method) {
        state = RequestState.Init;
        params = new RequestParams(url);
        params.setMethod(method);
    }

    /**
     * Checks canceled twice: before posting, and again when the runnable runs. A callback queued
     * before cancel is therefore dropped. In synchronous mode it runs inline on the caller's
     * thread. If no handler was set, nothing runs.
     */
    private void dispatch(Runnable r) {
        if (canceled) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (canceled) {
                    return;
                }

                r.run();
            }
        };

        if (synchronous) {
            runnable.run();
        } else {
            if (handler != null) {
                handler.post(runnable);
            }
        }
    }

    /**
     * Sets canceled before clearing listeners, so any pending dispatched runnables and running
     * loops stop. After release no listener is called again for this request.
     */
    private void release() {
        canceled = true;
        clearListeners();

        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    /**
     * Runs on the handler thread after connectTimeout. It calls onFailed directly instead of
     * through dispatch, then release sets canceled. The worker thread's loops see that flag and
     * stop, and its later callbacks are dropped.
     */
    private void onTimeout() {
        state = RequestState.Failed;
        if (responseListener != null) {
            responseListener.onFailed(this, new AutopilotError(-107, "Connect timeout"));
        }

        release();
    }

    /**
     * Only a request still in Init may start. A second start reports -101 through notifyError. The
     * sync path returns performRequest's error, or null on success. The async path returns null at
     * once and reports errors only through the listener.
     */
    private AutopilotError startRequest() {
        error = null;
        if (state != RequestState.Init) {
            error = new AutopilotError(-101, "Connection has run!");
            notifyError(error);
        } else {
            state = RequestState.Running;
            if (synchronous) {
                return performRequest();
            } else {
                timeoutTask = new Runnable() {
                    @Override
                    public void run() {
                        onTimeout();
                    }
                };

                // The timeout covers performRequest until the response code arrives; the body is
                // then bounded by the read timeout alone.
                handler.postDelayed(timeoutTask, params.connectTimeout);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        performRequest();
                        // Removing the timeout again also covers paths that return before the
                        // response code, such as an invalid URL. Without this, a late timeout
                        // could report a second failure.
                        handler.removeCallbacks(timeoutTask);
                    }
                }).start();
                return null;
            }
        }
        return error;
    }

    private void clearListeners() {
        AutopilotLog.debug("SharpLog", "cleanListener");
        this.responseListener = null;
        this.progressListener = null;
        this.completeListener = null;
        this.dataListener = null;
    }

    /**
     * The same value sets the connection's connect timeout and the delay of the async timeout task
     * given to postDelayed, so it is in milliseconds.
     */
    public HttpRequest setConnectTimeout(int connectTimeout) {
        params.setConnectTimeout(connectTimeout);
        return this;
    }

    public HttpRequest setDownloadFile(File file) {
        params.setDownloadFile(file);
        return this;
    }

    /**
     * getBytes uses the platform default charset.
     */
    public HttpRequest setBody(String body) {
        params.setBody(body.getBytes());
        return this;
    }

    /**
     * Repeated keys keep all their values, and performRequest joins them with ','. Entries named
     * User-Agent are skipped there, because params.userAgent is applied instead.
     */
    public HttpRequest addHeader(String key, String value) {
        params.headers.add(key, value);
        return this;
    }

    public HttpRequest setParts(List<FormPart> parts) {
        params.setParts(parts);
        return this;
    }

    /**
     * When the map is non-empty, performRequest builds the connection with the static
     * HttpConnection factory that matches the method. Otherwise it uses the plain constructor.
     */
    public HttpRequest setParams(Map<String, String> params) {
        this.params.setParams(params);
        return this;
    }

    public HttpRequest setResponseListener(ResultListener listener) {
        this.responseListener = listener;
        return this;
    }

    public HttpRequest setDataListener(DataListener listener) {
        this.dataListener = listener;
        return this;
    }

    /**
     * Blocks the calling thread, and listeners run inline. No timeout task is posted, so only the
     * connection's own timeouts apply.
     */
    public void executeSync() {
        synchronous = true;
        startRequest();
    }

    /**
     * The handler receives every listener callback and the timeout task, while the network work
     * runs on a new thread.
     */
    public void executeWithHandler(Handler handler) {
        synchronous = false;
        this.handler = handler;
        startRequest();
    }

    /**
     * The state changes to Failed inside the dispatched runnable. After cancel, both the state
     * change and the listener call are skipped.
     */
    protected void notifyError(final AutopilotError error) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                state = RequestState.Failed;
                if (responseListener != null) {
                    responseListener.onFailed(HttpRequest.this, error);
                }
            }
        });
    }

    public String getResponseHeader(String key) {
        return responseHeaders.get(key);
    }

    public HttpRequest setReadTimeout(int readTimeout) {
        params.setReadTimeout(readTimeout);
        return this;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, such as the main thread.
     */
    public void executeAsync() {
        executeWithHandler(new Handler());
    }

    public String getUrl() {
        return params.url;
    }

    /**
     * Codes 200 to 399 count as success, so a 304 after a finished read returns true. Any error or
     * non-Finished state gives false.
     */
    public boolean isSuccessful() {
        return (state == RequestState.Finished)
                & (error == null)
                & ((responseCode >= 200) && (responseCode < 400));
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * A missing header makes getResponseHeader return null, and parseLong then throws, so the
     * result is 0. A malformed value also gives 0. The key lookup is case-sensitive.
     */
    public long getContentLength() {
        try {
            return Long.parseLong(this.getResponseHeader("Content-Length"));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Uses the platform default charset. The result is empty when the body went to a download
     * file.
     */
    public String getResponseString() {
        return new String(responseBody);
    }

    public AutopilotError getError() {
        return error;
    }

    /**
     * The worker thread may still be running. It stops at its next chunk check, and dispatch
     * suppresses any later callbacks.
     */
    public void cancel() {
        AutopilotLog.debug("SharpLog", "cancel has been invoked");
        state = RequestState.Canceled;
        release();
    }

    /**
     * Returns null on success or the error it recorded. Every early return after connecting passes
     * through the finally block below, which disconnects and closes the streams.
     */
    protected AutopilotError performRequest() {
        if (canceled) {
            error = new AutopilotError(-104, "connection is canceled");
        } else {
            try {
                HttpConnection.validateUrl(params.url);
            } catch (Exception e) {
                error = new AutopilotError(-103, "URL is invalid:" + e.getMessage());
                notifyError(error);
                return error;
            }

            // The upload file is opened here into uploadStream, so a missing file fails with -102
            // before any connection is made.
            if (params.uploadFile != null) {
                try {
                    params.uploadStream = new BufferedInputStream(new FileInputStream(params.uploadFile));
                } catch (FileNotFoundException e) {
                    error = new AutopilotError(-102, "upload file not found");
                    notifyError(error);
                    return error;
                }
            }

            try {
                if ((params.paramMap != null) && (params.paramMap.size() > 0)) {
                    switch (params.method) {
                        case GET:
                            connection = HttpConnection.get(params.url, params.paramMap, true);
                            break;
                        case POST:
                            connection = HttpConnection.post(params.url, params.paramMap, true);
                            break;
                        case DELETE:
                            connection = HttpConnection.delete(params.url, params.paramMap, true);
                            break;
                        case PUT:
                            connection = HttpConnection.put(params.url, params.paramMap, true);
                            break;
                        case HEAD:
                            connection = HttpConnection.head(params.url, params.paramMap, true);
                            break;
                    }
                }else {
                    connection = new HttpConnection(params.url, params.method);
                }

                connection.setUseCaches(params.useCaches.booleanValue())
                        .setConnectTimeout(params.connectTimeout)
                        .setReadTimeout(params.readTimeout)
                        .setFollowRedirects(params.followRedirects.booleanValue());

                connection.setUserAgent(params.userAgent);

                Map<String, ArrayList<String>> map = params.headers.toMap();
                if (map != null && !map.isEmpty()) {


                    for (Map.Entry<String, ArrayList<String>> entry : map.entrySet()) {

                        List<String> vals = entry.getValue();

                        if (vals != null && vals.size() > 0) {
                            String key = entry.getKey();

                            // Skipped because setUserAgent above already applied params.userAgent.
                            if (key.equalsIgnoreCase("User-Agent")) {
                                continue;
                            }

                            // Repeated values for one header are joined with ',' into a single
                            // header. For example, the values a and b become "a,b".
                            StringBuilder buf = new StringBuilder(vals.get(0));
                            for (int i = 1; i < vals.size(); i++) {
                                buf.append(",").append(vals.get(i));
                            }

                            connection.setHeader(key, buf.toString());
                        }
                    }
                }




                // Only POST and PUT send a body. An upload stream takes priority over multipart
                // parts, and parts are sent only for POST.
                if ((params.method == HttpConnection.HttpMethod.POST)
                        || (params.method == HttpConnection.HttpMethod.PUT)) {
                    if (params.uploadStream != null) {
                        final BufferedInputStream input = new BufferedInputStream(
                                params.uploadStream, params.uploadBufferSize);
                        try {
                            connection.prepareOutput();
                            HttpConnection.BodyWriter bodywriter = connection.getOutputWriter();
                            byte[] buffer = new byte[params.uploadBufferSize];
                            int count;
                            // The loop ends at end of stream or on cancel. A cancel mid-upload
                            // leaves a partial body, and the check before the response then yields
                            // -104.
                            while ((((count = input.read(buffer)) != -1)) && (!canceled)) {
                                bodywriter.write(buffer, 0, count);
                                // This is the size of each chunk, not a running total. For
                                // example, a 10000-byte file with a 4096-byte buffer may report
                                // 4096, 4096 and 1808, though any read can return fewer bytes.
                                final long bytesWritten = count;
                                dispatch(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (progressListener != null) {
                                            progressListener.onProgress(HttpRequest.this, bytesWritten);
                                        }
                                    }
                                });
                            }
                        } catch (IOException e) {
                            error = new AutopilotError(-105, "Upload File Exception:" + e.getMessage());
                            notifyError(error);
                            return error;
                        } finally {
                            try {
                                input.close();
                                params.uploadStream.close();
                            } catch (IOException e) {
                            }
                        }
                    } else if ((params.method == HttpConnection.HttpMethod.POST)
                            && (params.parts != null)
                            && (params.parts.size() > 0)) {
                        try {
                            for (final FormPart part : params.parts) {
                                if (part.isFileUpload()) {
                                    // Each upload part installs a new callback, so progress always
                                    // reports against the connection's current callback.
                                    connection.setProgressCallback(new HttpConnection.ProgressCallback() {
                                        @Override
                                        public void onProgress(final long completed, final long total) {
                                            dispatch(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (progressListener != null) {
                                                        progressListener.onProgress(HttpRequest.this, completed);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    InputStream stream = part.getStream();
                                    if (stream == null) {
                                        try {
                                            stream = new BufferedInputStream(
                                                    new FileInputStream(
                                                            part.getFile()));
                                        } catch (FileNotFoundException e) {
                                            error = new AutopilotError(-102, "upload file not found");
                                            notifyError(error);
                                            return error;
                                        }
                                    }
                                    connection.writePart(part.getName(),
                                            part.getFileName(),
                                            part.getContentType(), stream);
                                } else {
                                    connection.writeField(part.getName(),
                                            part.getValue());
                                }
                            }
                        } catch (IOException e) {
                            error = new AutopilotError(-105, "Upload Multi Parts IO Exception:" + e.getMessage());
                            notifyError(error);
                            return error;
                        }
                    }
                }

                if (canceled) {
                    error = new AutopilotError(-104, "connection is canceled");
                } else {
                    // On the async path, the timeout stays armed until this returns, as the
                    // comment at 191 notes.
                    responseCode = connection.getResponseCode();
                    if (timeoutTask != null) {
                        handler.removeCallbacks(timeoutTask);
                    }
                    responseMessage = connection.getResponseMessage();
                    Map<String, List<String>> headerFields = connection.getHeaderFields();
                    // A fresh map replaces the old one, and each header's values are joined with
                    // ','. For example, two Set-Cookie values a and b become "a,b".
                    responseHeaders = new HashMap<String, String>();
                    for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                        responseHeaders.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
                    }

                    // Runs once the headers are known and before any body bytes are read.
                    dispatch(new Runnable() {
                        @Override
                        public void run() {
                            if (completeListener != null) {
                                completeListener.onComplete(HttpRequest.this);
                            }
                        }
                    });

                    if (params.downloadFile != null) {
                        try {
                            // Partial content: append to the existing file
                            if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                                params.downloadFile.delete();
                            }

                            // Appends only for a 206 response. Any other code, such as 200,
                            // deleted the file above, so the file then holds only this response.
                            params.downloadOutput = new BufferedOutputStream(
                                    new FileOutputStream(params.downloadFile, responseCode == HttpURLConnection.HTTP_PARTIAL));
                        } catch (Exception e) {
                            error = new AutopilotError(-102, "download file can't access");
                            notifyError(error);
                            return error;
                        }
                    }

                    final BufferedInputStream input = new BufferedInputStream(
                            connection.getInputStream(), params.downloadBufferSize);
                    byte[] buffer = new byte[params.downloadBufferSize];
                    int count;
                    long responsedBytes = 0;
                    // Is 0 when Content-Length is absent or unparsable, so DataListener may
                    // receive 0 as the expected length.
                    long expectedBytes = getContentLength();
                    ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
                    try {
                        while (((count = input.read(buffer)) != -1)
                                && (!canceled)) {
                            // Each chunk is copied because the next read reuses buffer, while the
                            // dispatched runnable may run later on the handler thread.
                            final byte[] bytes = new byte[count];
                            System.arraycopy(buffer, 0, bytes, 0, count);
                            responsedBytes += count;
                            final long responsedBytesTmp = responsedBytes;
                            // The body goes either to memory or to the download file, never both.
                            // With a download file, responseBody stays empty.
                            if (params.downloadOutput == null) {
                                outputstream.write(bytes);
                            } else {
                                params.downloadOutput.write(bytes);
                            }

                            dispatch(new Runnable() {
                                @Override
                                public void run() {
                                    if (dataListener != null) {
                                        dataListener.onDataReceived(HttpRequest.this, bytes, responsedBytesTmp, expectedBytes);
                                    }
                                }
                            });
                        }

                        // If the loop ended because of cancel, partial data is kept and null is
                        // returned, but the Finished dispatch below is dropped.
                        if (params.downloadOutput == null) {
                            responseBody = outputstream.toByteArray();
                        } else {
                            // Closing here lets a failed write of the file's last bytes fail
                            // the request.
                            params.downloadOutput.close();
                        }

                    } catch (IOException e) {
                        error = new AutopilotError(-105, "Get Response Data Bytes, Exception:" + e.getMessage());
                        notifyError(error);
                        return error;
                    } finally {
                        // Also runs when a read throws, so the socket stream and the file handle
                        // are released on that path too.
                        try {
                            input.close();
                            outputstream.close();
                            if (params.downloadOutput != null) {
                                params.downloadOutput.flush();
                                params.downloadOutput.close();
                            }
                        } catch (IOException e) {
                        }
                    }

                    // The Finished state is set inside the dispatch. In async mode, isSuccessful
                    // therefore returns true only after the handler has run this runnable.
                    dispatch(new Runnable() {
                        @Override
                        public void run() {
                            state = RequestState.Finished;
                            if (responseListener != null) {
                                responseListener.onFinish(HttpRequest.this);
                            }
                        }
                    });
                    return null;
                }
            } catch (Exception e) {
                // Catches any other failure from HttpConnection or stream setup and reports it
                // with code -1 plus the exception message.
                error = new AutopilotError(-1, "Exception:" + e.getMessage());
                notifyError(error);
                return error;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (params.uploadStream != null) {
                        params.uploadStream.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (params.downloadOutput != null) {
                        params.downloadOutput.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        // Reached from the canceled-before-start branch, where -104 is returned without notifying
        // any listener.
        return error;
    }
}
