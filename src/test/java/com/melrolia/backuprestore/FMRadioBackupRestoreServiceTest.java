/*
 * Drives FMRadioBackupRestoreService through its bound interface with the bundles the backup tool
 * sends: "backupPath" for a folder, "backupZip" for a zip file, and "replace" for restores. Each
 * test checks the counts in the returned bundle, the files left on storage and the progress
 * values. Every test starts from an emptied storage folder, writes its recordings or builds its
 * zip with the helpers at the end, then calls backup, restore or cancel. Cases cover copying,
 * sub-folders in zips, replacing versus renaming on clashes, zip entries pointing outside the
 * recordings folder, unusable zips and cancelling between files.
 */
package com.melrolia.backuprestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.melrolia.backuptool.BackupRestoreService;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Backup and restore of the recordings as the backup tool asks for them: the tool's bundles in,
 * result bundles and progress out. External storage is one folder under target/ for every test,
 * since the service reads its paths once.
 */
@RunWith(RobolectricTestRunner.class)
public class FMRadioBackupRestoreServiceTest {
    /**
     * Every path below sits inside this folder, which setUp empties and installs as external
     * storage.
     */
    private final File storage = new File("target/storage").getAbsoluteFile();
    /**
     * The recordings folder that the service backs up from and restores into.
     */
    private final File recordings = new File(storage, "FM Radio");
    /**
     * Where a backup to storage/backup lands, since the service adds an "FM Radio" folder under
     * the given path.
     */
    private final File backup = new File(storage, "backup/FM Radio");
    private final File zip = new File(storage, "backup.zip");
    /**
     * Every percent the service reports, in order, as collected by the listener set in setUp.
     */
    private final List<Integer> progress = new ArrayList<Integer>();
    private FMRadioBackupRestoreService service;
    private BackupRestoreService.LocalBinder binder;

    @Before
    public void setUp() throws Exception {
        // Emptied before each test, while the root keeps the same path, for the reason given in
        // the class comment.
        FileUtils.deleteDirectory(storage);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        service = Robolectric.setupService(FMRadioBackupRestoreService.class);
        binder = (BackupRestoreService.LocalBinder) service.onBind(new Intent());
        // The cancel test replaces this listener with its own.
        binder.setProgressListener(progress::add);
    }

    @Test
    public void backupToFolderCopiesRecordingsAndReportsProgressThenRestoresFromThere() throws Exception {
        write(recordings, "a.3gpp", "a", "b.3gpp", "b", "c.3gpp", "c");

        Bundle result = service.backup(backupPath(storage + "/backup"));

        // backupCount is the number of files found and successCount the number copied.
        assertEquals(3, result.getInt("backupCount"));
        assertEquals(3, result.getInt("successCount"));
        assertArrayEquals(new String[] {"a.3gpp", "b.3gpp", "c.3gpp"}, names(backup));
        // Exactly two reports for three files, 30 and then 100.
        assertEquals(Arrays.asList(30, 100), progress);

        // Deleting the recordings first shows that the restore alone brings all three files back.
        FileUtils.deleteDirectory(recordings);
        assertEquals(3, service.restore(backupPath(storage + "/backup")).getInt("successCount"));
        assertArrayEquals(new String[] {"a.3gpp", "b.3gpp", "c.3gpp"}, names(recordings));
    }

    @Test
    public void backupToZipKeepsSubFolders() throws Exception {
        write(recordings, "a.3gpp", "a");
        // A file one folder down, to check that the zip keeps the relative path "old/b.3gpp".
        write(new File(recordings, "old"), "b.3gpp", "b");
        Bundle result = service.backup(backupZip());

        assertEquals(2, result.getInt("backupCount"));
        assertEquals(2, result.getInt("successCount"));
        // Entry names start at the "FM Radio" folder, so the zip holds "FM Radio/a.3gpp" and "FM
        // Radio/old/b.3gpp".
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertEquals("a", new String(zipFile.getInputStream(zipFile.getEntry("FM Radio/a.3gpp")).readAllBytes()));
            assertEquals("b", new String(zipFile.getInputStream(zipFile.getEntry("FM Radio/old/b.3gpp")).readAllBytes()));
        }
    }

    @Test
    public void restoreFromFolderWithReplaceClearsRecordingsFirst() throws Exception {
        write(recordings, "mine.3gpp", "mine");
        write(backup, "a.3gpp", "a");
        Bundle request = backupPath(storage + "/backup");
        // With replace true, the existing "mine.3gpp" must be gone afterwards, leaving only the
        // restored file.
        request.putBoolean("replace", true);

        Bundle result = service.restore(request);

        assertEquals(1, result.getInt("restoreCount"));
        assertEquals(1, result.getInt("successCount"));
        assertArrayEquals(new String[] {"a.3gpp"}, names(recordings));
    }

    @Test
    public void restoreFromFolderWithoutReplaceKeepsRecordingsAndRenamesClash() throws Exception {
        write(recordings, "a.3gpp", "mine");
        // "a.3gpp" clashes and "b.3gpp" does not, so both cases of a restore without replace are
        // covered.
        write(backup, "a.3gpp", "backed up", "b.3gpp", "b");

        Bundle result = service.restore(backupPath(storage + "/backup"));

        assertEquals(2, result.getInt("successCount"));
        assertKeptAndRenamed("backed up");
        assertEquals("b", read(new File(recordings, "b.3gpp")));
    }

    @Test
    public void restoreFromZipWithoutReplaceKeepsRecordingsAndRenamesClash() throws Exception {
        write(recordings, "a.3gpp", "mine");
        // One top-level entry clashes, and the other lies in a sub-folder that the restore must
        // create.
        zip("FM Radio/a.3gpp", "zipped", "FM Radio/old/b.3gpp", "b");

        Bundle result = service.restore(backupZip());

        // restoreCount counts both zip entries.
        assertEquals(2, result.getInt("restoreCount"));
        assertEquals(2, result.getInt("successCount"));
        assertKeptAndRenamed("zipped");
        assertEquals("b", read(new File(recordings, "old/b.3gpp")));
    }

    @Test
    public void restoreFromZipWithReplaceSkipsEntryOutsideTarget() throws Exception {
        write(recordings, "mine.3gpp", "mine");
        // Two entries climb out of the recordings folder with ".." segments, one of them through a
        // sub-folder. Both must be skipped, while "a.3gpp" is restored.
        zip("FM Radio/a.3gpp", "a", "FM Radio/../../evil.3gpp", "evil",
                "FM Radio/old/../../evil.3gpp", "evil");
        Bundle request = backupZip();
        request.putBoolean("replace", true);

        Bundle result = service.restore(request);

        // a.3gpp and the folder "old", whose only entry is skipped; "FM Radio/../" is not counted.
        assertEquals(2, result.getInt("successCount"));
        assertArrayEquals(new String[] {"a.3gpp"}, names(recordings));
        // Neither the folder above storage nor storage itself may receive the file.
        assertFalse(new File(storage.getParentFile(), "evil.3gpp").exists());
        assertFalse(new File(storage, "evil.3gpp").exists());
    }

    @Test
    public void zipThatCannotBeWrittenOrReadIsReportedAsNotAllDone() throws Exception {
        write(recordings, "a.3gpp", "a");
        write(new File(recordings, "old"), "b.3gpp", "b");
        // A directory at the zip's path makes writing the zip fail, so no file counts as backed up
        // even though two were found.
        zip.mkdirs();

        Bundle backedUp = service.backup(backupZip());

        assertEquals(2, backedUp.getInt("backupCount"));
        assertEquals(0, backedUp.getInt("successCount"));

        zip.delete();
        // Plain text under the zip's name makes reading it fail. The test requires only fewer
        // successes than entries counted, not exact numbers.
        FileUtils.writeStringToFile(zip, "not a zip", StandardCharsets.UTF_8);
        Bundle request = backupZip();
        request.putBoolean("replace", true);
        Bundle restored = service.restore(request);

        assertTrue(restored.getInt("restoreCount") > restored.getInt("successCount"));
    }

    @Test
    public void cancelStopsBackupAndRestoreBetweenFiles() throws Exception {
        // The tool cancels on the first progress it gets, after the second of three files.
        binder.setProgressListener(percent -> service.cancel(new Bundle()));
        write(recordings, "a.3gpp", "a", "b.3gpp", "b", "c.3gpp", "c");
        zip("FM Radio/x.3gpp", "x", "FM Radio/y.3gpp", "y", "FM Radio/z.3gpp", "z");

        // The trailing slash must still lead to the same "backup/FM Radio" folder that
        // names(backup) lists.
        Bundle backedUp = service.backup(backupPath(storage + "/backup/"));
        Bundle zipRequest = backupZip();
        zipRequest.putBoolean("replace", true);
        // The same listener cancels this restore. Because replace is true, the recordings backed
        // up above are cleared first, so only restored files remain on disk.
        Bundle restored = service.restore(zipRequest);

        // In both directions, two files finish before the cancel takes effect.
        assertEquals(2, backedUp.getInt("successCount"));
        assertEquals(2, names(backup).length);
        assertEquals(2, restored.getInt("successCount"));
        assertEquals(2, names(recordings).length);
    }

    /**
     * Request for a folder backup or restore; the service adds "FM Radio" under this path.
     */
    private static Bundle backupPath(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("backupPath", path);
        return bundle;
    }

    /**
     * Request for the zip at storage/backup.zip.
     */
    private Bundle backupZip() {
        Bundle bundle = new Bundle();
        bundle.putString("backupZip", zip.getPath());
        return bundle;
    }

    /** The clashing name stays as it was; the restored copy sits beside it as <millis>_a.3gpp. */
    private void assertKeptAndRenamed(String restored) throws Exception {
        assertEquals("mine", read(new File(recordings, "a.3gpp")));
        // Only the digit prefix is checked, so the exact time does not matter, and exactly one
        // renamed copy must exist.
        File[] renamed = recordings.listFiles((dir, name) -> name.matches("\\d+_a\\.3gpp"));
        assertEquals(1, renamed.length);
        assertEquals(restored, read(renamed[0]));
    }

    private static void write(File folder, String... nameAndText) throws Exception {
        // Arguments come in pairs, name then text. Names may include sub-folders, which
        // writeStringToFile creates.
        for (int i = 0; i < nameAndText.length; i += 2) {
            FileUtils.writeStringToFile(new File(folder, nameAndText[i]), nameAndText[i + 1], StandardCharsets.UTF_8);
        }
    }

    private void zip(String... nameAndText) throws Exception {
        // The zip's folder may not exist yet in a freshly emptied storage.
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                // Entry names are written as given, ".." included, so tests can build entries that
                // a normal backup would not produce.
                out.putNextEntry(new ZipEntry(nameAndText[i]));
                out.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    private static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    private static String[] names(File folder) {
        // Sorted because File.list gives no fixed order.
        String[] names = folder.list();
        Arrays.sort(names);
        return names;
    }
}
