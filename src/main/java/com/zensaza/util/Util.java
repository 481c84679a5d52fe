/*
 * Static string helpers: a case-insensitive replace-all, and a parse of the running JVM's version
 * string into a float.
 */
package com.zensaza.util;

public abstract class Util {

    /**
     * Matching ignores case, and the search resumes after the inserted text, so replaceBy is never
     * rescanned: replace("aXbx", "x", "y") gives "ayby".
     */
    public static String replace(String string, String toReplace, String replaceBy) {
        if (toReplace.equals("")) {
            return replaceBy;
        }
        int p = 0;
        int q = 0;
        int l = replaceBy.length();
        while ((p = string.toLowerCase().indexOf(toReplace.toLowerCase(), q)) > -1) {
            string = string.substring(0, p) + replaceBy + string.substring(p + toReplace.length());
            q = p + l;
        }
        return string;
    }

    public static float getJavaVersion() {
        String version = System.getProperty("java.version").split("[^0-9._]")[0];
        // drop the separators and put "0." in front; since Java 9 the major number stands in front
        String major = version.startsWith("1.") ? "0" : version.split("\\.")[0];
        // For "1.8.0_292" this gives "0.180_292", then 0.180292 once '_' is removed; "17.0.2"
        // gives "17.02", then 17.02.
        version = major + "." + replace(version.substring(major.equals("0") ? 0 : major.length()), ".", "");
        version = replace(version, "_", "");
        return Float.parseFloat(version);
    }
}
