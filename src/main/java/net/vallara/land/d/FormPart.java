/*
 * Describes one multipart form part: a name with a text value, or binary content from a stream or
 * file with its content type and charset. HttpConnection reads these when building a POST form.
 */
package net.vallara.land.d;

import java.io.File;
import java.io.InputStream;

public class FormPart {

    private String name = "";
    private String value = "";

    private String contentType = "";
    private String charset = "";
    private InputStream stream = null;
    private File file;

    public FormPart(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * True for a binary part, which HttpConnection then sends as a stream rather than as text.
     */
    public boolean isStreamed() {
        return this.stream != null || this.file != null;
    }

    public String getContentType() {
        return this.contentType;
    }

    public String getCharset() {
        return this.charset;
    }

    public InputStream getStream() {
        return this.stream;
    }

    public File getFile() {
        return this.file;
    }

}
