/*
 * Static helpers for files under the app's internal files directory: deleting a file or a whole
 * directory tree, renaming, and reading one numbered line, either a setting from Settings.ini or
 * any line of a given file. Delete and rename failures are reported in an AlertDialog built on the
 * passed Context, so those methods need a Context able to show dialogs and must run on the UI
 * thread. Read failures are only logged, and the read methods then return null or a partial count.
 */
package com.prinevo.shtrihksamu.Utils;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Files {
    private static final String TAG = Files.class.getSimpleName();

    /**
     * FILES is the files directory itself and DOCS its "documents" subdirectory, resolved this way
     * by both deleteFile and FileWriterHelper.
     */
    public enum FileLocations {
        FILES,
        DOCS
    }

    /**
     * num is the zero-based line of Settings.ini that holds the setting, so the file's line order
     * must match these numbers.
     */
    public enum Settings {
        NUMBER_TSD(0),
        IP(1),
        SHOW_SCAN_BUTTON(2);

        private final int num;

        Settings(int num) {
            this.num = num;
        }
    }

    public static Boolean deleteFile(FileLocations location, Context appContext, final String filename) {
        String path;
        switch (location) {
            case FILES:
                path = appContext.getFilesDir().toString();
                break;
            case DOCS:
                path = new File(appContext.getFilesDir().toString(), "documents").getPath();
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + location);
        }

        File file = new File(path, filename);
        // A non-empty directory is emptied first, because File.delete removes only empty
        // directories; an empty directory or a plain file goes straight to delete.
        if (file.isDirectory() && file.listFiles() != null && file.listFiles().length != 0) {
            deleteFilesFromDirectory(file, appContext);
        }

        // Any failure, including a file that does not exist, shows a dialog and returns false.
        if (!file.delete()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setTitle("Ошибка").setMessage("Не удалось удалить файл " + file.getPath())
                    .setPositiveButton("Ок", (dialog, id) -> {
                    });
            builder.show();

            return false;
        }
        return true;
    }

    /**
     * Recurses depth-first, so each subdirectory is emptied before it is deleted itself. A failed
     * delete shows one dialog for that file, but the loop goes on and the caller is not told. dir
     * must be a readable directory, since listFiles returns null otherwise.
     */
    public static void deleteFilesFromDirectory(File dir, Context appContext) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory() && file.listFiles() != null && file.listFiles().length != 0) {
                deleteFilesFromDirectory(file, appContext);
            }
            if (!file.delete()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle("Ошибка").setMessage("Не удалось удалить файл " + file.getPath())
                        .setPositiveButton("Ок", (dialog, id) -> {
                        });
                builder.show();
            }
        }
    }

    /**
     * One dialog is built up front and shown with the matching message when old is missing or
     * renameTo returns false; on success nothing is shown.
     */
    public static void renameFile(File old, File n, Context appContext) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle("Ошибка")
                .setPositiveButton("Ок", (dialog, id) -> {
                });
        if (old.exists()) {
            if (!old.renameTo(n)) {
                Log.e(TAG, "Не удалось переименовать файл");
                builder.setMessage("Не удалось переименовать файл");
                builder.show();
            }
        } else {
            Log.e(TAG, "Не удалось переименовать файл. Файл не существует");
            builder.setMessage("Не удалось переименовать файл. Файл не существует");
            builder.show();
        }
    }

    /**
     * Returns line setting.num, counted from zero, of Settings.ini in the files directory; for
     * example, IP reads the second line. The result is null when the file is absent, has fewer
     * lines or cannot be read.
     */
    public static String getSetting(Settings setting, Context appContext) {
        File file = new File(appContext.getFilesDir().toString(), "Settings.ini");
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                int index = 0;
                while ((line = reader.readLine()) != null) {
                    if (index == setting.num) {
                        return line;
                    }
                    index++;
                }
            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "");
            }
        }
        return null;
    }

    /**
     * The same lookup as getSetting, for any file and any zero-based num; a negative num never
     * matches and yields null.
     */
    public static String getLine(int num, File file) {
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                int index = 0;
                while ((line = reader.readLine()) != null) {
                    if (index == num) {
                        return line;
                    }
                    index++;
                }
            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "");
            }
        }
        return null;
    }

    /**
     * Counts lines by reading to the end. A missing or unreadable file is logged, and the count
     * reached so far is returned, 0 if the file could not be opened.
     */
    public static int getLinesCount(File file) {
        int index = 0;
        try {
            BufferedReader r = new BufferedReader(new FileReader(file));
            while (r.readLine() != null) {
                index++;
            }
            r.close();
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "");
        }
        return index;
    }


}
