// Stand-in for the MoPub SDK's image helper: shows an image the device holds (file, content or resource URI);
// it downloads nothing.
package com.mopub.nativeads;

import android.net.Uri;
import android.widget.ImageView;

public class NativeImageHelper {
    public static void loadImageView(String url, ImageView imageView) {
        imageView.setImageURI(Uri.parse(url));
    }
}
