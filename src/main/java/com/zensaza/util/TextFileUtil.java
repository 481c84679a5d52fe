/*
 * Static helpers for text files: reading a whole file into one string, writing a string over a
 * file, and building a FileFilter for directory listings.
 */
package com.zensaza.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public abstract class TextFileUtil {

    /**
     * Each line gets a trailing '\n', so a file that does not end in a newline gains one, and an
     * empty file gives an empty string.
     */
    public static String getFileText(File file) throws IOException {
        BufferedReader file_reader = new BufferedReader(new FileReader(file));
        StringBuffer sb = new StringBuffer();
        String line = "";
        // lines are always joined with '\n', whatever line.separator says
        while ((line = file_reader.readLine()) != null) {
            sb.append(line + '\n');
        }
        file_reader.close();
        return sb.toString();
    }

    public static void writeFile(File file, String text) throws Exception {
        // FileWriter truncates an existing file, so the text replaces all of its content.
        BufferedWriter w = new BufferedWriter(new FileWriter(file));
        w.write(text);
        w.close();
    }

    public static FileFilter getFileFilter(final String suffix, final boolean acceptDir) {
        // TODO handle suffix
        FileFilter filter = new FileFilter() {
            public boolean accept(File pathname) {
                // A path passes when it is a directory and acceptDir is true, or when its name
                // ends in ".java".
                if (pathname.isDirectory() && acceptDir) {
                    return true;
                } else if (pathname.toString().endsWith(".java")) {
                    return true;
                }
                return false;
            }
        };
        return filter;
    }
}
