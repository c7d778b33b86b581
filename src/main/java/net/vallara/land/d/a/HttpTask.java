package net.vallara.land.d.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * One request on an HttpURLConnection: headers and body are written first, then the response is
 * read.
 */
public class HttpTask {

    public enum HttpMethod {
        GET,
        POST,
        DELETE,
        HEAD,
        PUT
    }

    public interface BodyWriter {
        void write(byte[] buffer, int offset, int count) throws IOException;
    }

    public interface UploadProgressListener {
        /**
         * total is -1 when the size is not known.
         */
        void onProgress(long transmitted, long total);
    }

    private final HttpURLConnection connection;
    private OutputStream body;
    private String boundary;
    private UploadProgressListener uploadProgressListener;

    public HttpTask(String url, HttpMethod method) throws IOException {
        // A non-http URL, such as file:, fails this cast. Call validateUrl first when the text
        // comes from outside.
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method.name());
    }

    /**
     * Throws when the text is not an http or https URL.
     */
    public static void validateUrl(String url) throws MalformedURLException {
        String protocol = new URL(url).getProtocol();
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new MalformedURLException("not an http url: " + url);
        }
    }

    /**
     * The params go into the query string, their values URL-encoded when encode is true.
     */
    private static HttpTask withParams(String url, HttpMethod method, Map<String, String> params, boolean encode) throws IOException {
        StringBuilder sb = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        // params must not be null. An empty map leaves the url unchanged.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // A null value is sent as "key=".
            String value = entry.getValue() == null ? "" : entry.getValue();
            // With encode off, keys and values are inserted exactly as given.
            sb.append(separator).append(encode(entry.getKey(), encode)).append('=').append(encode(value, encode));
            separator = '&';
        }
        return new HttpTask(sb.toString(), method);
    }

    private static String encode(String text, boolean encode) throws UnsupportedEncodingException {
        return encode ? URLEncoder.encode(text, "UTF-8") : text;
    }

    public static HttpTask get(String url, Map<String, String> params, boolean encode) throws IOException {
        return withParams(url, HttpMethod.GET, params, encode);
    }

    /**
     * POST and PUT still put the params into the query string, not into the body.
     */
    public static HttpTask post(String url, Map<String, String> params, boolean encode) throws IOException {
        return withParams(url, HttpMethod.POST, params, encode);
    }

    public static HttpTask delete(String url, Map<String, String> params, boolean encode) throws IOException {
        return withParams(url, HttpMethod.DELETE, params, encode);
    }

    public static HttpTask head(String url, Map<String, String> params, boolean encode) throws IOException {
        return withParams(url, HttpMethod.HEAD, params, encode);
    }

    public static HttpTask put(String url, Map<String, String> params, boolean encode) throws IOException {
        return withParams(url, HttpMethod.PUT, params, encode);
    }

    public HttpTask setFollowRedirects(boolean followRedirects) {
        connection.setInstanceFollowRedirects(followRedirects);
        return this;
    }

    public HttpTask setUserAgent(String userAgent) {
        // A null user agent leaves the connection's default in place.
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return this;
    }

    /**
     * Zero or less keeps the connection's default.
     */
    public HttpTask setReadTimeout(int readTimeout) {
        if (readTimeout > 0) {
            connection.setReadTimeout(readTimeout);
        }
        return this;
    }

    public HttpTask setCache(boolean cache) {
        connection.setUseCaches(cache);
        return this;
    }

    public void setContentType(String contentType) {
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
    }

    public void addHeader(String key, String value) {
        connection.addRequestProperty(key, value);
    }

    public void setUploadProgressListener(UploadProgressListener listener) {
        uploadProgressListener = listener;
    }

    /**
     * Opens the request body; the headers are sent with it and can't change afterwards.
     */
    public void beginBody() throws IOException {
        if (body == null) {
            // Output must be enabled before getOutputStream is asked for.
            connection.setDoOutput(true);
            // Every form part calls this, but only the first call opens the stream.
            body = connection.getOutputStream();
        }
    }

    public BodyWriter getBodyWriter() {
        return new BodyWriter() {
            @Override
            public void write(byte[] buffer, int offset, int count) throws IOException {
                // Writes to the stream that is open when write is called. Calls before beginBody,
                // or after getResponseCode has closed the body, throw a NullPointerException.
                body.write(buffer, offset, count);
            }
        };
    }

    /**
     * The first part turns the body into multipart/form-data.
     */
    private void beginPart(String disposition, String contentType) throws IOException {
        if (boundary == null) {
            // The Content-Type must be set before beginBody, because the headers go out when the
            // body opens.
            boundary = "----FormBoundary" + Long.toHexString(System.nanoTime());
            setContentType("multipart/form-data; boundary=" + boundary);
            beginBody();
        }
        // The blank line after the part headers separates them from the content. Example:
        // "--B\r\nContent-Disposition: form-data; name=\"n\"\r\n\r\n".
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n"
                + (contentType == null ? "" : "Content-Type: " + contentType + "\r\n") + "\r\n";
        body.write(head.getBytes("UTF-8"));
    }

    public void addFormField(String name, String value) throws IOException {
        beginPart("name=\"" + name + "\"", null);
        // The CRLF ends this part's content before the next boundary.
        body.write((value + "\r\n").getBytes("UTF-8"));
    }

    public void addFormStream(String name, String contentType, String charset, InputStream in) throws IOException {
        // The filename repeats the field name. A charset is appended only when given, e.g.
        // "text/plain; charset=utf-8".
        beginPart("name=\"" + name + "\"; filename=\"" + name + "\"", charset == null ? contentType : contentType + "; charset=" + charset);
        byte[] buffer = new byte[8192];
        long transmitted = 0;
        int count;
        try {
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
                transmitted += count;
                if (uploadProgressListener != null) {
                    // The total is -1 because the stream's length is unknown. transmitted counts
                    // only this stream's bytes.
                    uploadProgressListener.onProgress(transmitted, -1);
                }
            }
        } finally {
            // The stream is closed even when writing fails, so the caller must not reuse it.
            in.close();
        }
        body.write("\r\n".getBytes("UTF-8"));
    }

    /**
     * Ends the body, if one was begun, before the response is asked for.
     */
    public int getResponseCode() throws IOException {
        if (body != null) {
            if (boundary != null) {
                // The closing "--boundary--" line ends a multipart body.
                body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
            body.close();
            // Cleared so that a second call neither writes the terminator again nor closes the
            // stream twice.
            body = null;
        }
        return connection.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    /**
     * The status line, which has no name, is left out.
     */
    public Map<String, List<String>> getResponseHeaders() {
        // Copied because the connection's header map cannot be modified. The status line sits
        // under the null key.
        Map<String, List<String>> headers = new java.util.HashMap<>(connection.getHeaderFields());
        headers.remove(null);
        return headers;
    }

    /**
     * An error response's body is read like any other.
     */
    public InputStream getInputStream() throws IOException {
        // getResponseCode also finishes any open body. Codes of 400 and up read the error stream,
        // or an empty stream when there is none, so this never returns null.
        if (getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
            InputStream error = connection.getErrorStream();
            return error != null ? error : new java.io.ByteArrayInputStream(new byte[0]);
        }
        return connection.getInputStream();
    }

    public void disconnect() {
        connection.disconnect();
    }
}
