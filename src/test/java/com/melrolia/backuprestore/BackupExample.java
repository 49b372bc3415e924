/*
 * Runs a backup and restore session the way the backup tool would and prints each result bundle
 * and progress value instead of asserting them. It backs the three recordings up to a folder and
 * to a zip. It restores from the zip keeping existing files, then from the folder replacing them.
 * Finally it restores from the zip again while cancelling on the first progress report. The
 * recordings folder is listed after each restore.
 */
package com.melrolia.backuprestore;

import android.content.Intent;
import android.os.Bundle;

import com.melrolia.backuptool.BackupRestoreService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * The backup tool's part: it creates FMRadioBackupRestoreService, binds it to follow progress, and
 * calls backup, restore and cancel with the bundles the service reads. External storage is
 * target/sdcard, holding three recordings as the recorder leaves them.
 * Run with: mvn -B test -Dtest=BackupExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class BackupExample {

    @Test
    public void backupAndRestore() throws Exception {
        File storage = new File("target/sdcard").getAbsoluteFile();
        // Cleared first, so backups and renamed copies from an earlier run do not appear in the
        // listings.
        FileUtils.deleteDirectory(storage);
        // Set before the service is set up, so its paths point into target/sdcard.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        for (String name : new String[] {"98.1MHz.3gpp", "101.5MHz.3gpp", "104.3MHz.3gpp"}) {
            FileUtils.writeStringToFile(new File(storage, "FM Radio/" + name), name, StandardCharsets.UTF_8);
        }

        FMRadioBackupRestoreService service = Robolectric.setupService(FMRadioBackupRestoreService.class);
        // The binder returned by onBind is how the tool reaches setProgressListener; this listener
        // only prints each percent.
        BackupRestoreService.LocalBinder binder = (BackupRestoreService.LocalBinder) service.onBind(new Intent());
        binder.setProgressListener(percent -> System.out.println("  progress " + percent + "%"));

        Bundle folder = new Bundle();
        folder.putString("backupPath", storage + "/backup");
        show("backup to " + storage + "/backup/FM Radio", service.backup(folder));
        Bundle zip = new Bundle();
        zip.putString("backupZip", storage + "/backup.zip");
        show("backup to " + storage + "/backup.zip", service.backup(zip));

        // With replace false, existing recordings are kept; the service test expects a clashing
        // file to stay and the restored copy to be saved under a name prefixed with digits.
        zip.putBoolean("replace", false);
        show("restore from the zip, replace=false", service.restore(zip));
        list(storage);
        folder.putBoolean("replace", true);
        show("restore from the folder, replace=true", service.restore(folder));
        list(storage);

        // The new listener makes the next progress report cancel the running restore. The service
        // test expects two of three files to finish in that case, which the printed counts and
        // listing show.
        binder.setProgressListener(percent -> {
            System.out.println("  progress " + percent + "%: cancel");
            service.cancel(new Bundle());
        });
        zip.putBoolean("replace", true);
        show("restore from the zip, replace=true, canceled", service.restore(zip));
        list(storage);
    }

    private static void show(String what, Bundle result) {
        StringBuilder text = new StringBuilder(what + ":");
        // Keys are sorted through a TreeSet so the printed order is the same on every run; every
        // value is read as an int.
        for (String key : new TreeSet<String>(result.keySet())) {
            text.append(' ').append(key).append('=').append(result.getInt(key));
        }
        System.out.println(text);
    }

    private static void list(File storage) {
        // Sorted because File.list gives no fixed order.
        String[] names = new File(storage, "FM Radio").list();
        Arrays.sort(names);
        System.out.println("  recordings: " + Arrays.toString(names));
    }
}
