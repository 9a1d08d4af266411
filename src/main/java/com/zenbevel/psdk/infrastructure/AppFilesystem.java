/*
 * Handles file work in the app's external files folder for downloads: probing, sizing, appending
 * lines, deleting, renaming, zipping and unzipping. initialize stores that folder, and most
 * methods turn a caller's relative path into an absolute one by appending it to the folder with
 * absolute, so initialize must run first. Line writes can reuse an open stream from
 * persistentFileHandles, and closeFileInExternalStorage closes and forgets such a stream. unzip,
 * deleteRecursively and getAvailableSpaceInMB use given paths or query storage directly rather
 * than going through the stored folder. Failures are mostly logged and reported as null, false or
 * 0 return values rather than thrown.
 */
package com.zenbevel.psdk.infrastructure;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class AppFilesystem {

    /**
     * Result of getContentsOfPathInExternalStorage; DOES_NOT_EXIST is also returned when storage
     * cannot be accessed.
     */
    public static enum PathContentsType {
        DOES_NOT_EXIST,
        FILE,
        DIRECTORY
    }

    private static AppFilesystem instance = null;

    public static void initialize(Context context) {
        instance = new AppFilesystem();
        // getExternalFilesDir can return null when external storage is unavailable;
        // canAccessDownloadedFiles checks for that.
        instance.appStorageDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    public static AppFilesystem getInstance() {
        return instance;
    }

    private File appStorageDirectory = null;

    /**
     * Keyed by absolute path. writeLineToFileInExternalStorage leaves a stream found here open,
     * and closeFileInExternalStorage closes and removes it.
     */
    private Map<String, FileOutputStream> persistentFileHandles = new HashMap<String, FileOutputStream>();

    public boolean canAccessDownloadedFiles() {

        // The simulation flag from AppProperties short-circuits every other check, so
        // AppProperties must be initialized before this runs.
        if (AppProperties.getInstance().shouldSimulateStorageFailure())
            return false;

        if (appStorageDirectory == null)
            return false;

        return appStorageDirectory.exists() && appStorageDirectory.canRead() && appStorageDirectory.canWrite();
    }

    public File getRootFolderForDownloadedFiles() {
        return appStorageDirectory;
    }

    /**
     * Plain string concatenation with no normalization: a root of /sd/files/Download and
     * "logs/a.txt" give /sd/files/Download/logs/a.txt. It dereferences the stored folder, so it
     * throws when that folder is null.
     */
    private String absolute(String relativePath) {
        return appStorageDirectory.getAbsolutePath() + File.separator + relativePath;
    }

    public String getAbsolutePathInExternalStorage(String relativePath) {
        return absolute(relativePath);
    }

    public PathContentsType getContentsOfPathInExternalStorage(String relativePath) {

        // Inaccessible storage is reported as DOES_NOT_EXIST rather than as an error, so callers
        // see both cases the same way.
        if (!canAccessDownloadedFiles())
            return PathContentsType.DOES_NOT_EXIST;

        String path = absolute(relativePath);

        File file = new File(path);

        if (!file.exists())
            return PathContentsType.DOES_NOT_EXIST;

        if (file.isDirectory())
            return PathContentsType.DIRECTORY;
        else
            return PathContentsType.FILE;
    }

    public long getFileSizeInExternalStorage(String relativePath) {

        String path = absolute(relativePath);

        File file = new File(path);

        // A missing file reports a size of 0, the same as an existing empty file.
        if (!file.exists())
            return 0l;
        else
            return file.length();
    }

    /**
     * Appends one line, ended by the platform line separator, creating any missing parent folders
     * and the file. A freshly opened stream is in append mode and is closed after the write; a
     * stream taken from persistentFileHandles is left open. When the file can't be opened, the
     * failure is logged and the line is dropped.
     */
    public void writeLineToFileInExternalStorage(String relativePath, String lineToWrite) {

        FileOutputStream outputStream = null;

        String path = absolute(relativePath);

        try {
            File file = new File(path);

            File parentFolder = file.getParentFile();

            if (!parentFolder.exists())
                parentFolder.mkdirs();

            if (persistentFileHandles.containsKey(path)) {
                outputStream = persistentFileHandles.get(path);
            } else {
                if (!file.exists())
                    file.createNewFile();

                outputStream = new FileOutputStream(file, true);
            }

        } catch (IOException ex) {
            Log.e("AppFilesystem", "Could not open a file for writing.", ex);
        }

        if (outputStream == null) {
            Log.e("AppFilesystem", "Could not open a file for writing: " + path);
            return;
        }

        // OutputStreamWriter encodes with the platform default charset.
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(outputStream));

        try {
            w.write(lineToWrite);
            w.newLine();

            // Closing the writer also closes the underlying file stream, so the close is skipped
            // for a handle registered in persistentFileHandles.
            if (!persistentFileHandles.containsKey(path))
                w.close();

        } catch (IOException ex) {
            Log.e("AppFilesystem", "Could not write to a file: " + path, ex);

            if (!persistentFileHandles.containsKey(path))
                try { w.close(); } catch (IOException ex2) { /* ignore */ }
        }
    }

    public void openFilePersistentlyForWritingInExternalStorage(String relativePath) {
    }

    public void closeFileInExternalStorage(String relativePath) {
        String path = absolute(relativePath);

        if (persistentFileHandles.containsKey(path)) {

            FileOutputStream stream = persistentFileHandles.get(path);

            try {
                stream.close();
            } catch (IOException ex) {
                Logger.write("Could not close file: " + path, ex);
            }

            // The entry is removed even when close throws, so a later write opens a new stream.
            persistentFileHandles.remove(path);
        }
    }

    public void deleteFromExternalStorage(String relativePath) {
        String path = absolute(relativePath);

        File fileToDelete = new File(path);

        // File.delete removes only files and empty folders; deleteRecursively handles folders that
        // have contents.
        if (fileToDelete.exists())
            fileToDelete.delete();
    }

    /**
     * Both names are relative to the stored folder, and nothing happens when the source file is
     * missing.
     */
    public void renameFileInExternalStorage(String oldName, String newName) {

        String path = absolute(oldName);

        File file = new File(path);

        if (!file.exists())
            return;

        path = absolute(newName);

        File newFile = new File(path);

        file.renameTo(newFile);
    }

    /**
     * Each relative path becomes a zip entry of the same name, copied 1024 bytes at a time into a
     * new archive at outputPath that replaces any existing file. Returns the archive, or null
     * after an I/O error.
     */
    public File zipUpFilesInExternalStorage(List<String> pathsToZip, String outputPath, String verificationCode) {

        String path = absolute(outputPath);

        File outputFile = new File(path);
        ZipOutputStream output = null;
        FileInputStream inputStream = null;

        try {
            if (outputFile.exists())
                outputFile.delete();

            outputFile.createNewFile();

            output = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));

            byte[] data = new byte[1024];
            int i;

            for (String relativePath : pathsToZip) {
                // The entry is opened before the existence check, so a missing input yields an
                // empty entry, which the next putNextEntry or the final close finishes.
                output.putNextEntry(new ZipEntry(relativePath));

                path = absolute(relativePath);

                File inputFile = new File(path);

                if (!inputFile.exists())
                    continue;

                inputStream = new FileInputStream(inputFile);

                while ((i = inputStream.read(data)) != -1) {
                    output.write(data, 0, i);
                }

                inputStream.close();

                output.closeEntry();
            }

            output.close();

            return outputFile;

        } catch (IOException ex) {
            Logger.write("Could not zip up files.", ex);

            if (null != inputStream) try { inputStream.close(); } catch (IOException ex2) { /* ignore */ }
            if (null != output) try { output.close(); } catch (IOException ex2) { /* ignore */ }
        }

        return null;
    }

    /**
     * Both paths are used as given, not resolved against the stored folder. Returns true only when
     * every entry was read without an exception, and in that case the zip file is then deleted.
     */
    public boolean unzip(String zipFilePath, String extractFolderPath) {

        // The trailing separator lets plain concatenation with entry names produce paths inside
        // the folder.
        if (!extractFolderPath.endsWith(File.separator))
            extractFolderPath += File.separator;

        File zipFile = new File(zipFilePath);

        if (!zipFile.exists())
            return false;

        ZipInputStream zipInputStream = null;
        FileOutputStream outputStream = null;
        ZipEntry ze;

        int entriesPassed = 0;

        int size;
        byte[] buffer = new byte[1024];
        boolean success = false;

        try {

            Logger.write("Starting to extract zip file.");

            // The canonical form resolves .. segments and symbolic links. The appended separator
            // stops a sibling folder such as /data/out2 from passing as a prefix of /data/out.
            String extractFolderCanonicalPath = new File(extractFolderPath).getCanonicalPath() + File.separator;

            zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            while ((ze = zipInputStream.getNextEntry()) != null) {

                // Folder entries are skipped because each file's parent folders are created below;
                // entries whose names start with __MACOSX are skipped as well.
                if (!ze.getName().startsWith("__MACOSX") && !ze.isDirectory()) {

                    // For the folder /data/out/, an entry named ../../x resolves to a canonical
                    // path outside /data/out/ and is dropped by the check that follows.
                    String outputFilePath = extractFolderPath + ze.getName();

                    File outputFile = new File(outputFilePath);

                    // skip entries that would land outside the extraction folder
                    if (!outputFile.getCanonicalPath().startsWith(extractFolderCanonicalPath))
                        continue;

                    File outputFolder = outputFile.getParentFile();

                    outputFolder.mkdirs();

                    outputFile.createNewFile();

                    outputStream = new FileOutputStream(outputFile);

                    // read on a ZipInputStream returns -1 at the end of the current entry, not of
                    // the whole archive.
                    for (; (size = zipInputStream.read(buffer)) != -1; ) {
                        outputStream.write(buffer, 0, size);
                    }
                    outputStream.close();

                    entriesPassed++;

                    // Progress is logged at every hundredth extracted file, e.g. after 100, 200
                    // and 300.
                    if (entriesPassed % 100 == 0)
                        Logger.write("Unzipped " + entriesPassed + " zip entries so far.");
                }
            }

            Logger.write(entriesPassed + " entries were successfully extracted from the zip file " + zipFilePath + ".");

            success = true;

        } catch (Exception ex) {
            Logger.write(ex.getMessage(), ex);

            if (null != outputStream) try { outputStream.close(); } catch (IOException ex2) { /* ignore */ }
            if (null != zipInputStream) try { zipInputStream.close(); } catch (IOException ex2) { /* ignore */ }
        }

        // The zip file is deleted only after a full extraction; after a failure it is left on disk
        // so the call can be retried.
        if (success) {
            try {
                // The success path leaves the input stream open, so it is closed here before the
                // zip file is deleted.
                zipInputStream.close();

                if (zipFile.delete())
                    Logger.write("Successfully deleted zip file at " + zipFilePath);

            } catch (IOException ex) {
                Logger.write("Failed to close zip stream and/or clean up downloaded zip file: " + ex.getMessage(), ex);
            }
        }

        return success;
    }

    /**
     * Depth-first: children are deleted before their folder, because File.delete fails on a folder
     * that still has contents. A null argument does nothing.
     */
    public void deleteRecursively(File folder) {
        if (folder != null && folder.isDirectory()) {
            for (File c : folder.listFiles())
                deleteRecursively(c);
        }

        if (folder != null)
            folder.delete();
    }

    public long getAvailableSpaceInMB() {
        StatFs stat_fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The cast to long comes before the multiplication so the product of two ints cannot
        // overflow. Integer division then rounds down, e.g. 3,000,000 bytes gives 2 MB. The figure
        // is for the volume holding the primary external storage directory.
        long avail_space = (long) stat_fs.getAvailableBlocks() * stat_fs.getBlockSize();
        return avail_space / (1024 * 1024);
    }

}
