package net.vallara.land.d;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.vallara.land.d.a.HttpTask.HttpMethod;

/**
 * What one HttpConnection sends: URL, method, headers, params and body, and where the response
 * goes.
 */
public class RequestConfig {

    /**
     * Header values by name; a name added twice keeps both values.
     */
    public static class Headers {
        /**
         * Names keep the order they were first added, and a name's values keep the order they were
         * added.
         */
        private final Map<String, ArrayList<String>> all = new LinkedHashMap<>();

        public void add(String key, String value) {
            ArrayList<String> values = all.get(key);
            if (values == null) {
                values = new ArrayList<>();
                all.put(key, values);
            }
            values.add(value);
        }

        /**
         * Returns the live map, so changes made through it change the headers.
         */
        public Map<String, ArrayList<String>> getAll() {
            return all;
        }
    }

    public String url;
    public HttpMethod method = HttpMethod.GET;
    public Map<String, String> params;
    public final Headers headers = new Headers();
    public List<FormPart> formParts;
    /** Milliseconds the whole request may take; zero or less sets no limit. */
    public int timeout = 30000;
    public int readTimeout = 30000;
    public boolean followRedirects = true;
    /**
     * Caching is off unless a caller turns it on.
     */
    public boolean cache = false;
    public String userAgent;
    public String contentType;
    public File uploadFile;
    public InputStream uploadStream;
    public int uploadBufferSize = 8192;
    public File downloadFile;
    public OutputStream downloadStream;
    public int downloadBufferSize = 8192;

    public RequestConfig(String url) {
        this.url = url;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    /**
     * The body is sent as the upload stream.
     */
    public void setBody(byte[] body) {
        // The array is wrapped, not copied, so later changes to it alter the body. A null body
        // throws here.
        this.uploadStream = new ByteArrayInputStream(body);
    }

    public void setFormParts(List<FormPart> formParts) {
        // Stored as given, not copied; later changes to the list show in the request.
        this.formParts = formParts;
    }

    public void setParams(Map<String, String> params) {
        // Stored as given, not copied; later changes to the map show in the request.
        this.params = params;
    }
}
