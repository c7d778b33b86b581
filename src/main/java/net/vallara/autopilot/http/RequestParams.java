package net.vallara.autopilot.http;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything HttpRequest sends and where it puts the answer.
 */
public class RequestParams {
    public static class Headers {
        /**
         * Keys keep insertion order, and every value added for a key is kept.
         */
        private final Map<String, ArrayList<String>> map = new LinkedHashMap<>();

        public void add(String key, String value) {
            ArrayList<String> values = map.get(key);
            if (values == null) {
                values = new ArrayList<>();
                map.put(key, values);
            }
            values.add(value);
        }

        public Map<String, ArrayList<String>> toMap() {
            // This is the live map, so changing it changes these headers.
            return map;
        }
    }

    public String url;
    public HttpConnection.HttpMethod method = HttpConnection.HttpMethod.GET;
    /**
     * Both timeouts default to 30000. The upload and download buffers default to 8192 bytes.
     */
    public int connectTimeout = 30000;
    public int readTimeout = 30000;
    public Boolean useCaches = false;
    public Boolean followRedirects = true;
    public String userAgent;
    public final Headers headers = new Headers();
    public Map<String, String> paramMap;
    public List<FormPart> parts;
    public File uploadFile;
    public InputStream uploadStream;
    public int uploadBufferSize = 8192;
    public File downloadFile;
    public OutputStream downloadOutput;
    public int downloadBufferSize = 8192;

    public RequestParams(String url) {
        this.url = url;
    }

    public void setMethod(HttpConnection.HttpMethod method) {
        this.method = method;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setDownloadFile(File downloadFile) {
        this.downloadFile = downloadFile;
    }

    /**
     * The body is sent as the upload stream, which HttpRequest writes for POST and PUT.
     */
    public void setBody(byte[] body) {
        // ByteArrayInputStream keeps the array without copying, so later changes to it show in the
        // stream. A null body throws, and a new call replaces the previous body.
        this.uploadStream = new ByteArrayInputStream(body);
    }

    public void setParts(List<FormPart> parts) {
        this.parts = parts;
    }

    public void setParams(Map<String, String> params) {
        this.paramMap = params;
    }
}
