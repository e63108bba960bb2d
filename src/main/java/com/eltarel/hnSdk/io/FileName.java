/*
 * Builds file paths that do not clash with existing files by putting a counter in parentheses
 * before the extension. The overload that takes a folder and a name checks the file system and
 * calls the counter overload with 1, 2, 3 and so on until a candidate does not exist. It returns
 * that candidate's absolute path. getExtensionPosition finds where the last dot-separated part of
 * a name begins.
 */
package com.eltarel.hnSdk.io;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class FileName {

    public static String newFileName(String filePath, int counter) {
        String parentFolder = new File(filePath).getParent();
        String fileName = new File(filePath).getName();

        String baseFileName = FilenameUtils.getBaseName(fileName);
        String extension = FilenameUtils.getExtension(fileName);
        // An empty or blank extension is kept without a dot, so "notes" with counter 2 gives
        // "notes(2)", while "a.txt" gives "a(2).txt".
        extension = extension.trim().equals("") ? extension : "." + extension;

        String baseWithExtension = baseFileName + "(" + counter + ")" + extension;
        if (parentFolder != null)
            baseWithExtension = parentFolder + File.separator + baseWithExtension;
        return baseWithExtension;
    }

    public static int getExtensionPosition(String fileName) {
        String[] splits = fileName.split("\\.");
        System.out.println("size=" + splits.length);
        int position;

        // A name with no dot, such as "readme", gives -1. For "a.b.txt" the result is 7 - 3 - 1 =
        // 3, the index of the last dot.
        if (splits.length > 1) {
            String ext = splits[splits.length - 1];
            int sizeOfExt = ext.length();
            position = fileName.length() - sizeOfExt - 1;
        } else {
            position = -1;
        }

        return position;
    }

    public static String newFileName(String fileSavingPath, String fileName) {
        int counter = 1;
        // The folder and name are joined with no separator between them, so fileSavingPath must
        // already end with one.
        String candidatePath = fileSavingPath + fileName;
        File candidateFile = new File(candidatePath);
        String expectedFileWithPath = candidatePath;
        while (candidateFile.exists()) {
            // Each candidate is built from the first path, not from the last candidate, so "a.txt"
            // becomes "a(1).txt" and then "a(2).txt", never "a(1)(2).txt".
            candidatePath = newFileName(expectedFileWithPath, counter);
            candidateFile = new File(candidatePath);
            counter++;
        }

        return candidateFile.getAbsolutePath();

    }
}
