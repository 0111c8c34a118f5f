/*
 * Reports whether a BIOS is installed and imports BIOS files from a folder the user picked through
 * the Storage Access Framework. checkBios only reads the app's external bios folder.
 * copyFilteredFilesAndShutdown walks the picked tree on a worker thread with copyFilteredFiles,
 * writes matches into that same folder, and then posts showDialog back to the UI thread.
 */
package kr.co.tordevex.myps2;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The BIOS lives in "<external files>/bios". A file counts as a BIOS when it is a non-empty file
 * whose name ends in ".bin" (any case).
 */
public class BiosUtil {
    private static final String BIOS_DIR = "bios";

    /**
     * Locale.ROOT keeps the lower-casing independent of the device language, so "BIOS.BIN" matches
     * on every locale.
     */
    private static boolean isBiosName(String name) {
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(".bin");
    }

    public static boolean checkBios(Context context) {
        // Null when external storage is unavailable, which counts as no BIOS.
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null) return false;

        File[] files = new File(externalFilesDir, BIOS_DIR).listFiles();
        // listFiles gives null when the folder does not exist yet, before any import.
        if (files == null) return false;

        for (File file : files) {
            if (file.isFile() && file.length() > 0 && isBiosName(file.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies every BIOS file of the picked tree (sub folders included) into the bios folder on a
     * one-shot worker, which is shut down once the copy is queued. The result dialog is shown on
     * the UI thread.
     */
    public static void copyFilteredFilesAndShutdown(Activity activity, Uri treeUri) {
        // The worker uses the application context for storage and content access; the activity is
        // only used to get back to the UI thread.
        Context context = activity.getApplicationContext();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            int copied = 0;
            try {
                File externalFilesDir = context.getExternalFilesDir(null);
                DocumentFile root = DocumentFile.fromTreeUri(context, treeUri);
                if (externalFilesDir != null && root != null) {
                    File targetDir = new File(externalFilesDir, BIOS_DIR);
                    if (!targetDir.exists()) {
                        // If this fails, FileOutputStream throws later and the import reports
                        // failure.
                        targetDir.mkdirs();
                    }
                    copied = copyFilteredFiles(context, root, targetDir);
                }
            } catch (Exception e) {
                // Any exception, even after some files were written, reports the import as failed.
                copied = 0;
            }

            // A copy that stays final, because the lambda below cannot capture copied, which is
            // reassigned.
            boolean result = copied > 0;
            activity.runOnUiThread(() -> {
                if (result)
                    showDialog(activity, R.string.str_bios_filecopy_ok_title, R.string.str_bios_filecopy_ok);
                else
                    showDialog(activity, R.string.str_bios_filecopy_failed_title, R.string.str_bios_filecopy_notfound);
            });
        });
        // The queued task still runs; shutdown only lets the single thread end afterwards.
        executor.shutdown();
    }

    private static int copyFilteredFiles(Context context, DocumentFile dir, File targetDir) throws IOException {
        int copied = 0;
        for (DocumentFile file : dir.listFiles()) {
            if (file.isDirectory()) {
                copied += copyFilteredFiles(context, file, targetDir);
            } else if (file.isFile() && file.length() > 0 && isBiosName(file.getName())) {
                try (InputStream is = context.getContentResolver().openInputStream(file.getUri())) {
                    // A document that cannot be opened is skipped and not counted.
                    if (is == null) continue;
                    // The file keeps its own name, so a same-named file from another sub folder
                    // overwrites it, and both are counted.
                    try (OutputStream os = new FileOutputStream(new File(targetDir, file.getName()))) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = is.read(buffer)) != -1) {
                            os.write(buffer, 0, bytesRead);
                        }
                        os.flush();
                        copied++;
                    }
                }
            }
        }
        return copied;
    }

    public static void showDialog(Activity activity, int titleRes, int messageRes) {
        // Must run on the UI thread; the null listener means OK only dismisses.
        new MaterialAlertDialogBuilder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.str_popup_ok, null)
                .show();
    }
}
