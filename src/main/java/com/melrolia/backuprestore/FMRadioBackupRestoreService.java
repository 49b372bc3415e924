/*
 * Backs up the "FM Radio" folder on external storage to another folder or into a zip archive, and
 * restores it from either one, reporting counts in a Bundle. backup and restore choose the folder
 * or zip path by which bundle key is set. restore first snapshots the current folder, then either
 * deletes everything in it or keeps it and gives clashing incoming files a timestamped name. The
 * copy methods share the replace flag, the snapshot and the rename names that checkfile sets. Each
 * copy method installs its own cancel callback, so cancel stops only the run started last.
 */
package com.melrolia.backuprestore;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.melrolia.backuptool.BackupRestoreService;
import com.melrolia.backuptool.CancelCallback;
import com.melrolia.backuptool.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.FileUtils;

public class FMRadioBackupRestoreService extends BackupRestoreService{
    public static final String TAG = "FMRadioBackupRestoreService";
    /**
     * Key for the total that restore reports; backup results use the literal "backupCount"
     * instead.
     */
    public static final String RESTORE_COUNT = "restoreCount";
    /**
     * The folder that is backed up, and the folder that restore writes into.
     */
    private static final String FMRecodeingPath = Environment.getExternalStorageDirectory().toString() + "/FM Radio";
    private static final String ExternalStorageDirectory = Environment.getExternalStorageDirectory().toString();
    /**
     * Staging folder where a clashing file is put before it is renamed into the FM folder.
     */
    private static final String Temp = Environment.getExternalStorageDirectory().toString() + "/Temp";
    /**
     * Set only by restore from its bundle. When false, existing items stay and incoming files
     * whose names clash get a timestamp prefix.
     */
    boolean replace = true; //replace/skip
    /**
     * Set by checkfile on a clash and read straight after by the caller to rename the staged copy.
     */
    String newFileName = "";
    String oldFileName = "";
    /**
     * Snapshot of full paths made by createTempFileList. Until restore runs it is null, so
     * checkfile returns true for every path.
     */
    ArrayList<String> fileList;
    /**
     * Replaced by restore and by each copy method, so cancel reaches only the callback installed
     * last.
     */
    public CancelCallback mCancelCallback;

    /**
     * Snapshot of the folder's entries taken before restore deletes or copies anything. A
     * non-directory, or a folder that can't be listed, gives an empty list.
     */
    private ArrayList<String> createTempFileList() {
        fileList = new ArrayList<String>();

        File temp =new File(FMRecodeingPath);
        File[] childFiles = temp.listFiles();
        if(childFiles != null){
            for(int i = 0; i < childFiles.length; i++){
                fileList.add(childFiles[i].getPath());
            }
        }
        return fileList;
    }

    /**
     * Returns false when the part of the path after "FM Radio/" occurs anywhere inside a snapshot
     * path. In that case it sets oldFileName to that part and newFileName to "<millis>_" plus that
     * part. Example: ".../FM Radio/a.mp3" against a snapshot holding ".../FM Radio/a.mp3" gives
     * oldFileName "a.mp3" and newFileName "<millis>_a.mp3".
     */
    public Boolean checkfile(String filePath) {
        if(fileList != null && fileList.size() > 0) {
            int i = filePath.lastIndexOf("FM Radio/");
            String fileName = filePath.substring(i + 9);

            for ( int j = 0; j < fileList.size(); j++) {
                if(fileList.get(j).indexOf(fileName) !=  -1) {
                    long time = System.currentTimeMillis();
                    newFileName = String.valueOf(time) + "_" + fileName;
                    oldFileName = fileName;
                    Log.d("wxd3","-----oldFileName = " + oldFileName);
                    Log.d("wxd3","-----newFileName = " + newFileName);

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Copies each top-level entry of oldPath into newPath: files one by one, directories whole. It
     * returns the entry count and successCount. A missing or non-directory oldPath gives only
     * successCount 0. An unlistable directory or a failed copy throws IOException, and the counts
     * gathered so far are lost.
     */
    public Bundle copyFolderToFolder(String oldPath, String newPath, Boolean isBackup ) throws IOException {
        final AtomicBoolean canceled = new AtomicBoolean(false);
        // The callback closes over this call's flag. A cancel stops the loop before the next
        // entry, and entries already copied stay.
        mCancelCallback = new CancelCallback() {
            @Override
            public void onCancel() {
                canceled.set(true);
            }
        };

        Bundle results = new Bundle();
        int successCount = 0;

        File temp =new File(oldPath);
        File destFile = new File(newPath);
        if(temp.isDirectory()){
            File[] childFiles = temp.listFiles();
            if (childFiles == null) throw new IOException("Cannot list " + oldPath);
            // Put for both directions, so restore results carry backupCount too.
            results.putInt("backupCount", childFiles.length);
            if (childFiles.length > 0) {

                if (isBackup){
                    results.putInt("backupCount",childFiles.length);
                }else{
                    results.putInt(RESTORE_COUNT,childFiles.length);
                }

                for(int i = 0; i < childFiles.length && !canceled.get(); i++){
                    if(childFiles[i].isFile()){
                        // Backups always copy directly, and so do restores in replace mode.
                        if(replace || isBackup) {
                            FileUtils.copyFileToDirectory(childFiles[i],destFile);
                            successCount++;
                        }else {
                            //检测文件名
                            if(!checkfile(childFiles[i].getPath())){
                                // The copy keeps its original name inside Temp, which is why
                                // oldFileName finds it.
                                File tempFile = new File(Temp);
                                FileUtils.copyFileToDirectory(childFiles[i],tempFile);

                                File oldFile = new File(Temp + "/" + oldFileName);
                                File new_file = new File(FMRecodeingPath + "/" + newFileName);
                                Log.d("wxd3","---222--newFileName = " + newFileName);
                                Log.d("wxd3","---333--newFileName = " + FMRecodeingPath + "/" + newFileName);

                                // Moves the staged copy into FMRecodeingPath whatever newPath is;
                                // restore passes that same folder as newPath, so the two agree.
                                oldFile.renameTo(new_file);

                                successCount++;
                            } else {
                                FileUtils.copyFileToDirectory(childFiles[i],destFile);
                                successCount++;
                            }
                        }
                    }else{
                        // Entries that are neither a file nor a directory are skipped and not
                        // counted.
                        if(childFiles[i].isDirectory()){
                            FileUtils.copyDirectoryToDirectory(childFiles[i],destFile);
                            successCount++;
                        }
                    }
                    //update progress
                    if ( i == childFiles.length -1 ) {
                        updateProgress(100);
                    }else if(childFiles.length >= 3 && i == childFiles.length / 3) {
                        updateProgress(30);
                    }else if(childFiles.length>= 2 && i == childFiles.length / 2) {
                        updateProgress(50);
                    }else if(childFiles.length >=4 && i == (childFiles.length / 4) * 3) {
                        updateProgress(80);
                    }
                }
            }
        }
        results.putInt("successCount", successCount);
        return results;
    }

    /**
     * Adds each top-level entry of fmPath to the archive: files under "FM Radio", directories
     * under their path from "FM Radio" on. A ZipException on one entry is printed, that entry is
     * not counted, and the loop goes on. An unlistable fmPath gives only successCount 0.
     */
    public Bundle copyFolderToZip(String fmPath, String zipPath) {
        final AtomicBoolean canceled = new AtomicBoolean(false);
        mCancelCallback = new CancelCallback() {
            @Override
            public void onCancel() {
                canceled.set(true);
            }
        };

        Bundle results = new Bundle();
        int successCount = 0;

        File temp =new File(fmPath);

        File[] childFiles = temp.listFiles();
        if(childFiles != null){
            results.putInt("backupCount", childFiles.length);

            if (childFiles.length > 0){
                for(int i = 0; i < childFiles.length && !canceled.get(); i++){

                    if(childFiles[i].isFile()){

                        try {
                            ZipUtils.addFiles(zipPath,"FM Radio", childFiles[i].getPath());
                            successCount++;
                        } catch (ZipException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A directory is added only when length() reports above zero for it.
                        if(childFiles[i].isDirectory() && childFiles[i].length()>0) {
                            String sTemp = childFiles[i].toString();
                            // sFold runs from the last "FM Radio" in the path, so ".../FM
                            // Radio/Sub" gives "FM Radio/Sub".
                            int startIndex = sTemp.lastIndexOf("FM Radio");
                            String sFold = sTemp.substring(startIndex);
                            try {
                                ZipUtils.addFolder(zipPath, sFold, childFiles[i].getPath());
                                successCount++;
                            } catch (ZipException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    //update progress
                    if ( i == childFiles.length -1 ) {
                        updateProgress(100);
                    }else if(childFiles.length >= 3 && i == childFiles.length / 3) {
                        updateProgress(30);
                    }else if(childFiles.length>= 2 && i == childFiles.length / 2) {
                        updateProgress(50);
                    }else if(childFiles.length >=4 && i == (childFiles.length / 4) * 3) {
                        updateProgress(80);
                    }
                }
            }
        }

        results.putInt("successCount", successCount);
        return results;
    }

    /**
     * Extracts every folder and then every file listed under the archive's "FM Radio" into fmPath.
     * Entries that would resolve outside fmPath are skipped. A ZipException from listing or
     * extracting propagates to the caller.
     */
    public Bundle copyZIPToFolder(String zipPath, String fmPath) throws ZipException {
        final AtomicBoolean canceled = new AtomicBoolean(false);
        mCancelCallback = new CancelCallback() {
            @Override
            public void onCancel() {
                canceled.set(true);
            }
        };
        Bundle results = new Bundle();
        int successCount = 0;

        // This local list hides the field, but checkfile still compares against the restore
        // snapshot held in the field.
        List<String> fileList = ZipUtils.listFiles(zipPath,"FM Radio");
        List<String> foldersList = ZipUtils.listFolders(zipPath,"FM Radio");
        // Folders count toward the total, but only the file loop drives progress, so an archive
        // holding only folders sends no progress.
        results.putInt(RESTORE_COUNT, fileList.size() + foldersList.size());

        if (foldersList.size() > 0){
            for(int i = 0; i< foldersList.size() && !canceled.get(); i++) {
                // A skipped entry is not counted, so successCount can end below restoreCount.
                if (!isWithin(fmPath, foldersList.get(i))) {
                    Log.w(TAG, "Skipping folder outside of " + fmPath + ": " + foldersList.get(i));
                    continue;
                }
                ZipUtils.extractFolder(zipPath,fmPath,foldersList.get(i));
                successCount++;
            }
        }

        if (fileList.size() > 0){
            for(int i = 0; i < fileList.size() && !canceled.get(); i++){
                if (!isWithin(fmPath, fileList.get(i))) {
                    Log.w(TAG, "Skipping file outside of " + fmPath + ": " + fileList.get(i));
                } else if(replace) {
                    ZipUtils.extractFiles(zipPath, fmPath, fileList.get(i));
                    successCount++;
                }else {
                    //解压文件
                    if (!checkfile(fileList.get(i))){
                        // The rename below looks under Temp + "/FM Radio/". That matches fmPath +
                        // "/Temp" because restore passes the storage root as fmPath.
                        ZipUtils.extractFiles(zipPath,fmPath + "/Temp", fileList.get(i));

                        File oldFile = new File(Temp + "/FM Radio/" + oldFileName);
                        File new_file = new File(FMRecodeingPath + "/" + newFileName);

                        oldFile.renameTo(new_file);

                        successCount++;
                    }else {
                        ZipUtils.extractFiles(zipPath, fmPath, fileList.get(i));
                        successCount++;
                    }
                }
                //update progress
                if ( i == fileList.size() -1 ) {
                    updateProgress(100);
                }else if(fileList.size() >= 3 && i == fileList.size() / 3) {
                    updateProgress(30);
                }else if(fileList.size()>= 2 && i == fileList.size() / 2) {
                    updateProgress(50);
                }else if(fileList.size() >=4 && i == (fileList.size() / 4) * 3) {
                    updateProgress(80);
                }
            }
        }

        results.putInt("successCount",successCount);
        return results;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The added separator
     * stops "/a/FM" from accepting "/a/FMX/b". An entry that resolves to the base itself, or a
     * failed canonicalisation, returns false.
     */
    private static boolean isWithin(String basePath, String entryName) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(basePath, entryName).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True only for a path that exists and is a directory.
     */
    private boolean checkBackUPFold(String Path){
        File temp = new File(Path);
        return temp.isDirectory();
    }

    @Override
    public Bundle backup(Bundle bundle) {
        Bundle results = new Bundle();
        String backupPath = bundle.getString("backupPath",null);
        String backupZip = bundle.getString("backupZip",null);

        if (backupPath != null) {
            try {
                //copy the folder "FMRecodeingPath" to the folder "backupPath/FM Radio"
                results = copyFolderToFolder(FMRecodeingPath, backupPath + "/FM Radio", true);
            } catch (IOException e) {
                e.printStackTrace();
                // The copy's counts are lost with it: report one item asked for and none done.
                results.putInt("backupCount",1);
                results.putInt("successCount",0);
            }
        } else if (backupZip != null) {
            // zip the folder "FMRecodeingPath" into the "FM Radio" folder of backupZip
            results = copyFolderToZip(FMRecodeingPath, backupZip);
        } else {
            results.putInt("backupCount",0);
            results.putInt("successCount",0);
        }
        return results;
    }

    @Override
    public Bundle restore(Bundle bundle) {
        final AtomicBoolean canceled = new AtomicBoolean(false);
        mCancelCallback = new CancelCallback() {
            @Override
            public void onCancel() {
                canceled.set(true);
            }
        };

        createTempFileList();
        Bundle results = new Bundle();

        // Bundle.getBoolean gives false for a missing key, so a bundle without "replace" keeps
        // existing items.
        replace = bundle.getBoolean("replace");
        String backupPath = bundle.getString("backupPath",null);
        String backupZip = bundle.getString("backupZip",null);

        // Every snapshot entry is removed before copying. A directory that fails to delete is
        // printed, and the loop moves on to the rest.
        if (replace &&(fileList.size() >0)) {
            //delete the old file
            for(int i = 0; i < fileList.size(); i++){
                File destFile = new File(fileList.get(i));
                try {
                    if(destFile.isFile()){
                        destFile.delete();
                    }else if(destFile.isDirectory()){
                        FileUtils.deleteDirectory(destFile);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // backupPath wins over backupZip, as in backup.
        if (backupPath != null) {
            try {
                // As in backup, a "/" is inserted here, so backupPath needs no trailing
                // separator.
                results = copyFolderToFolder(backupPath + "/FM Radio",  FMRecodeingPath,false);
            } catch (IOException e) {
                e.printStackTrace();
                // As in backup: one item asked for and none done.
                results.putInt(RESTORE_COUNT,1);
                results.putInt("successCount",0);
            }
        } else if (backupZip != null) {
            try {
                // Entry names are resolved against the storage root, and the containment check
                // uses the same root.
                results = copyZIPToFolder(backupZip, ExternalStorageDirectory);
            } catch (ZipException e) {
                e.printStackTrace();
                results.putInt(RESTORE_COUNT,1);
                results.putInt("successCount",0);
            }
        } else {
            results.putInt(RESTORE_COUNT,0);
            results.putInt("successCount",0);
        }
        return results;
    }

    @Override
    public Bundle isBackedUp(Bundle bundle) {
        return new Bundle();
    }

    @Override
    public Bundle cancel(Bundle bundle) {
        Log.d(TAG, "-- cancel");
        Bundle results = new Bundle();
        if (mCancelCallback != null)
            mCancelCallback.onCancel();

        return results;
    }
}
