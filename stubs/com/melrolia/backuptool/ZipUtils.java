/*
 * Stands in for the maker's backup tool library: zip helpers for backups, done with zip4j. Folder
 * names in the zip are paths such as "FM Radio" or "FM Radio/sub"; entries keep their full path when
 * listed and extracted.
 */
package com.melrolia.backuptool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

public class ZipUtils {

    /**
     * Adds the file at filePath to the zip (made if absent) as folderInZip/<file name>.
     */
    public static void addFiles(String zipPath, String folderInZip, String filePath) throws ZipException {
        ZipParameters parameters = new ZipParameters();
        parameters.setRootFolderNameInZip(folderInZip);
        new ZipFile(zipPath).addFile(new File(filePath), parameters);
    }

    /**
     * Adds what the folder at folderPath holds, sub-folders included, under folderInZip.
     */
    public static void addFolder(String zipPath, String folderInZip, String folderPath) throws ZipException {
        ZipParameters parameters = new ZipParameters();
        parameters.setRootFolderNameInZip(folderInZip);
        parameters.setIncludeRootFolder(false);
        new ZipFile(zipPath).addFolder(new File(folderPath), parameters);
    }

    /**
     * The full names of the file entries directly in folderInZip.
     */
    public static List<String> listFiles(String zipPath, String folderInZip) throws ZipException {
        String prefix = asFolder(folderInZip);
        List<String> files = new ArrayList<String>();
        for (FileHeader header : new ZipFile(zipPath).getFileHeaders()) {
            String name = header.getFileName();
            if (!header.isDirectory() && name.startsWith(prefix) && name.indexOf('/', prefix.length()) == -1) {
                files.add(name);
            }
        }
        return files;
    }

    /**
     * The full names, ending in "/", of the folders directly in folderInZip, whether the zip holds
     * an entry for the folder itself or only entries inside it.
     */
    public static List<String> listFolders(String zipPath, String folderInZip) throws ZipException {
        String prefix = asFolder(folderInZip);
        List<String> folders = new ArrayList<String>();
        for (FileHeader header : new ZipFile(zipPath).getFileHeaders()) {
            String name = header.getFileName();
            int end = name.indexOf('/', prefix.length());
            if (name.startsWith(prefix) && end > prefix.length()) {
                String folder = name.substring(0, end + 1);
                if (!folders.contains(folder)) {
                    folders.add(folder);
                }
            }
        }
        return folders;
    }

    /**
     * Extracts one entry to destPath/<entry name>.
     */
    public static void extractFiles(String zipPath, String destPath, String entryName) throws ZipException {
        new ZipFile(zipPath).extractFile(entryName, destPath);
    }

    /**
     * Extracts every entry under folderEntry to destPath/<entry name>, skipping entries that would
     * land outside that folder (such as "FM Radio/sub/../../x").
     */
    public static void extractFolder(String zipPath, String destPath, String folderEntry) throws ZipException {
        String prefix = asFolder(folderEntry);
        ZipFile zipFile = new ZipFile(zipPath);
        try {
            String folder = new File(destPath, prefix).getCanonicalPath() + File.separator;
            for (FileHeader header : zipFile.getFileHeaders()) {
                String target = new File(destPath, header.getFileName()).getCanonicalPath() + File.separator;
                if (header.getFileName().startsWith(prefix) && target.startsWith(folder)) {
                    zipFile.extractFile(header, destPath);
                }
            }
        } catch (IOException e) {
            throw new ZipException(e);
        }
    }

    private static String asFolder(String folderInZip) {
        return folderInZip.endsWith("/") ? folderInZip : folderInZip + "/";
    }
}
