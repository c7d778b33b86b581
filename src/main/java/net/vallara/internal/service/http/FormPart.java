/*
 * Holds one field of a multipart form: a name and a text value set by the constructor, plus
 * optional stream or file content. HttpTask sends a part that has content as a file part and any
 * other part as a plain field.
 */
package net.vallara.internal.service.http;

import java.io.File;
import java.io.InputStream;

public class FormPart {
    // name/value, contentType/file

    private String name = "";
    private String value = "";

    private String contentType = "";
    private String encoding = "";

    private InputStream stream = null;

    private File file;

    public FormPart(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * True when either a stream or a file is set; HttpTask uses the stream when both exist and
     * opens the file only when the stream is null.
     */
    public boolean hasContent() {
        return stream != null || file != null;
    }

    public String getContentType() {
        return contentType;
    }

    public String getEncoding() {
        return encoding;
    }

    public InputStream getStream() {
        return stream;
    }

    public File getFile() {
        return file;
    }
}
