/*
 * Holds one field of a multipart form: a name with a text value, or a file upload whose data comes
 * from a stream or a file. HttpRequest sends text parts with writeField and upload parts with
 * writePart.
 */
package net.vallara.autopilot.http;

import java.io.File;
import java.io.InputStream;

public class FormPart {
    private String name = "";

    private String value = "";

    private String fileName = "";

    private String contentType = "";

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
     * A part counts as an upload when it holds a stream or a file. HttpRequest then prefers the
     * stream and opens the file only when the stream is null.
     */
    public boolean isFileUpload() {
        return (stream != null) || (file != null);
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public InputStream getStream() {
        return stream;
    }

    public File getFile() {
        return file;
    }
}
