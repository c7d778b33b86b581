package net.vallara.land.connection;

import android.util.Base64;

import net.vallara.land.d.HttpConnection;
import net.vallara.land.d.a.HttpTask.HttpMethod;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A request carrying a JSON object: as the body of a POST or PUT, as query params otherwise.
 */
public class JsonHttpConnection extends HttpConnection {
    /**
     * Stays empty unless a POST or PUT body is set. A signature on any other request covers zero
     * bytes.
     */
    private byte[] body = new byte[0];

    public JsonHttpConnection(String url, HttpMethod method, JSONObject params) {
        super(url, method);
        // Null params leave the request with no body and no query params.
        if (params == null) {
            return;
        }
        if (method == HttpMethod.POST || method == HttpMethod.PUT) {
            // Kept in the field so that setSignature signs exactly the bytes that are sent.
            body = params.toString().getBytes(Charset.forName("UTF-8"));
            request.contentType = "application/json; charset=utf-8";
            request.setBody(body);
        } else {
            Map<String, String> query = new HashMap<>();
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString gives numbers, booleans and nested objects as their JSON text.
                query.put(key, params.optString(key));
            }
            setParams(query);
        }
    }

    /**
     * Signs the body with the hash key (HMAC-SHA256); the header names the key the server checks
     * it with.
     */
    public void setSignature(String hashKey, String keyName) {
        // Any failure, including a null hash key, leaves the request without a Signature header.
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(hashKey.getBytes(Charset.forName("UTF-8")), "HmacSHA256"));
            // The header value is keyName, a colon and 44 Base64 characters for the 32-byte MAC.
            // NO_WRAP keeps it on one line.
            addHeader("Signature", keyName + ":" + Base64.encodeToString(mac.doFinal(body), Base64.NO_WRAP));
        } catch (Exception e) {
            // HmacSHA256 is always present
        }
    }
}
