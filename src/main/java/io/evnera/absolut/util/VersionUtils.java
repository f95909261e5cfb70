/*
 * Reads an installed package's versionName through PackageManager and returns its leading
 * number-like prefix as a Float. It returns null when the package is not found or the prefix does
 * not match.
 */
package io.evnera.absolut.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * App version helpers.
 */
public class VersionUtils {

    /**
     * Returns the version name numeric prefix or null if not found.
     */
    public static Float getVersionNumber(Context context, String packageName) {
        String version;
        Pattern pattern;
        Matcher matcher;

        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;

            pattern = Pattern.compile("^(\\d+.\\d+)");

            matcher = pattern.matcher(version);

            // For versionName 2.5.1 the match is 2.5, returned as 2.5f. The ^ anchor means find
            // only matches at the start of the string.
            if (matcher.find() && matcher.group() != null) {
                return Float.parseFloat(matcher.group());
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Skip.
        }

        return null;
    }

}
