package com.melrolia.fmradio;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *Management of the all records 
 *
 */
public class RadioRecordManager {

    private static final String LOGTAG = "RadioRecordManager";

    /**
     * Built once when the manager is created; a later change of the storage directory is not
     * picked up.
     */
    private File myIExternalStorageDir = new File(Environment.getExternalStorageDirectory().getPath() + "/FM Radio/");
    private File mySDCardDir = new File("/storage/sdcard1/FM Radio/");
    
    File[] mIExternalStorageFiles;
    File[] mSDCradFiles;
    File[] mTotalFiles;
    
    ArrayList<HashMap<String, String>> mRecordsInfoArrayList;

    private static final String FILENAME = "filename";
    private static final String FILESIZE = "filesize";
    private static final String FILEDATE = "filedate";

    /**
     * The context argument is not stored.
     */
    public RadioRecordManager(Context mcontext) {
    }

    /**
     * Returns internal-storage recordings first, then SD card ones. Index arguments elsewhere in
     * this class refer to this order. It never returns null: with both folders missing or empty
     * the array has length 0.
     */
    public File[] getFileList() {
        int mIExternalStorageLength = 0;
        int mSDCardLength = 0;
        mIExternalStorageFiles = myIExternalStorageDir.listFiles(new FileFilter() {

            public boolean accept(File pathname) {
                // The extension match ignores case, so "a.3GPP" is listed too.
                return pathname.getName().toLowerCase().endsWith(".3gpp");
            }
        });
        // listFiles returns null when the folder does not exist yet
        if (mIExternalStorageFiles != null) {
            mIExternalStorageLength =mIExternalStorageFiles.length;
        }
        
        if(mySDCardDir.exists()) {
            mSDCradFiles = mySDCardDir.listFiles(new FileFilter() {

                public boolean accept(File pathname) {
                    return pathname.getName().toLowerCase().endsWith(".3gpp");
                }
            });
            
            if (mSDCradFiles != null) {
                mSDCardLength = mSDCradFiles.length;
            }
        }
        
        // Sized from the counts above, so a null listing contributes 0 entries and no gap.
        mTotalFiles = new File[mIExternalStorageLength + mSDCardLength];  
        if (mIExternalStorageFiles != null) {
        System.arraycopy(mIExternalStorageFiles, 0, mTotalFiles, 0, mIExternalStorageLength);
        }
        if(mySDCardDir.exists() && mSDCradFiles != null) {
        System.arraycopy(mSDCradFiles, 0, mTotalFiles, mIExternalStorageLength, mSDCardLength);
        }   
        
        return mTotalFiles;
    }

    /**
     * transform the Array to ArrayList
     * 
     */
    public ArrayList<File> changeAarrayToArrayList(File[] mlist) {
        ArrayList<File> mResultListArrayList = new ArrayList<File>();
        for (int i = 0; i < mlist.length; i++) {
            mResultListArrayList.add(mlist[i]);
        }
        return mResultListArrayList;

    }

    /***
     * load the informations of all record files (including the name, size
     * and date); empty files are deleted
     ***/
    public void loadRecordsInfo() {
        mRecordsInfoArrayList = new ArrayList<HashMap<String, String>>();
        // get all the files
        getFileList();
        if (mTotalFiles == null) {
            return;
        }
        ArrayList<File> files = new ArrayList<File>();
        for (int i = 0; i < mTotalFiles.length; i++) {
            if (mTotalFiles[i].length() > 0) {
                String fileNameString = mTotalFiles[i].getName();  //get file name
                // Integer division rounds down: 1023 bytes shows "0KB", 2048 shows "2KB".
                String fileSizeString = (mTotalFiles[i].length()/1024 ) +"KB";  //get file size
                long lastMofiyTime = mTotalFiles[i].lastModified();
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd hh:mm aaa");
                String fileDateString = formatter
                        .format(new Date(lastMofiyTime));   //get date
                HashMap<String, String> fileInfoHashMap = new HashMap<String, String>();
                fileInfoHashMap.put(FILENAME, fileNameString);  
                fileInfoHashMap.put(FILESIZE, fileSizeString);
                fileInfoHashMap.put(FILEDATE, fileDateString);
                mRecordsInfoArrayList.add(fileInfoHashMap);
                files.add(mTotalFiles[i]);
            }
            else {
                // Zero-length files are deleted and left out of mTotalFiles, so row i is file i.
                deleteRecordFile(i);
            }
        }
        mTotalFiles = files.toArray(new File[files.size()]);

    }
    /**
     * @return: get all records information
     */

    public ArrayList<HashMap<String, String>> getAllRecords() { // get Records
                                                                // information
        return mRecordsInfoArrayList;
    }

    /***
     * get the record file
     * 
     * @param index
     *            : the index of the file which current the user want to get
     ***/
    public File getRecordFile(int index) { // get record file
        DBLog.d(LOGTAG, "+ getRecordFile()");
        // mTotalFiles must have been set by getFileList or loadRecordsInfo before this call. Only
        // indexes at or past the end are rejected.
        if (index >= mTotalFiles.length) { // make sure not beyond the array
                                      // size
            return null;
        }
        File mFile = mTotalFiles[index].getAbsoluteFile(); // return the record
                                                      // file
        DBLog.d(LOGTAG, "- getRecordFile()");
        return mFile;
    }

    /**
     * Rename the record file
     * 
     * @param index
     *            : the index of the record file
     * @param newNameString
     *            : the new name you want to change
     * @return: return the file's new name, or "" when it cannot be renamed
     */
    public String renameRecordFile(int index, String newNameString) { // rename
                                                                 // the record
                                                                 // file name
        if (index >= mTotalFiles.length) { // make sure not over the array
                                      // size
            return "";
        } else {
            File mFile = mTotalFiles[index].getAbsoluteFile();
            // The file keeps its folder and always gets the ".3gpp" extension.
            newNameString = mFile.getParentFile() + "/" + newNameString
                    + ".3gpp";
            File mNewFile = new File(newNameString);
            // mTotalFiles still holds the old name.
            if (!mFile.renameTo(mNewFile)) {
                return "";
            }
            return newNameString;
        }
    }

    /***
     * delete the record file and return whether to delete success or failure
     * 
     * @param index
     *            : the index of the record file
     * @return: whether the record file deleted successfully
     ***/
    public boolean deleteRecordFile(int index) { // delete the record file
        // An index past the end counts as already deleted and reports true.
        if (index >= mTotalFiles.length) { // make sure not over the array
                                      // size
            return true;
        }
        File mFile = mTotalFiles[index].getAbsoluteFile(); // get the record
                                                      // file
        return mFile.delete();
    }

    /***
     * check whether a record file with the new name already exists
     * 
     * @param newNameString
     *            : the new name which current user want to change
     * @return: false:is not the same
     ***/
    public boolean contain(String newNameString) { 
        // Compared with exact case, unlike the case-insensitive listing filter.
        String newNameTmp = newNameString + ".3gpp";
        for (int i = 0; i < mTotalFiles.length; i++) {
            if (newNameTmp.equals(mTotalFiles[i].getName())) {
                return true;
            }
        }
        return false;
    }

 /**
  * Tries three sources in order: the extension class loaded through the system class loader, then
  * a getDefaultPath method declared on the StorageManager instance, then primary external storage.
  * Never returns null.
  */
 public static String getDefaultPath(Context context) {
        
        
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        
        String path = null;
        try {
            Class<?> storageManagerExClz = classLoader
                    .loadClass("com.mediatek.storage.StorageManagerEx");
            Object storageManagerExObject = storageManagerExClz.newInstance();
            path = (String) invokeMethod(storageManagerExObject, "getDefaultPath");
        } catch (ClassNotFoundException e) {
            try {
                // invokeMethod catches its own exceptions and returns null, so a missing method
                // ends up in the null check below rather than in this catch.
                path = (String) invokeMethod(mStorageManager, "getDefaultPath");
            } catch (Exception e1) {
                path = Environment.getExternalStorageDirectory().toString();
            }
        } catch (Exception e) {
            DBLog.e(LOGTAG, "getDefaultPath e:" + e);
            path = Environment.getExternalStorageDirectory().toString();
        }
        
        if (path == null) {
            path = Environment.getExternalStorageDirectory().toString();
        }
        DBLog.i(LOGTAG, "getDefaultPath:" + path);
        return path;
    }
    /**
     * Looks the method up on the runtime class of object, which therefore must not be null.
     */
    public static Object invokeMethod(Object object, String methodName, Class<?>[] parameterTypes, Object[] args) {
        return invokeMethod(object.getClass(), object, methodName, parameterTypes, args);
    }
    
    public static Object invokeMethod(Object object, String methodName) {
        return invokeMethod(object.getClass(), object, methodName);
    }

    /**
     * Returns null when lookup or invocation fails, the same as for a method that returns null.
     */
    public static Object invokeMethod(Class<?> class_name, Object object, String methodName, Class<?>[] parameterTypes,
            Object[] args) {
        Object ret = null;
        try {
            ret = invokeMethodOrThrow(class_name, object, methodName, parameterTypes, args);
        } catch (Exception e) {
            DBLog.e(LOGTAG, "Exception occured when invoke method:" + e);
        }
        return ret;
    }
    
    public static Object invokeMethod(Class<?> class_name, Object object, String methodName) {
        Object ret = null;
        try {
            ret = invokeMethodOrThrow(class_name, object, methodName);
        } catch (Exception e) {
            DBLog.e(LOGTAG, "Exception occured when invoke method:" + e);
        }
        return ret;
    }


    public static Object invokeMethodOrThrow(Object object, String methodName, Class<?>[] parameterTypes, Object[] args)
            throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        return invokeMethodOrThrow(object.getClass(), object, methodName, parameterTypes, args);
    }
    public static Object invokeMethodOrThrow(Class<?> class_name, Object object, String methodName, Class<?>[] parameterTypes, Object[] args)
            throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        Object ret = null;
        // getDeclaredMethod sees only methods declared on class_name itself, not inherited ones.
        // When a method is missing it throws NoSuchMethodException rather than returning null.
        Method method = class_name.getDeclaredMethod(methodName, parameterTypes);
        if (method != null) {
            // Allows calling private or otherwise hidden methods.
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }
            ret = method.invoke(object, args);
        }
        return ret;
    }

    public static Object invokeMethodOrThrow(Class<?> class_name, Object object, String methodName)
            throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        Object ret = null;
        Method method = class_name.getDeclaredMethod(methodName);
        if (method != null) {
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }
            ret = method.invoke(object);
        }
        return ret;
    }
    
    /**
     * Linear scan over every installed package; true on the first exact name match.
     */
    public static boolean hasPackage(Context context, String pkg) {
        boolean exists = false;
        List<PackageInfo> list = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < list.size(); i ++) {
            PackageInfo pi = list.get(i);
            if (pi.packageName.equals(pkg)) {
                exists = true;
                break;
            }
        }
        return exists;
    }
    
    /**
     * Looks only at methods declared on class_name itself. Only NoSuchMethodException is caught,
     * so a SecurityException still propagates.
     */
    public static boolean hasMethod(Class<?> class_name, String methodName, Class<?>... parameterTypes) {
        boolean exists = false;
        try {
            class_name.getDeclaredMethod(methodName, parameterTypes);
            exists = true;
        } catch (NoSuchMethodException e) {
            exists = false;
        }
        return exists;
    }
}
