/*
 * Copies the bundled asset folder "resources" into the app's external files directory, but only
 * when the target folder is missing or empty. copyAssetsFolder walks the asset tree recursively,
 * creating directories and handing each leaf to copyAssetFile, which streams its bytes to disk.
 */
package kr.co.tordevex.myps2.utilsmy;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResourceManager {

    public static void checkAndRestoreResources(Context context) {
        File rootDir = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when external storage is unavailable, and then nothing is
        // restored.
        if (rootDir == null) return;

        File resourcesDir = new File(rootDir, "resources");

        // 폴더가 없거나 비어있다면 복원 작업 수행
        if (!resourcesDir.exists() || resourcesDir.list() == null || resourcesDir.list().length == 0) {
            // 폴더 생성
            resourcesDir.mkdirs();

            // assets 내의 자산들을 모두 복사
            try {
                copyAssetsFolder(context, "resources", resourcesDir.getAbsolutePath());
            } catch (IOException e) {
                // An IOException ends the copy at the failing file; a partly filled folder is then
                // not empty, so later calls skip restoring it.
                e.printStackTrace();
            }
        }
    }

    private static void copyAssetsFolder(Context context, String assetsPath, String destPath) throws IOException {
        // AssetManager.list returns an empty array for a file path, so a non-empty listing means a
        // directory to recurse into.
        String[] files = context.getAssets().list(assetsPath);

        // 파일이 아니라 폴더인 경우
        if (files != null && files.length > 0) {
            File dir = new File(destPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            for (String file : files) {
                copyAssetsFolder(context, assetsPath + "/" + file, destPath + "/" + file);
            }
        } else {
            // 실제 파일인 경우 복사
            copyAssetFile(context, assetsPath, destPath);
        }
    }

    private static void copyAssetFile(Context context, String assetPath, String destPath) throws IOException {
        try (InputStream is = context.getAssets().open(assetPath);
             OutputStream os = new FileOutputStream(destPath)) {

            byte[] buffer = new byte[8192]; // 8KB buffer
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.flush();
        }
    }
}
