/*
 * Holds basic facts about one app (package, name, version, flags) and moves them between
 * components as an Android Parcel. writeToParcel and the Parcel constructor must keep the same
 * field order, because a Parcel is read back in the order it was written. CREATOR is how the
 * platform rebuilds instances from that Parcel.
 */
package net.vallara.land.utils.AppUtils;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

public class AppInfo implements Parcelable {
    protected String packageName = "";
    protected String appName = "";
    protected long versionCode = 0;
    protected String label = "";
    protected String versionName = "";
    protected boolean isSystemApp = false;
    protected boolean isEnabled = false;
    protected boolean isDebuggable = false;
    protected boolean isInstalled = false;

    public AppInfo() {

    }

    /**
     * Reads fields in the exact order writeToParcel writes them, and a flag is true only when its
     * int is 1. label is not in the Parcel, so it keeps its "" default.
     */
    public AppInfo(Parcel in) {
        packageName = in.readString();
        appName = in.readString();
        versionCode = in.readLong();
        versionName = in.readString();
        isSystemApp = in.readInt() == 1;
        isEnabled = in.readInt() == 1;
        isDebuggable = in.readInt() == 1;
        isInstalled = in.readInt() == 1;
    }

    @Keep
    public AppInfo(String packageName) {
        // Keeps the text before the first colon, so "com.example.app:remote" becomes
        // "com.example.app". A name with no colon is kept whole.
        this.packageName = packageName.split(":")[0];
    }

    @Override
    public int hashCode() {
        // The hash depends on packageName alone, so two instances with the same package hash alike
        // whatever their other fields hold.
        return this.packageName.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(packageName);
        parcel.writeString(appName);
        parcel.writeLong(versionCode);
        parcel.writeString(versionName);
        parcel.writeInt(isSystemApp ? 1 : 0);
        parcel.writeInt(isEnabled ? 1 : 0);
        parcel.writeInt(isDebuggable ? 1 : 0);
        parcel.writeInt(isInstalled ? 1 : 0);
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
