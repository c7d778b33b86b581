/*
 * Describes a resource by its url, an optional md5 checksum and a source code: 1 for remote, 2 for
 * local. The name and source live in the inherited fields. Instances come from fromJson or
 * fromUrl, which both return null for an empty url. They pass between components as a Parcelable,
 * so the write order and the read order must stay in step.
 */
package net.vallara.autopilot.core.resource;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import net.vallara.autopilot.SourcedValue;
import net.vallara.autopilot.core.JsonFieldReader;

/**
 * A resource described by its url and an optional md5 checksum of the downloaded file.
 */
public class Resource extends SourcedValue implements Parcelable {
    public static final Creator<Resource> CREATOR = new Creator<Resource>() {
        @Override
        public Resource createFromParcel(Parcel source) {
            return new Resource(source);
        }

        @Override
        public Resource[] newArray(int size) {
            return new Resource[size];
        }
    };
    private String url;
    private String checksum;

    private Resource(String url, String checksum, int source) {
        super("", source);
        this.url = url;
        this.checksum = checksum;
    }

    /**
     * Reads name, source, url and checksum in exactly the order writeToParcel writes them;
     * changing one side alone shifts every later field.
     */
    private Resource(Parcel in) {
        super(in.readString(), in.readInt());

        this.url = in.readString();
        this.checksum = in.readString();
    }

    public static Resource fromJson(JsonObject json) {
        String value = JsonFieldReader.getString(json, "value");
        String checksum = JsonFieldReader.getString(json, "checksum");
        String sourceField = JsonFieldReader.getString(json, "type");
        int source;
        // 2: local resource, 1: remote resource
        switch (sourceField) {
            case "local":
                source = 2;
                break;
            // Any type string other than "local" is treated as remote and gets source 1.
            case "remote":
            default:
                source = 1;
                break;
        }
        if (!TextUtils.isEmpty(value)) {
            return new Resource(value, checksum, source);
        }
        return null;
    }

    public static Resource fromUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            return new Resource(url, "", 1);
        }
        return null;
    }

    /**
     * Replaces the empty name that both creating constructors pass to the superclass.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.source);
        dest.writeString(this.url);
        dest.writeString(this.checksum);
    }

    public String getChecksum() {
        return checksum;
    }
}
