/*
 * Keeps one shared FTP server configuration in memory and provides the static helpers that fill it
 * in and persist it. readServerConfig and saveServerConfig move the @Expose fields between
 * server_config and a JSON file under the app's Documents folder. When nothing is saved,
 * getNetworkURL or getNetworkInfo works out local_ip, resets public_ip, and then rebuilds the
 * "ftp:ip:port" share strings through setLocal and setPublic; checkPublicIP later overwrites
 * public_ip asynchronously. The addresses must be final before setLocal and setPublic run. The
 * rest are unrelated helpers for storage space, date labels, the QR share dialog, Bundle and Uri
 * lookups, APK backup and path joining.
 */
package kr.co.tordevex.myps2.ftp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kr.co.tordevex.myps2.AppApplication;
import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.utilsmy.Utils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MyFtpUtils {
    /**
     * Shared formatters used only by getDateTimeToString, which picks one by how far the timestamp
     * is from now.
     */
    private static final SimpleDateFormat FMT_TIME = new SimpleDateFormat("a h:mm", Locale.getDefault());
    private static final SimpleDateFormat FMT_MONTH_DAY = new SimpleDateFormat("M월 d일", Locale.getDefault());
    private static final SimpleDateFormat FMT_YEAR_MONTH_DAY = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
    /**
     * The single config object every IP, share-string and persistence method reads and writes.
     * readServerConfig replaces the whole object, so a reference cached before that call keeps
     * pointing at the old instance.
     */
    private static classMyFtpConfig server_config = new classMyFtpConfig();

    public static boolean is_only_anonymous = false;

    /**
     * static 값 얻기
     */
    public static classMyFtpConfig getFtpServerConfig() {
        // Recreates a default config if the field was left null, for example when the stored JSON
        // deserializes to null in readServerConfig.
        if (server_config == null) {
            server_config = new classMyFtpConfig();
        }
        return server_config;
    }

    /**
     * 서버 정보파일 저장 경로 설정 및 생성
     *
     * @param path
     */
    public static void makeServerPath(final String path) {
        try {
            File dir = new File(path);
            if (!dir.exists())
                dir.mkdirs();
        } catch (Exception e) {
        }
        // file_path is updated even when mkdirs fails, because that exception is swallowed.
        // Example: makeServerPath("/x/Documents") stores "/x/Documents/ftp_server_settings.dat".
        server_config.file_path = String.format("%s/%s", path, "ftp_server_settings.dat");
    }

    public static String getRootPath() {
        // An empty sub_path returns the base directory itself, so this is the app-specific
        // external files dir when storage is mounted, or the internal files dir otherwise.
        return MyFtpUtils.getServerPath(AppApplication.getCurrentActivity(), ""); // 최상단 패스 리턴
    }


    /**
     * App private 영역 경로 얻기
     */
    public static String getServerPath(final Context context, String sub_path) {
        try {
            File df = null;
            // getExternalFilesDir can still return null while storage is mounted, which is why the
            // null check below falls back to internal storage.
            if (isExternalMemoryAvailable()) { // SD 카드가 삽입 SD 카드에 읽고
                df = context.getExternalFilesDir(null);
            } else { // 내부 메모리 읽기
                df = context.getFilesDir();
            }
            if (df == null)
                df = context.getFilesDir();

            // sub_path is appended as a child but no directory is created here. For example,
            // "Documents" gives base + "/Documents".
            if (!TextUtils.isEmpty(sub_path)) {
                df = new File(df, sub_path); // 하부 경로
                return df.getAbsolutePath();
            }
            return df.getAbsolutePath();
        } catch (Exception e) {

            e.printStackTrace();
        }
        // Reached only after an exception and falls back to the internal files directory.
        return context.getFilesDir().getAbsolutePath();
    }


    /**
     * 서버 파일 설정 정보를 읽는다
     */
    public static void readServerConfig(Context context) {
        // makeServerPath creates the Documents folder if needed and records the settings file path
        // before the read below.
        final String dir = MyFtpUtils.getServerPath(context, Environment.DIRECTORY_DOCUMENTS);
        MyFtpUtils.makeServerPath(dir);
        File file = new File(String.format("%s/%s", dir, "ftp_server_settings.dat"));
        try {
            // File.length() is 0 for a missing file, so the first run takes the else branch and
            // computes network addresses instead of loading settings.
            int len = (int) file.length();
            if (len > 0) {
                byte[] buf = new byte[len];
                try (FileInputStream fis = new FileInputStream(file)) {
                    fis.read(buf);
                }
                String str = new String(buf);
                if (!TextUtils.isEmpty(str)) {
                    // Only fields marked @Expose in classMyFtpConfig are taken from the JSON, the
                    // same filter saveServerConfig uses.
                    Gson gson =
                            new GsonBuilder()
                                    .excludeFieldsWithoutExposeAnnotation() // @Expose 필드만 사용
                                    .create();
                    Type type = new TypeToken<classMyFtpConfig>() {
                    }.getType();
                    // Swaps in a new object rather than copying values into the existing one.
                    server_config = gson.fromJson(str, type);
                }
            } else {
                // No saved settings: derive the IPs and share strings from the current network.
                MyFtpUtils.getNetworkURL(context);
            }
        } catch (IOException e) {
            // A read failure is handled the same way as a missing file.
            MyFtpUtils.getNetworkURL(context);
        }
    }


    public static void saveServerConfig(Context context) {
        // Uses the same @Expose-only filter as readServerConfig, so saving and loading cover the
        // same fields.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation() // @Expose 필드만 사용
                .create();
        String str = gson.toJson(server_config);

        final String dir = MyFtpUtils.getServerPath(context, Environment.DIRECTORY_DOCUMENTS);
        MyFtpUtils.makeServerPath(dir);
        // Same file that readServerConfig reads. FileOutputStream truncates any existing content,
        // and write errors are ignored, so the caller gets no failure signal.
        File file = new File(String.format("%s/%s", dir, "ftp_server_settings.dat"));
        try (FileOutputStream fout = new FileOutputStream(file)) {
            // getBytes uses the default charset, matching new String(buf) in readServerConfig.
            fout.write(str.getBytes());
            fout.flush();
        } catch (IOException e) {

        }
    }


    /**
     * URL 구성
     *
     * @param context
     */
    public static void getNetworkURL(final Context context) {
        if (context != null) {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                NetworkInfo info = connMgr.getActiveNetworkInfo();
                // Even when the active network is not Wi-Fi, the address is read from WifiManager,
                // and getIpAddress returns 0 when there is no Wi-Fi IPv4 address.
                if (info != null && info.isAvailable()) {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            int ip = wifiInfo.getIpAddress();
                            if (ip == 0) {
                                server_config.local_ip = "127.0.0.1";
                            } else {
                                String ipString =
                                        String.format(
                                                "%d.%d.%d.%d",
                                                (ip & 0xff),
                                                (ip >> 8 & 0xff),
                                                (ip >> 16 & 0xff),
                                                (ip >> 24 & 0xff));
                                server_config.local_ip = ipString;
                            }
                        } else {
                            server_config.local_ip = "127.0.0.1";
                        }
                        server_config.public_ip = "127.0.0.1";
                    } else {
                        server_config.local_ip = "127.0.0.1";
                        server_config.public_ip = "127.0.0.1";
                    }
                } else {
                    // With no usable active network, the first entry of getAllNetworks is used and
                    // handed to getNetworkInfo.
                    Network[] networks = connMgr.getAllNetworks();
                    if (networks != null) {
                        if (networks.length > 0) {
                            Network nw = networks[0];
                            if (nw != null) {
                                info = connMgr.getNetworkInfo(nw);
                                // getNetworkInfo applies its own hotspot fallback and rebuilds the
                                // share strings. The steps below then repeat both from the same
                                // fields and give the same result.
                                getNetworkInfo(context, info);
                            } else {
                                server_config.local_ip = "127.0.0.1";
                                server_config.public_ip = "127.0.0.1";
                            }
                        } else {
                            server_config.local_ip = "127.0.0.1";
                            server_config.public_ip = "127.0.0.1";
                        }
                    } else {
                        server_config.local_ip = "127.0.0.1";
                        server_config.public_ip = "127.0.0.1";
                    }
                }
            } else {
                server_config.local_ip = "127.0.0.1";
                server_config.public_ip = "127.0.0.1";
            }
        } else {
            server_config.local_ip = "127.0.0.1";
            server_config.public_ip = "127.0.0.1";
        }
        // Loopback means no Wi-Fi address was found, so whatever APManager.getAnyHotspotIp returns
        // is used instead.
        if ("127.0.0.1".equals(server_config.local_ip)) {
            server_config.local_ip = APManager.getAnyHotspotIp();
        }
        // Share strings are rebuilt last; running them before the addresses settle would embed
        // stale IPs.
        MyFtpUtils.setLocal();
        MyFtpUtils.setPublic();
    }

    /**
     * Same Wi-Fi address decoding and fallbacks as getNetworkURL. The given NetworkInfo is only
     * checked for availability, and the address still comes from WifiManager.
     */
    public static void getNetworkInfo(final Context context, NetworkInfo info) {
        if (info != null && info.isAvailable()) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    int ip = wifiInfo.getIpAddress();
                    if (ip == 0) {
                        server_config.local_ip = "127.0.0.1";
                    } else {
                        String ipString =
                                String.format(
                                        "%d.%d.%d.%d",
                                        (ip & 0xff),
                                        (ip >> 8 & 0xff),
                                        (ip >> 16 & 0xff),
                                        (ip >> 24 & 0xff));
                        server_config.local_ip = ipString;
                    }
                } else {
                    server_config.local_ip = "127.0.0.1";
                }
                server_config.public_ip = "127.0.0.1";
            } else {
                server_config.local_ip = "127.0.0.1";
                server_config.public_ip = "127.0.0.1";
            }
        } else {
            server_config.local_ip = "127.0.0.1";
            server_config.public_ip = "127.0.0.1";
        }
        if ("127.0.0.1".equals(server_config.local_ip)) {
            server_config.local_ip = APManager.getAnyHotspotIp();
        }
        MyFtpUtils.setLocal();
        MyFtpUtils.setPublic();
    }

    public static void setLocal() {
        if (server_config.is_anonymous)
            server_config.local_ftp = String.format("ftp:%s:%s:a", server_config.local_ip, server_config.ftp_port);
        else
            server_config.local_ftp = String.format("ftp:%s:%s", server_config.local_ip, server_config.ftp_port);
    }

    /**
     * Same format as setLocal but built from public_ip.
     */
    public static void setPublic() {
        if (server_config.is_anonymous)
            server_config.public_ftp = String.format("ftp:%s:%s:a", server_config.public_ip, server_config.ftp_port);
        else
            server_config.public_ftp = String.format("ftp:%s:%s", server_config.public_ip, server_config.ftp_port);
    }

    /**
     * Resets both addresses and rebuilds both share strings so they stay consistent with the IPs.
     */
    public static void resetIp() {
        server_config.local_ip = "127.0.0.1";
        server_config.public_ip = "127.0.0.1";
        MyFtpUtils.setLocal();
        MyFtpUtils.setPublic();
    }


    /**
     * 외장 SD카드가 존재시 없거나 접근이 불가능한 상태면 false
     *
     * @return
     */
    public static boolean isExternalMemoryAvailable() {
        // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 내부 저장소 남은 용량
     *
     * @return
     */
    public static long checkInternalAvailableMemory() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        // Bytes free = available blocks × block size, computed in long. For example, 1000 blocks ×
        // 4096 gives 4,096,000.
        return availableBlocks * blockSize;
    }

    /**
     * 외부 저장소 남은 용량
     *
     * @return
     */
    public static long checkExternalAvailableMemory(Context context) {
        // Returns 0 when storage is not mounted, which looks the same as a full volume. Otherwise
        // it measures the volume holding the app-specific directory, falling back to the external
        // storage root.
        if (isExternalMemoryAvailable()) {
            File path = context.getExternalFilesDir(null);
            if (path == null)
                path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();

            return availableBlocks * blockSize;
        } else {
            return 0;
        }
    }


    /**
     * 현재 시간
     */
    public static long getDateTime() {
        // Milliseconds since the epoch.
        return (new Date()).getTime();
    }


    /**
     * long type => String 변환
     */
    public static String getLongToString(long lng) {
        // Zero and negative values give "" rather than a number.
        String val = "";
        if (lng > 0)
            val = String.valueOf(lng);
        return val;
    }

    /**
     * 시간 구분값 셋팅
     */
    public static String getDateTimeToString(long lng_time) {
        // Non-positive times return "". Otherwise the label is chosen by calendar comparison with
        // now: same year and day-of-year shows only the time (pattern "a h:mm", e.g. "PM 3:05" in
        // an English locale), same year shows month and day, and any other year shows
        // "yyyy.MM.dd".
        if (lng_time <= 0)
            return "";
        try {
            Calendar now = Calendar.getInstance();
            Calendar cal_time = Calendar.getInstance();
            cal_time.setTimeInMillis(lng_time);

            if (now.get(Calendar.YEAR) == cal_time.get(Calendar.YEAR)
                    && now.get(Calendar.DAY_OF_YEAR) == cal_time.get(Calendar.DAY_OF_YEAR)) {
                // 오늘안에 생성됨
                return MyFtpUtils.FMT_TIME.format(new Date(lng_time));
            } else if (now.get(Calendar.YEAR) == cal_time.get(Calendar.YEAR)) {
                // 오늘과 같은 년도이면 날짜 출력
                return MyFtpUtils.FMT_MONTH_DAY.format(new Date(lng_time));
            } else {
                // 년도가 다를경우 년월일 출력
                return MyFtpUtils.FMT_YEAR_MONTH_DAY.format(new Date(lng_time));
            }
        } catch (Exception e) {

        }
        // Reached only if formatting throws.
        return "";
    }


    /**
     * QR 공유 다이얼로그 반환
     *
     * @param context
     * @param str
     * @return
     */
    public static androidx.appcompat.app.AlertDialog showBarcodeAlertDialog(final Context context, final String str) {
        // Returns the already shown dialog, or null when context is null, the layout fails to
        // inflate, or anything throws.
        if (context == null)
            return null;
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.dialog_qr_share, null);
            if (view == null)
                return null;

            ImageView iv_barcode = view.findViewById(R.id.iv_barcode);
            if (iv_barcode != null) {
                // Renders a 600×600 px QR code. setBarcodeBitmap returns null on an encoding
                // error, which leaves the image empty.
                iv_barcode.setImageBitmap(MyFtpUtils.setBarcodeBitmap(str, 600));
            }

            TextView tv_msg = view.findViewById(R.id.tv_message);
            if (tv_msg != null)
                tv_msg.setText(str);


            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context)
                    .setView(view);
            // The dialog is created before the listeners are attached so the close button's lambda
            // can capture it.
            androidx.appcompat.app.AlertDialog dialog = builder.create();

            View btn_close = view.findViewById(R.id.btn_close);
            if (btn_close != null) {
                btn_close.setOnClickListener((v) -> {
                    dialog.dismiss();
                });
            }

            // The bitmap was created only for this view, so it is recycled when the dialog is
            // dismissed in any way.
            dialog.setOnDismissListener((dialog1 -> {
                MyFtpUtils.recycleBarcodeBitmap(iv_barcode);
            }));
            // Window size and background are adjusted after show(), once the dialog's window is
            // available.
            dialog.show();

            if (dialog.getWindow() != null) {
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                int orientation = context.getResources().getConfiguration().orientation;
                // Width is a fraction of screen width: in landscape 2000 px gives 1300, and in
                // portrait 1080 px gives 918. The transparent background lets the layout draw its
                // own.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                    lp.width = (int) ((context.getResources().getDisplayMetrics().widthPixels) * 0.65);
                else
                    lp.width = (int) ((context.getResources().getDisplayMetrics().widthPixels) * 0.85);
                dialog.getWindow().setAttributes(lp);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            return dialog;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * QR 비트맵 해제
     *
     * @param iv_barcode
     */
    public static void recycleBarcodeBitmap(ImageView iv_barcode) {
        // A null view is a no-op, and errors are swallowed.
        if (iv_barcode == null)
            return;
        try {
            Drawable drawable = iv_barcode.getDrawable();
            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bd = (BitmapDrawable) drawable;
                    Bitmap bmp = bd.getBitmap();
                    // Only bitmap-backed drawables are recycled, and the isRecycled check prevents
                    // a second recycle.
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
                // The view is detached from the drawable so it never draws the recycled bitmap.
                drawable.setCallback(null);
                iv_barcode.setImageDrawable(null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * QR 링크 생성
     *
     * @param str
     * @param width
     * @return
     */
    public static Bitmap setBarcodeBitmap(final String str, final int width) {
        // Stays null if encoding throws, so callers must accept a null bitmap.
        Bitmap bitmap = null;
        try {
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            bitmap = barcodeEncoder.encodeBitmap(str, BarcodeFormat.QR_CODE, width, width);
        } catch (Exception e) {

        }
        return bitmap;
    }

    /**
     * String 값
     */
    public static String getBundleString(Bundle bundle, String key) {
        // Both a null bundle and a missing key give "".
        if (bundle != null)
            return bundle.getString(key, "");
        return "";
    }

    /**
     * Boolean 값
     */
    public static boolean getBundleBoolean(Bundle bundle, String key) {
        // Both a null bundle and a missing key give false.
        if (bundle != null)
            return bundle.getBoolean(key, false);
        return false;
    }

    /**
     * Bundle value
     */
    public static ArrayList<Parcelable> getBundleArrayParcelable(Bundle bundle, String key) {
        // Returns null for a null bundle, a missing key or a lookup failure, so callers must
        // null-check.
        if (bundle != null) {
            try {
                return bundle.getParcelableArrayList(key);
            } catch (Exception e) {
            }
        }
        return null;
    }


    /**
     * URI Filename 얻기
     */
    public static String getDisplayNameFromUri(Context context, Uri uri) {
        // Returns "" when context is null, the query fails, or the name cannot be read.
        String fileName = "";
        Cursor cursor = null;
        if (context != null) {
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    // The result of moveToFirst is not checked; on an empty cursor, or when the
                    // DISPLAY_NAME column is absent, getString throws, the exception is caught and
                    // fileName stays "".
                    cursor.moveToFirst();
                    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {

            } finally {
                // The cursor is closed on every path.
                if (cursor != null)
                    cursor.close();
            }
        }
        return fileName;
    }


    /**
     * APK 복사
     *
     * @param name
     * @param sourcePath
     * @return
     */
    public static boolean backupApk(String name, String sourcePath) {
        // Copies the file at sourcePath into "Appsbackup" under the server root. It needs a
        // current activity and returns false without one.
        Activity activity = AppApplication.getCurrentActivity();
        if (activity != null) {
            try {
                // The target name is chosen here: an empty name reuses the source file name,
                // otherwise spaces are removed and ".apk" is added, so "My App" becomes
                // "MyApp.apk".
                if (TextUtils.isEmpty(name)) {
                    File file = new File(sourcePath);
                    name = file.getName();
                } else {
                    name = String.format("%s.apk", name.replace(" ", ""));
                }
                // backup 경로 확인
                String path = MyFtpUtils.getServerPath(activity.getApplicationContext(), "");
                File backup_dir = new File(String.format("%s/%s", path, "Appsbackup"));
                if (!backup_dir.exists())
                    backup_dir.mkdirs();

                // An existing backup with the same name is overwritten, because FileOutputStream
                // truncates it; createNewFile runs only for a new file.
                File target = new File(String.format("%s/%s", backup_dir.getPath(), name));
                if (!target.exists()) {
                    boolean ret = target.createNewFile();
                    if (!ret)
                        return false;
                }

                try (FileInputStream fis = new FileInputStream(sourcePath);
                     FileOutputStream fos = new FileOutputStream(target)) {
                    int inlen;
                    byte[] buf = new byte[4096];
                    // Copies in 4 KB chunks until read returns -1.
                    while ((inlen = fis.read(buf)) > 0) {
                        fos.write(buf, 0, inlen);
                    }
                    fos.flush();
                }

                // The success message shows the folder and file name. Any exception shows its text
                // instead and the method returns false.
                Utils.ShowSnackbar(String.format(activity.getString(R.string.str_ftp_app_backup_completion), "Appsbackup", name), Toast.LENGTH_SHORT);
                return true;
            } catch (Exception ex) {
                Utils.ShowSnackbar(ex.toString(), Toast.LENGTH_SHORT);
            }
        }
        return false;
    }


    /**
     * String.split(regex);
     */
    public static String getSplitSecondString(String text, String separator) {
        // separator is a regular expression, so "." or "|" must be escaped. Example: ("a:b:c", ":")
        // returns "b". No separator or empty input returns "".
        if (!TextUtils.isEmpty(text)) {
            // split drops trailing empty strings, so "a:" with ":" gives a single element and the
            // method returns "".
            String[] strs = text.split(separator);
            if (strs.length > 1)
                return strs[1];
        }
        return "";
    }


    /**
     * Communication or Battery Level Listener
     *
     * @param context
     * @param receiver
     * @param register
     */
    public static void setBroadcastReceiver(final Context context, BroadcastReceiver receiver, boolean register) {
        // true registers the receiver for connectivity changes plus low and okay battery
        // broadcasts; false unregisters it. Exceptions are swallowed, including unregistering a
        // receiver that was never registered.
        try {
            if (register) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); // 연결 관련 액션
                filter.addAction(Intent.ACTION_BATTERY_LOW); // 전원 부족 액션
                filter.addAction(Intent.ACTION_BATTERY_OKAY); // 전원 정상 액션

                // Unregister with the same context that was used to register.
                context.registerReceiver(receiver, filter);
            } else {
                context.unregisterReceiver(receiver);
            }
        } catch (Exception ex) {

        }
    }


    /**
     * Public URL
     */
    public static void checkPublicIP() {
        // Reports progress through the first argument of Utils.SendMessageDialog: 0 before the
        // request, -1 on failure and 1 on success. The callbacks run on OkHttp's background
        // thread.
        Utils.SendMessageDialog(0, 0, 0, 0); //IP 초기화
        new OkHttpClient().newCall(new Request.Builder().url("http://www.ftp-host.example/mobile/publicinet.php").build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Utils.SendMessageDialog(-1, 0, 0, 0); // Fail
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources on the response closes it on every path.
                try (response) {
                    if (response.isSuccessful() && response.body() != null) {
                        String ip = response.body().string().trim();
                        if (ip.length() > 16)
                            ip = "127.0.0.1";

                        // Writes through the getter into the shared config, then rebuilds
                        // public_ftp so the share string matches the new address.
                        MyFtpUtils.getFtpServerConfig().public_ip = ip;
                        MyFtpUtils.setPublic();
                        Utils.SendMessageDialog(1, 0, 0, 0); // success
                    } else {
                        Utils.SendMessageDialog(-1, 0, 0, 0); // Fail
                    }
                }
            }
        });
    }


    /**
     * 압축 파일 확장자 목록
     */
    public static final String[] MIME_ARCHIVE = {"7z", "arj", "bz2", "gz", "rar", "tar", "tgz", "zip", "xz", "bzip2", "gzip", "wim", "iso", "apk", "001", "z01", "z001", "chd", "cso"};


    /**
     * 현재 및 상위 폴더 체크
     *
     * @param name
     * @return
     */
    public static boolean isNotActualFile(final String name) {
        // True only for the "." and ".." directory entries.
        return ".".equals(name) || "..".equals(name);
    }


    /**
     * "/" 확인
     *
     * @param current_path 현재패스
     * @param name         하부패스
     * @return
     */
    public static String buildFullPath(final String current_path, final String name) {
        // Joining rules: a null name returns current_path (or "" if that is null too), and a name
        // starting with "/" is returned unchanged. Otherwise ("/sdcard", "Music") gives
        // "/sdcard/Music", and a null or empty current_path returns name as is.
        if (name == null) { // 추가 폴더 이름 없는경우
            if (current_path == null)
                return "";
            return current_path;
        } else if (name.startsWith("/")) { // 하부 폴더 이름 "/" 시작하면 그대로 반환
            return name;
        }
        // 경로 결합 후 중복된 "//" 제거
        if (current_path != null && !current_path.isEmpty()) {
            // A relative current_path is resolved against the process working directory by
            // getAbsolutePath.
            String path = (new File(current_path, name)).getAbsolutePath();
            if (path.contains("//"))
                path = path.replace("//", "/");
            return path;
        }
        return name;
    }
}
