/*
 * Checks the logger and the app filesystem under Robolectric. Log lines go to numbered files under
 * "logs/" in external storage, and the next file takes over once one passes a size. The logs can
 * be zipped and served through the app's content provider. Unzipping extracts into a folder, skips
 * entries that would land outside it or under __MACOSX, and removes the archive afterward.
 */
package com.zenbevel.psdk.infrastructure;

import static com.zenbevel.TestApp.*;
import static org.junit.Assert.*;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * Numbering starts at 1 for the first log file.
     */
    private static File logFile(int number) {
        return new File(AppFilesystem.getInstance().getAbsolutePathInExternalStorage("logs/platform_log_" + number + ".txt"));
    }

    @Test
    public void logLinesReachTheLogFileAndZipIntoAProviderUri() throws Exception {
        launch();
        Logger.write("A line for the log file.");
        // The file is read right after the write, so the line must already be on disk when write
        // returns.
        assertTrue(Files.readString(logFile(1).toPath()).contains("A line for the log file."));

        Uri zip = Logger.getLogsAsZipAttachment();
        assertEquals("com.zenbevel.EndlessAlphabet.provider", zip.getAuthority());
        try (ZipInputStream in = new ZipInputStream(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(zip))) {
            // Entries are named by their path relative to external storage, not by file name
            // alone.
            assertEquals("logs/platform_log_1.txt", in.getNextEntry().getName());
        }
    }

    @Test
    public void theLogRollsOverToTheNextFile() throws Exception {
        launch();
        // 200 lines of 11,000 characters make about 2.2 million characters, over twice the 1 MiB
        // checked below.
        String longLine = "x".repeat(11000);
        for (int i = 0; i < 200; i++)
            Logger.write(longLine);
        Logger.write("A line for the next file.");
        // File 1 ends up past 1 MiB, so the line that crosses the limit still goes into the
        // current file and only a later line opens file 2.
        assertTrue(logFile(1).length() > 1024 * 1024);
        assertTrue(Files.readString(logFile(2).toPath()).contains("A line for the next file."));
    }

    @Test
    public void unzipSkipsEntriesOutsideTheFolder() throws Exception {
        launch();
        File folder = new File(AppFilesystem.getInstance().getRootFolderForDownloadedFiles(), "unzipped");
        File zip = new File(folder.getParentFile(), "bundle.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each entry's content is its own name, so the read below tells which entry was
            // written where.
            for (String name : new String[] {"../outside.txt", "__MACOSX/a.txt", "inside/a.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        assertTrue(AppFilesystem.getInstance().unzip(zip.getPath(), folder.getPath()));
        assertEquals("inside/a.txt", Files.readString(new File(folder, "inside/a.txt").toPath()));
        // The "../" entry would resolve next to the target folder and must not be written there.
        assertFalse(new File(folder.getParentFile(), "outside.txt").exists());
        assertFalse(new File(folder, "__MACOSX").exists());
        // The archive is deleted after a successful unzip, so unzipping it again fails.
        assertFalse(zip.exists());
        assertFalse(AppFilesystem.getInstance().unzip(zip.getPath(), folder.getPath()));
    }
}
