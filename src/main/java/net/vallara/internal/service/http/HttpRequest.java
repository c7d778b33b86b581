package net.vallara.internal.service.http;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything an HttpTask sends and where it puts the answer: url, method, timeouts, headers, query
 * params, body (a stream or multipart parts) and the download target.
 */
public class HttpRequest {
    public String url;
    public HttpConnection.HttpMethod method = HttpConnection.HttpMethod.GET;
    /**
     * Both timeouts default to 30000, and the two are set independently.
     */
    public int connectTimeout = 30000;
    public int readTimeout = 30000;
    public boolean allowRedirect = true;
    public boolean keepAlive = true;
    public String userAgent;
    public final Headers headers = new Headers();
    public Map<String, String> params;
    public List<FormPart> formParts;
    public File uploadFile;
    public InputStream uploadStream;
    public int uploadBufferSize = 8192;
    public File downloadFile;
    public OutputStream downloadStream;
    public int downloadBufferSize = 8192;

    public HttpRequest(String url) {
        this.url = url;
    }

    public void setMethod(HttpConnection.HttpMethod method) {
        this.method = method;
    }

    /** The body is sent as the upload stream. */
    public void setBody(byte[] body) {
        // The array is wrapped, not copied: changing it before the upload changes what is sent. A
        // null body throws here.
        uploadStream = new ByteArrayInputStream(body);
    }

    public void setFormParts(List<FormPart> formParts) {
        this.formParts = formParts;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    /** Request headers; a name may hold several values. */
    public static class Headers {
        /**
         * A LinkedHashMap keeps names in the order they were first added. Each name's values stay
         * in the order they were added.
         */
        private final Map<String, ArrayList<String>> values = new LinkedHashMap<String, ArrayList<String>>();

        public void add(String name, String value) {
            // Names match exactly, so "Accept" and "accept" become two entries.
            ArrayList<String> list = values.get(name);
            if (list == null) {
                list = new ArrayList<String>();
                values.put(name, list);
            }
            list.add(value);
        }

        /**
         * This is the live map, not a copy; changes to it change the headers.
         */
        public Map<String, ArrayList<String>> getAll() {
            return values;
        }
    }
}
