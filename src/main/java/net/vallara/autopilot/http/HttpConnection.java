package net.vallara.autopilot.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * One HttpURLConnection. Setters come first; a body (form parameters, raw bytes or multipart parts)
 * is written next and closed by the first read of the response.
 */
public class HttpConnection {
    public enum HttpMethod {
        GET, POST, PUT, DELETE, HEAD
    }

    public interface BodyWriter {
        void write(byte[] buffer, int offset, int count) throws IOException;
    }

    public interface ProgressCallback {
        void onProgress(long completed, long total);
    }

    /**
     * Every part and the closing line are delimited by this fixed boundary.
     */
    private static final String BOUNDARY = "AutopilotFormBoundary7MA4YWxkTrZu0gW";

    private final HttpURLConnection connection;
    private byte[] formBody;
    private OutputStream output;
    private boolean multipart;
    private ProgressCallback progressCallback;

    public HttpConnection(String url, HttpMethod method) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method.name());
    }

    /**
     * Throws when url is not an http or https URL.
     */
    public static void validateUrl(String url) throws IOException {
        String protocol = new URL(url).getProtocol();
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new IOException("Unsupported protocol: " + protocol);
        }
    }

    /**
     * Entries are joined in the map's order as key=value with '&'. With encode, URLEncoder escapes
     * each one in UTF-8, so a space becomes "+". Without encode the text goes as given.
     */
    private static String encode(Map<String, String> params, boolean encode) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode ? URLEncoder.encode(entry.getKey(), "UTF-8") : entry.getKey()).append('=')
                    .append(encode ? URLEncoder.encode(entry.getValue(), "UTF-8") : entry.getValue());
        }
        return query.toString();
    }

    private static HttpConnection withQuery(String url, HttpMethod method, Map<String, String> params, boolean encode) throws IOException {
        // Uses '&' when the url already has a query, so "/p?a=1" with {b: "2"} gives "/p?a=1&b=2".
        // Empty params still add a bare "?" or "&".
        return new HttpConnection(url + (url.contains("?") ? "&" : "?") + encode(params, encode), method);
    }

    private static HttpConnection withForm(String url, HttpMethod method, Map<String, String> params, boolean encode) throws IOException {
        HttpConnection connection = new HttpConnection(url, method);
        // The body waits until the first response read. It is written only if no other body was
        // opened by then.
        connection.formBody = encode(params, encode).getBytes("UTF-8");
        // The header is set now because headers can no longer change once the output stream is
        // open.
        connection.setHeader("Content-Type", "application/x-www-form-urlencoded");
        return connection;
    }

    public static HttpConnection get(String url, Map<String, String> params, boolean encode) throws IOException {
        return withQuery(url, HttpMethod.GET, params, encode);
    }

    public static HttpConnection delete(String url, Map<String, String> params, boolean encode) throws IOException {
        return withQuery(url, HttpMethod.DELETE, params, encode);
    }

    public static HttpConnection head(String url, Map<String, String> params, boolean encode) throws IOException {
        return withQuery(url, HttpMethod.HEAD, params, encode);
    }

    public static HttpConnection post(String url, Map<String, String> params, boolean encode) throws IOException {
        return withForm(url, HttpMethod.POST, params, encode);
    }

    public static HttpConnection put(String url, Map<String, String> params, boolean encode) throws IOException {
        return withForm(url, HttpMethod.PUT, params, encode);
    }

    public HttpConnection setUseCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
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

    public HttpConnection setFollowRedirects(boolean follow) {
        connection.setInstanceFollowRedirects(follow);
        return this;
    }

    public void setUserAgent(String userAgent) {
        // A null agent leaves any existing User-Agent header as it is.
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
    }

    public void setHeader(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    /**
     * Call this after all headers are set, because getOutputStream connects. Repeat calls keep the
     * first stream.
     */
    public void prepareOutput() throws IOException {
        if (output == null) {
            connection.setDoOutput(true);
            output = connection.getOutputStream();
        }
    }

    public BodyWriter getOutputWriter() {
        // The writer reads output at each write. prepareOutput must run first, and after the first
        // response read the writer has no stream.
        return new BodyWriter() {
            @Override
            public void write(byte[] buffer, int offset, int count) throws IOException {
                output.write(buffer, offset, count);
            }
        };
    }

    private void beginPart(String disposition, String contentType) throws IOException {
        // Content-Type switches to multipart once, before prepareOutput opens the body. This
        // replaces the form Content-Type set by post or put.
        if (!multipart) {
            multipart = true;
            setHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        }
        prepareOutput();
        // A part head is the delimiter line, the disposition, an optional type, then a blank line
        // before the content.
        String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + disposition + "\r\n"
                + (contentType == null ? "" : "Content-Type: " + contentType + "\r\n") + "\r\n";
        output.write(head.getBytes("UTF-8"));
    }

    public void writeField(String name, String value) throws IOException {
        beginPart("name=\"" + name + "\"", null);
        output.write((value + "\r\n").getBytes("UTF-8"));
    }

    public void writePart(String name, String fileName, String contentType, InputStream stream) throws IOException {
        beginPart("name=\"" + name + "\"; filename=\"" + fileName + "\"", contentType);
        byte[] buffer = new byte[8192];
        long completed = 0;
        int count;
        try {
            while ((count = stream.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                completed += count;
                if (progressCallback != null) {
                    // The total is -1 because the stream's length is unknown.
                    progressCallback.onProgress(completed, -1);
                }
            }
        } finally {
            // The caller's stream is closed here even when reading or writing fails.
            stream.close();
        }
        // CRLF ends the part's content before the next delimiter.
        output.write("\r\n".getBytes("UTF-8"));
    }

    private void finishOutput() throws IOException {
        // A form body goes out only if nothing opened the output first. Parts or raw writes
        // replace it.
        if (formBody != null && output == null) {
            prepareOutput();
            output.write(formBody);
        }
        if (output != null) {
            if (multipart) {
                // The closing delimiter, with its trailing "--", ends the multipart body.
                output.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            }
            output.close();
            // State is reset so later response reads don't write or close again.
            output = null;
            formBody = null;
            multipart = false;
        }
    }

    public int getResponseCode() throws IOException {
        // The body must be finished before the response can be read.
        finishOutput();
        return connection.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        finishOutput();
        return connection.getResponseMessage();
    }

    public Map<String, List<String>> getHeaderFields() throws IOException {
        finishOutput();
        return connection.getHeaderFields();
    }

    public InputStream getInputStream() throws IOException {
        finishOutput();
        return connection.getInputStream();
    }

    public void disconnect() {
        connection.disconnect();
    }
}
