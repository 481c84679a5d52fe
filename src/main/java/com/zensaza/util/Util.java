package com.zensaza.util;

public abstract class Util {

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
        String version = System.getProperty("java.version");
        // drop the separators and put "0." in front
        version = "0." + replace(version, ".", "");
        version = replace(version, "_", "");
        return Float.parseFloat(version);
    }
}
