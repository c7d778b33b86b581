/*
 * Builds the framework permission name from the package name.
 */
package net.vallara.uniform.support;

import android.content.Context;

public class SecurityPermission {
    public static String getSecurityPermission(Context context) {
        return context.getPackageName() + ".permission.FRAMEWORK_SECURITY";
    }
}
