package net.vallara.internal.service.http;

import java.io.ByteArrayInputStream;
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
import java.util.UUID;

/**
 * One HTTP exchange over HttpURLConnection: settings and headers first, then the body (raw or
 * multipart), then the response.
 */
public class HttpConnection {

    public enum HttpMethod {
        GET, POST, HEAD, DELETE, PUT
    }

    private final HttpURLConnection connection;
    private RequestOutput output;
    private String boundary;
    private WriteProgressListener writeProgressListener;

    public HttpConnection(String url, HttpMethod method) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method.name());
    }

    /** Throws when the url is not an http or https URL. */
    public static void checkUrl(String url) throws MalformedURLException {
        String protocol = new URL(url).getProtocol();
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new MalformedURLException("unsupported protocol: " + protocol);
        }
    }

    /** The params go into the URL's query, URL-encoded when encode is set. */
    private static HttpConnection withParams(String url, Map<String, String> params, boolean encode, HttpMethod method) throws IOException {
        StringBuilder query = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.append(separator).append(encode(param.getKey(), encode)).append('=').append(encode(param.getValue(), encode));
            separator = '&';
        }
        return new HttpConnection(query.toString(), method);
    }

    private static String encode(String value, boolean encode) throws UnsupportedEncodingException {
        // With encode, a null becomes "". Without encode the text goes raw, and StringBuilder
        // writes a null as "null".
        return encode ? URLEncoder.encode(value == null ? "" : value, "UTF-8") : value;
    }

    public static HttpConnection getWithParams(String url, Map<String, String> params, boolean encode) throws IOException {
        return withParams(url, params, encode, HttpMethod.GET);
    }

    public static HttpConnection postWithParams(String url, Map<String, String> params, boolean encode) throws IOException {
        return withParams(url, params, encode, HttpMethod.POST);
    }

    public static HttpConnection headWithParams(String url, Map<String, String> params, boolean encode) throws IOException {
        return withParams(url, params, encode, HttpMethod.HEAD);
    }

    public static HttpConnection deleteWithParams(String url, Map<String, String> params, boolean encode) throws IOException {
        return withParams(url, params, encode, HttpMethod.DELETE);
    }

    public static HttpConnection putWithParams(String url, Map<String, String> params, boolean encode) throws IOException {
        return withParams(url, params, encode, HttpMethod.PUT);
    }

    public HttpConnection setFollowRedirects(boolean follow) {
        connection.setInstanceFollowRedirects(follow);
        return this;
    }

    public HttpConnection setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
        return this;
    }

    public HttpConnection setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
        return this;
    }

    public HttpConnection setKeepAlive(boolean keepAlive) {
        // This sets the header rather than adding it, so the last call wins.
        connection.setRequestProperty("Connection", keepAlive ? "keep-alive" : "close");
        return this;
    }

    public void setUserAgent(String userAgent) {
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
    }

    public void addHeader(String name, String value) {
        // addRequestProperty keeps earlier values under the same name.
        connection.addRequestProperty(name, value);
    }

    public void setWriteProgressListener(WriteProgressListener listener) {
        writeProgressListener = listener;
    }

    /** Opens the request body; headers can no longer be changed. */
    public void beginWrite() throws IOException {
        if (output == null) {
            connection.setDoOutput(true);
            // Headers must be set before this, because opening the stream connects.
            output = new RequestOutput(connection.getOutputStream());
        }
    }

    public RequestOutput getOutput() {
        return output;
    }

    private void beginPart(String disposition) throws IOException {
        if (boundary == null) {
            // One random boundary per connection, created with the first part. The header goes in
            // before beginWrite opens the body.
            boundary = UUID.randomUUID().toString();
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        }
        beginWrite();
        // The disposition follows name=", so callers close the quote themselves. The CRLF ends
        // this header line.
        output.write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + disposition + "\r\n");
    }

    public void addFormField(String name, String value) throws IOException {
        beginPart(name + "\"");
        // The leading CRLF is the blank line that ends the part headers.
        output.write("\r\n" + value + "\r\n");
    }

    public void addFormPart(String name, String contentType, String encoding, InputStream stream) throws IOException {
        // The part's filename is its name.
        beginPart(name + "\"; filename=\"" + name + "\"");
        output.write("Content-Type: " + contentType + "\r\n");
        // The encoding header is left out when null or empty.
        if (encoding != null && !encoding.isEmpty()) {
            output.write("Content-Transfer-Encoding: " + encoding + "\r\n");
        }
        output.write("\r\n");
        byte[] buffer = new byte[8192];
        long wrote = 0;
        try {
            for (int count; (count = stream.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
                wrote += count;
                if (writeProgressListener != null) {
                    // The total is -1 because the stream's length is unknown.
                    writeProgressListener.onWrite(wrote, -1);
                }
            }
        } finally {
            // The caller's stream is closed even on failure.
            stream.close();
        }
        output.write("\r\n");
    }

    /** Ends a multipart body before the response is read. */
    public int getResponseCode() throws IOException {
        if (boundary != null) {
            // Clearing the boundary keeps a second call from writing the end delimiter again.
            output.write("--" + boundary + "--\r\n");
            boundary = null;
        }
        return connection.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    public Map<String, List<String>> getResponseHeaders() {
        return connection.getHeaderFields();
    }

    /** The body of an error answer is read as well. */
    public InputStream getInputStream() throws IOException {
        // Codes of 400 and above read the error body. When there is none, an empty stream comes
        // back, never null.
        if (connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
            return connection.getInputStream();
        }
        InputStream error = connection.getErrorStream();
        return error != null ? error : new ByteArrayInputStream(new byte[0]);
    }

    public void disconnect() {
        connection.disconnect();
    }

    public interface WriteProgressListener {
        void onWrite(long wroteBytes, long totalBytes);
    }

    /** The request body's stream. */
    public static class RequestOutput {
        private final OutputStream stream;

        RequestOutput(OutputStream stream) {
            this.stream = stream;
        }

        public void write(byte[] bytes, int offset, int count) throws IOException {
            stream.write(bytes, offset, count);
        }

        void write(String text) throws IOException {
            // Text is always sent as UTF-8.
            stream.write(text.getBytes("UTF-8"));
        }
    }
}
