/*
 * Shows a dialog for setting up an FTP client connection: host, port, user, password, an anonymous
 * flag, buffer size and text encoding. It also keeps a history of earlier connections as
 * Base64-wrapped JSON in app-private storage. onCreate reads the history into m_ftpHistory and
 * fills the fields from MyFtpUtils.getFtpServerConfig and shared preferences. The connect button
 * then validates the input, adds or replaces the history entry keyed by its "ftp:host:port" url,
 * saves, dismisses and calls MyFtpControl.connect. Messages with what codes 1, 2 and 3 reach
 * rxHandleMessage to connect with, delete or edit a history entry, and ConnectQrcode fills the
 * fields from a scanned "ftp:" code or joins a Wi-Fi network from a "WIFI:" code. dismiss saves
 * the history and then drops the list, so the history only lives between onCreate and dismiss.
 */
package kr.co.tordevex.myps2.ftp.local;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.tordevex.myps2.AppApplication;
import kr.co.tordevex.myps2.ParentDialog;
import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.ftp.MyFtpActivity;
import kr.co.tordevex.myps2.ftp.MyFtpControl;
import kr.co.tordevex.myps2.ftp.MyFtpUtils;
import kr.co.tordevex.myps2.ftp.classFtpConnect;
import kr.co.tordevex.myps2.utilsmy.Utils;
import kr.co.tordevex.myps2.utilsmy.UtilsJson;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor passes this dialog to createHandler, and rxHandleMessage is the override here
 * that acts on messages with what set to 1, 2 or 3.
 */
public class FtpConnectSettings extends ParentDialog {


    /**
     * History file name, written under the app's private "ftp" directory; reading falls back to
     * the same name under the server's Documents path.
     */
    private final String m_sz_fileName = "ftp_client_history.dat";

    /**
     * Used as the context for resources, adapters, dialogs and system services, and as the owner
     * of the Wi-Fi broadcast receiver.
     */
    private final Activity mActivity;
    /**
     * handleSuccess posts its toast, receiver cleanup and dismissal onto this handler.
     */
    private final Handler mHandler;

    /**
     * Built over the same list object as m_ftpHistory, so a change to the list followed by
     * notifyDataSetChanged shows up in the rows.
     */
    private FtpConnectSettingsListAdapter m_ftpConnectSettingsListAdapter;
    /**
     * Null before onCreate and after dismiss, which is why every method that touches it checks for
     * null first; entries carry a display number nNo.
     */
    private List<classFtpConnect> m_ftpHistory;

    /**
     * Non-null only while a Wi-Fi join started from a QR code is pending; handleSuccess uses it as
     * a guard so that success is acted on once.
     */
    private BroadcastReceiver mWifiConnectReceiver;
    /**
     * May be null, in which case the connect calls are skipped and the dialog only closes.
     */
    final private MyFtpControl m_myFtpControl;

    public FtpConnectSettings(final Activity activity, MyFtpControl myFtpControl, Handler handler)
    {
        super(activity);
        mActivity = activity;
        mHandler = handler;
        createHandler(this);
        m_myFtpControl = myFtpControl;
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Unregisters any pending Wi-Fi receiver so that it is not left registered on the activity
        // once the dialog stops.
        cleanupReceiver();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewAttr(R.layout.server_check_ftp_dialog);
        Utils.setOnApplyWindowInsetsListener(findViewById(R.id.rl_server_connect), true);


        // The list must exist before readServerConfig_ftp runs, because that method returns at
        // once on a null list.
        m_ftpHistory = new ArrayList<>();
        readServerConfig_ftp();

        final EditText et_radio_host = findViewById(R.id.et_radio_host);
        if(et_radio_host != null)
        {
            // Fields start from the current server config from MyFtpUtils, not from the history;
            // history entries are used only through the list rows.
            et_radio_host.setText(MyFtpUtils.getFtpServerConfig().local_ip);

            et_radio_host.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Done, next, previous and the plain enter action all hide the keyboard and return
            // true, so the event is consumed and focus does not jump to another field.
            et_radio_host.setOnEditorActionListener((view, actionId, event) -> {
                boolean handled = false;

                if( (actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == EditorInfo.IME_NULL) ||
                        (actionId == EditorInfo.IME_ACTION_PREVIOUS) ||
                        (actionId == EditorInfo.IME_ACTION_NEXT) )
                {
                    Utils.HideKeyboard(view);
                    handled = true;
                }
                return handled;
            });
        }

        final EditText et_radio_port = findViewById(R.id.et_radio_port);
        if(et_radio_port != null)
        {
            et_radio_port.setText(MyFtpUtils.getFtpServerConfig().ftp_port);

            et_radio_port.setImeOptions(EditorInfo.IME_ACTION_DONE);
            et_radio_port.setOnEditorActionListener((view, actionId, event) -> {
                boolean handled = false;

                if( (actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == EditorInfo.IME_NULL) ||
                        (actionId == EditorInfo.IME_ACTION_PREVIOUS) ||
                        (actionId == EditorInfo.IME_ACTION_NEXT) )
                {
                    Utils.HideKeyboard(view);
                    handled = true;
                }
                return handled;
            });
        }

        final EditText ftpUser = findViewById(R.id.et_radio_user);
        if(ftpUser != null)
        {
            ftpUser.setText(MyFtpUtils.getFtpServerConfig().ftp_user);

            ftpUser.setImeOptions(EditorInfo.IME_ACTION_DONE);
            ftpUser.setOnEditorActionListener((view, actionId, event) -> {
                boolean handled = false;

                if( (actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == EditorInfo.IME_NULL) ||
                        (actionId == EditorInfo.IME_ACTION_PREVIOUS) ||
                        (actionId == EditorInfo.IME_ACTION_NEXT) )
                {
                    Utils.HideKeyboard(view);
                    handled = true;
                }
                return handled;
            });
        }

        final EditText ftpPw = findViewById(R.id.et_radio_pw);
        final ImageButton toggleButton = findViewById(R.id.btn_pw_visibility);

        ftpPw.setText(MyFtpUtils.getFtpServerConfig().ftp_password);

        // A one-element array lets the click lambda flip this flag; the password starts hidden.
        final boolean[] visible = {false};
        toggleButton.setOnClickListener(v -> {
            if(visible[0])
            {
                ftpPw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                toggleButton.setImageResource(android.R.drawable.ic_menu_view);
                visible[0] = false;
            }
            else
            {
                ftpPw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                toggleButton.setImageResource(android.R.drawable.ic_partial_secure);
                visible[0] = true;
            }
            // Changing the input type moves the cursor, so it is put back at the end of the text.
            ftpPw.setSelection(ftpPw.getText().length());
        });

        final CheckBox ck_any = findViewById(R.id.ck_anonymous);
        if(ck_any != null)
        {
            // The anonymous choice is stored under the "ftpany" preference and copied into the
            // static MyFtpUtils.is_only_anonymous, which the connect button reads instead of the
            // checkbox.
            final boolean is_any = Utils.getBooleanPref(null, "ftpany", false);
            MyFtpUtils.is_only_anonymous = is_any;

            ck_any.setChecked(is_any);

            // Disables the user and password fields and dims them to half opacity when anonymous
            // is on, so their contents are ignored by validation.
            updateAnonymousUI(is_any, ftpUser, ftpPw);

            ck_any.setOnCheckedChangeListener((buttonView, isChecked) -> {

                MyFtpUtils.is_only_anonymous = isChecked;

                updateAnonymousUI(isChecked, ftpUser, ftpPw);

                Utils.setBooleanPref(null, "ftpany", isChecked);
            });
        }





        // The saved buffer size is matched against the fixed choices; for example a saved "8192"
        // selects index 3. A value not in the list leaves the spinner on its first item.
        String _sz_ftp_buffer = Utils.getStringPref(null, "ftp_buffer", "4096");
        List<String> buffer_list = new ArrayList<>();
        buffer_list.add("1024");
        buffer_list.add("2048");
        buffer_list.add("4096");
        buffer_list.add("8192");
        buffer_list.add("16384");

        final ArrayAdapter<String> bufAdapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item_large, buffer_list);
        bufAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        final Spinner spinner_ftp_buffer = findViewById(R.id.spinner_ftp_buffer);
        if(spinner_ftp_buffer != null)
        {
            spinner_ftp_buffer.setAdapter(bufAdapter);

            for(int i=0; i<buffer_list.size(); i++)
            {
                if(_sz_ftp_buffer.equals(buffer_list.get(i)))
                {
                    spinner_ftp_buffer.setSelection(i);
                    break;
                }
            }

            spinner_ftp_buffer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selectedItem = bufAdapter.getItem(position);
                    // Each pick is written straight to the "ftp_buffer" preference; the connect
                    // button reads the preference, not the spinner.
                    Utils.setStringPref(null, "ftp_buffer", selectedItem);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // Encoding choices work the same way as the buffer list, with "AUTO" as the default
        // selection when nothing has been saved.
        String _sz_ftp_encode = Utils.getStringPref(null, "ftp_encode", "AUTO");
        List<String> encode_list = new ArrayList<>();
        encode_list.add("AUTO");
        encode_list.add("UTF-8");
        encode_list.add("CP949");
        encode_list.add("ISO-8859-1");
        encode_list.add("Shift-JIS");

        final ArrayAdapter<String> encAdapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item_large, encode_list);
        encAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        final Spinner spinner_ftp_encode = findViewById(R.id.spinner_ftp_encode);
        if(spinner_ftp_encode != null)
        {
            spinner_ftp_encode.setAdapter(encAdapter);

            for(int i=0; i<encode_list.size(); i++)
            {
                if(_sz_ftp_encode.equals(encode_list.get(i)))
                {
                    spinner_ftp_encode.setSelection(i);
                    break;
                }
            }

            spinner_ftp_encode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selectedItem = encAdapter.getItem(position);
                    // Stored under "ftp_encode"; like the buffer, it takes effect through the
                    // preference at connect time.
                    Utils.setStringPref(null, "ftp_encode", selectedItem);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        m_ftpConnectSettingsListAdapter = new FtpConnectSettingsListAdapter(m_ftpHistory);
        RecyclerView listView = findViewById(R.id.listview);
        if(listView != null)
        {
            listView.setLayoutManager(new LinearLayoutManager(mActivity));
            listView.setAdapter(m_ftpConnectSettingsListAdapter);
        }

        final Button ftpclose = findViewById(R.id.btn_ftp_close);
        if(ftpclose != null)
        {
            // Closing goes through the dismiss override, so the history is saved here too.
            ftpclose.setOnClickListener(v -> {
                if(isShowing()){
                    dismiss();
                }
            });
        }

        Button ftpqrcode = findViewById(R.id.btn_ftp_qrcode);
        if(ftpqrcode != null)
        {
            // Casts the current activity to MyFtpActivity and asks it to start its barcode
            // permission check; nothing happens when no activity is current.
            ftpqrcode.setOnClickListener(view -> {
                Activity currentActivity = AppApplication.getCurrentActivity();
                if(currentActivity != null)
                    ((MyFtpActivity) currentActivity).checkPermission_barcode();
            });
        }
        Button btn_connect = findViewById(R.id.btn_ftp_connect);
        if(btn_connect != null)
        {
            // Giving the button focus keeps initial focus off the text fields.
            btn_connect.setFocusable(true);
            btn_connect.setFocusableInTouchMode(true);
            btn_connect.requestFocus();

            btn_connect.setOnClickListener(v -> {

                try {
                    String host = "";
                    String port = "";
                    String user = "";
                    String password = "";
                    // Anonymous mode comes from the static flag that the checkbox listeners keep
                    // in step.
                    boolean is_any = MyFtpUtils.is_only_anonymous;

                    classFtpConnect historydata = null;
                    String _def_ftp_buffer = Utils.getStringPref(null, "ftp_buffer", "4096");
                    // If no encoding was ever picked, this reads "UTF-8", while the spinner shows
                    // "AUTO" for the same unset preference.
                    String _def_ftp_encode = Utils.getStringPref(null, "ftp_encode", "UTF-8");

                    if (et_radio_host != null) {
                        host = et_radio_host.getText().toString();
                    }

                    if (et_radio_port != null) {
                        port = et_radio_port.getText().toString();
                    }

                    if (ftpUser != null) {
                        user = ftpUser.getText().toString();
                    }

                    if (ftpPw != null) {
                        password = ftpPw.getText().toString();
                    }

                    // Checks host, then port, then user and password only when not anonymous; the
                    // first empty one shows a snackbar and returns with the dialog still open and
                    // nothing saved.
                    if (TextUtils.isEmpty(host)) {
                        Utils.ShowSnackbar("Please enter host address", 0);
                        return;
                    } else if (TextUtils.isEmpty(port)) {
                        Utils.ShowSnackbar("Please enter port number", 0);
                        return;
                    } else if (!is_any) {
                        if (TextUtils.isEmpty(user)) {
                            Utils.ShowSnackbar("Please enter User ID", 0);
                            return;
                        } else if (TextUtils.isEmpty(password)) {
                            Utils.ShowSnackbar("Please enter password", 0);
                            return;
                        }
                    }

                    if (m_ftpHistory != null) {
                        classFtpConnect ftpData = new classFtpConnect();
                        // A placeholder number; it is replaced below by renumbering or by the
                        // existing entry's number.
                        ftpData.nNo = 1;
                        ftpData.host = host;
                        ftpData.port = port;
                        ftpData.user = user;
                        ftpData.pw = password;
                        ftpData.url = String.format("ftp:%s:%s", host, port);
                        ftpData.buffer = _def_ftp_buffer;
                        ftpData.encode = _def_ftp_encode;
                        ftpData.isAnonymous = is_any;
                        ftpData.date = MyFtpUtils.getDateTime();

                        for (classFtpConnect item : m_ftpHistory) {
                            if (item.url.equals(ftpData.url)) {
                                historydata = item;
                                break;
                            }
                        }

                        // A new url is appended and then every entry is renumbered 1..n in list
                        // order; three entries read as 3, 2, 1 (newest first) become 1, 2, 3, with
                        // the new one 4.
                        if (historydata == null) {
                            m_ftpHistory.add(ftpData);

                            int no = 0;
                            for (classFtpConnect item : m_ftpHistory) {
                                no++;
                                item.nNo = no;
                            }
                        } else {
                            // A known url keeps its old number and list position, but the whole
                            // entry, including its date, is replaced by the new object.
                            ftpData.nNo = historydata.nNo;
                            m_ftpHistory.set(m_ftpHistory.indexOf(historydata), ftpData);
                        }

                        // Saved here as well as in dismiss, so the new entry is written even if a
                        // later step throws.
                        saveServerConfig_ftp();
                    }

                    if (isShowing()) {
                        // Dismissing clears m_ftpHistory, which is harmless here because the
                        // connect call below uses only local values.
                        dismiss();
                    }

                    if (m_myFtpControl != null)
                        m_myFtpControl.connect(host, port, user, password, _def_ftp_buffer, _def_ftp_encode, is_any);
                } catch (Exception e) {

                }
            });
        }
    }

    /**
     * Enables or disables both fields together and sets their alpha to 0.5 or 1.0; either view may
     * be null and is then skipped.
     */
    private void updateAnonymousUI(boolean isAnonymous, View userField, View pwField) {
        if (userField != null) {
            userField.setEnabled(!isAnonymous);
            userField.setAlpha(isAnonymous ? 0.5f : 1.0f);
        }
        if (pwField != null) {
            pwField.setEnabled(!isAnonymous);
            pwField.setAlpha(isAnonymous ? 0.5f : 1.0f);
        }
    }

    /**
     * Requires the text to start with "WIFI:" followed by a non-empty field ending in a semicolon,
     * and to contain "S:" with a non-empty value ending in a semicolon; "WIFI:T:WPA;S:Home;P:pw;;"
     * passes, "WIFI:S:;" does not.
     */
    public static boolean isStrictWifiData(String input)
    {
        if(input == null) return false;

        String regex = "^WIFI:[^;]+;.*S:[^;]+;.*$";

        return input.matches(regex);
    }

    /**
     * The key is put into the pattern as is, and the lazy group stops at the first semicolon after
     * the first place the key occurs; with "WIFI:T:WPA;S:Home;P:pw;;" the key "P:" gives "pw". A
     * missing key gives "", which the connect paths treat as an open network.
     */
    private static String extractValue(String input, String key) {
        Pattern pattern = Pattern.compile(key + "(.*?);");
        Matcher matcher = pattern.matcher(input);
        if(matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * An empty or null code does nothing; all exceptions are swallowed, so a bad code can at most
     * show an error toast.
     */
    public void ConnectQrcode(final String sz_data)
    {
        if(TextUtils.isEmpty(sz_data))
            return;

        try {
            if(sz_data.startsWith("ftp:"))
            {
                String regex = "ftp:([0-9\\.]+):([0-9]+)(?::(.+))?";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(sz_data);

                if(matcher.find())
                {
                    String host = matcher.group(1);
                    String port = matcher.group(2);
                    String anonymous = matcher.group(3);
                    boolean is_any = "a".equals(anonymous);

                    EditText et_radio_host = findViewById(R.id.et_radio_host);
                     if(et_radio_host != null)
                         et_radio_host.setText(host);

                    EditText et_radio_port = findViewById(R.id.et_radio_port);
                     if(et_radio_port != null)
                         et_radio_port.setText(port);

                    // These fields are not filled from the code; only host, port and the anonymous
                    // state come from it, and the user types the rest.
                    EditText user = findViewById(R.id.et_radio_user);
                    EditText pw = findViewById(R.id.et_radio_pw);

                    final CheckBox ck_any = findViewById(R.id.ck_anonymous);
                    if(ck_any != null)
                    {
                        MyFtpUtils.is_only_anonymous = is_any;

                        // The listener is replaced before setChecked so the new state's field
                        // enabling and "ftpany" preference are applied by the listener; this
                        // listener changes enabled state but not alpha. If the box already has the
                        // wanted state, no callback fires, but the static flag was set just above.
                        ck_any.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            if (isChecked){
                                if(user != null) user.setEnabled(false);
                                if(pw != null) pw.setEnabled(false);
                            } else {
                                if(user != null) user.setEnabled(true);
                                if(pw != null) pw.setEnabled(true);
                            }
                            MyFtpUtils.is_only_anonymous = isChecked;
                            Utils.setBooleanPref(null, "ftpany", isChecked);
                        });
                        ck_any.setChecked(is_any);
                    }


                    // A matched code only fills the form; the user still presses connect.
                    Utils.ShowToast(R.string.msg_ready_to_connect, 1);

                    return;
                }

                Utils.ShowToast(R.string.msg_err_invalid_format, 1);

                return;
            }

            // Anything that is neither an "ftp:" code nor a Wi-Fi code gets the no-Wi-Fi-info
            // toast.
            if (isStrictWifiData(sz_data)) {

                String SSID = extractValue(sz_data, "S:");
                String Password = extractValue(sz_data, "P:");

                connectToWifi(SSID, Password);
            } else {

                Utils.ShowToast(R.string.msg_err_no_wifi_info, 1);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * On Android 10 (Q) and later this goes through network suggestions watched by a broadcast
     * receiver; earlier releases use the WifiConfiguration path, which dismisses at once without
     * watching.
     */
    public void connectToWifi(String SSID, String Password)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            startConnectProcess(SSID, Password);
        }
        else
        {
            connectAndroidOreoToPie(SSID, Password);
        }
    }

    @SuppressLint("WrongConstant")
    public void startConnectProcess(String SSID, String Password)
    {
        // The receiver is registered first because handleSuccess does nothing unless a receiver is
        // set, both for the immediate check below and for later broadcasts.
        registerWifiReceiver(SSID);

        ConnectivityManager cm = (ConnectivityManager)mActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());

        // Already on the target Wi-Fi counts as success at once, with no suggestion added.
        if(nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && isScannedWifi(SSID))
        {
            handleSuccess();

            return;
        }

        // Reached from connectToWifi only on Q and later, so the suggestion branch is the one
        // taken there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            connectUsingSuggestion(SSID, Password);
        }
        else
        {
            connectAndroidOreoToPie(SSID, Password);
        }

        WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Apps cannot turn Wi-Fi on from Q onward, so the system Wi-Fi panel is opened for the
        // user; below Q nothing happens here.
        if(!wifiManager.isWifiEnabled())
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                mActivity.startActivity(panelIntent);
            }
        }
    }

    // Another Wi-Fi network is no success: the current connection must be the scanned one.
    private boolean isScannedWifi(String SSID)
    {
        WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getSSID returns the name wrapped in double quotes when it is a readable string, so
        // "Home" is compared as "\"Home\"".
        return String.format("\"%s\"", SSID).equals(wifiManager.getConnectionInfo().getSSID());
    }

    private void registerWifiReceiver(String SSID)
    {
        // Drops any earlier receiver so at most one is registered at a time.
        cleanupReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // On Q and later the suggestion post-connection broadcast is also listened for,
            // besides the general connectivity change.
            filter.addAction(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);
        }

        mWifiConnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());

                // Every broadcast rechecks the active network rather than trusting the intent, so
                // only a Wi-Fi connection to the scanned SSID ends the wait.
                if(nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && isScannedWifi(SSID))
                {
                    handleSuccess();
                }
            }
        };

        mActivity.registerReceiver(mWifiConnectReceiver, filter);
    }

    private void handleSuccess() {

        // After cleanup the field is null, so later broadcasts or a second success check do
        // nothing.
        if(mWifiConnectReceiver == null) return;

        // The toast, cleanup and dismissal run through the handler in one posted block, so the
        // dialog is dismissed after the receiver is gone.
        mHandler.post(() -> {
            Utils.ShowToast(R.string.msg_wifi_connected_qr, 0);

            cleanupReceiver();

            if(isShowing())
            {
                dismiss();
            }
        });
    }

    /**
     * Unregister errors, such as the receiver no longer being registered, are swallowed, and the
     * field is nulled in finally either way.
     */
    private void cleanupReceiver()
    {
        if(mWifiConnectReceiver != null)
        {
            try {
                mActivity.unregisterReceiver(mWifiConnectReceiver);
            }
            catch (Exception ignored)
            {
            } finally {
                mWifiConnectReceiver = null;
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void connectUsingSuggestion(String SSID, String Password)
    {
        WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Priority 100 ranks this suggestion only among this app's own suggestions; no user
        // interaction is asked for.
        WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder()
                .setSsid(SSID)
                .setIsAppInteractionRequired(false)
                .setPriority(100);
        // An open network's code has no password, and the builder refuses an empty one.
        if(!TextUtils.isEmpty(Password)) builder.setWpa2Passphrase(Password);
        WifiNetworkSuggestion suggestion = builder.build();

        List<WifiNetworkSuggestion> suggestionsList = new ArrayList<>();
        suggestionsList.add(suggestion);
        // The same suggestion is removed before it is added, because adding an identical one again
        // is rejected as a duplicate.
        wifiManager.removeNetworkSuggestions(suggestionsList);

        // Only success is logged; any other status is ignored and the receiver keeps waiting.
        int status = wifiManager.addNetworkSuggestions(suggestionsList);
        if(status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS)
        {
            Log.d("WIFI_DEBUG", "Suggestion 등록 성공");
        }
    }

    private void connectAndroidOreoToPie(String SSID, String Password)
    {
        WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if(wifiManager != null)
        {
            // Before Q an app can still switch Wi-Fi on itself.
            if(!wifiManager.isWifiEnabled()) wifiManager.setWifiEnabled(true);

            WifiConfiguration wifiConfig = new WifiConfiguration();
            // The legacy configuration wants the SSID and passphrase in double quotes; an empty
            // password marks the network as open with no key management.
            wifiConfig.SSID = String.format("\"%s\"", SSID);
            if(TextUtils.isEmpty(Password)) wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            else wifiConfig.preSharedKey = String.format("\"%s\"", Password);

            // Adds the network, drops the current link, enables the new network with
            // attemptConnect true so others are disabled, and reconnects.
            int netId = wifiManager.addNetwork(wifiConfig);
            wifiManager.disconnect();
            wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();

            // The dialog closes right away; this path does not wait for the connection to come up.
            if(isShowing())
            {
                dismiss();
            }
        }
    }

    @Override
    public void dismiss() {

        // Saves before clearing, since saveServerConfig_ftp returns without writing once the list
        // is null.
        saveServerConfig_ftp();

        if(m_ftpHistory != null)
        {
            m_ftpHistory.clear();
            // After this, every null-checked use of the history in this class becomes a no-op,
            // including pending delete or edit popups.
            m_ftpHistory = null;
        }

        super.dismiss();
    }

    private void saveServerConfig_ftp()
    {
        if(m_ftpHistory == null)
            return;

        // Gson writes every field of each classFtpConnect, then the JSON is wrapped in Base64
        // before writing.
        String localJsonString = new Gson().toJson(m_ftpHistory);
        String encodedContent = Utils.base64Encoding(localJsonString);

        FileWriter writer;
        try {
            // Overwrites the whole file each time; a write error skips the deletion below and is
            // swallowed.
            writer = new FileWriter(new File(mActivity.getDir("ftp", Context.MODE_PRIVATE), m_sz_fileName));
            writer.write(encodedContent);
            writer.flush();
            writer.close();
            // Removes the copy that earlier versions kept in the folder the FTP server shares.
            new File(String.format("%s/%s", MyFtpUtils.getServerPath(mActivity, Environment.DIRECTORY_DOCUMENTS), m_sz_fileName)).delete();
        } catch(Exception ignored) {
        }
    }

    private void readServerConfig_ftp()
    {
        if(m_ftpHistory == null)
            return;

        FileInputStream fin = null;
        String content = null;

        try {
            // Kept in app-private storage, out of the folder the FTP server shares; an earlier
            // version's copy there is read until the first save.
            File file = new File(mActivity.getDir("ftp", Context.MODE_PRIVATE), m_sz_fileName);
            if(!file.exists())
                file = new File(String.format("%s/%s", MyFtpUtils.getServerPath(mActivity, Environment.DIRECTORY_DOCUMENTS), m_sz_fileName));

            fin = new FileInputStream(file);

            // available() on a file stream gives the bytes left, which is the whole file here, so
            // it is read into one buffer in a single call; an empty file skips parsing but still
            // sorts the empty list.
            final int n_read_size = fin.available();

            if(n_read_size > 0) {
                final byte[] buffer = new byte[n_read_size];
                fin.read(buffer);
                // Decoded with the platform default charset before the Base64 is undone.
                content = new String(buffer);

                if(!TextUtils.isEmpty(content)) {

                    String jsonstr = Utils.base64Decode(content);

                    // An unparsable payload is expected to give a null array, in which case
                    // nothing is added.
                    JSONArray jarray = UtilsJson.getJSONArray(jsonstr);
                    if(jarray != null)
                    {

                        final int Len = jarray.length();

                        for(int i = 0; i < Len ; i++)
                        {
                            JSONObject jobj = jarray.getJSONObject(i);

                            classFtpConnect ftpData = new classFtpConnect();

                            ftpData.nNo = UtilsJson.getInt(jobj, "nNo");
                            ftpData.host = UtilsJson.getString(jobj, "host");
                            ftpData.port = UtilsJson.getString(jobj, "port");
                            ftpData.user = UtilsJson.getString(jobj, "user");
                            ftpData.pw = UtilsJson.getString(jobj, "pw");
                            // The url is rebuilt from host and port rather than read from the
                            // file, so the key always matches the "ftp:host:port" form the connect
                            // button uses.
                            ftpData.url = String.format("ftp:%s:%s", ftpData.host, ftpData.port);
                            ftpData.buffer = UtilsJson.getString(jobj, "buffer");
                            ftpData.encode = UtilsJson.getString(jobj, "encode");
                            ftpData.isAnonymous = UtilsJson.getBoolean(jobj, "isAnonymous");
                            ftpData.date = UtilsJson.getLong(jobj, "date");

                            m_ftpHistory.add(ftpData);
                        }
                    }

                }
            }

            // Sorts newest first by the long date from MyFtpUtils.getDateTime; a missing file
            // throws before this, leaving the list empty.
            m_ftpHistory.sort((o1, o2) -> Long.compare(o2.date, o1.date));

            // Newest entry gets the highest number
            final int Len = m_ftpHistory.size();
            // Numbers run down from the size: three entries get 3, 2, 1, so the first and newest
            // row shows the highest number.
            int k = 0;
            for (classFtpConnect item : m_ftpHistory) {
                item.nNo = Len - k;
                k++;
            }

        } catch (Exception e) {

        } finally {

            if(fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {

                }
            }
        }
    }


    /**
     * Handles history-row requests: 1 connects with an entry, 2 asks to delete one, 3 opens an
     * edit popup; msg.obj is cast to classFtpConnect each time.
     */
    @Override
    public void rxHandleMessage(Message msg)
    {
        if( msg.what == 1 )
        {
            classFtpConnect ftpdata = (classFtpConnect)msg.obj;
            if(ftpdata != null)
            {
                // Refreshes the entry's date before connecting; when the object is one of the
                // history's entries, the save inside dismiss writes the new date, so it sorts
                // first next time.
                ftpdata.date = MyFtpUtils.getDateTime();

                if(m_myFtpControl != null)
                    m_myFtpControl.connect(ftpdata.host, ftpdata.port, ftpdata.user, ftpdata.pw, ftpdata.buffer, ftpdata.encode, ftpdata.isAnonymous);
            }

            // The dialog is dismissed even when the object is null and nothing was connected.
            if(isShowing()){
                dismiss();
            }
        }
        else if( msg.what == 2 )
        {
            final classFtpConnect ftpdata = (classFtpConnect)msg.obj;
            if(ftpdata != null)
            {
                final String _sz_name = String.format(Locale.US, "[NO. %02d] %s",
                        ftpdata.nNo, ftpdata.url);

                String _sz_message = String.format(mActivity.getString(R.string.str_popup_delete_message),
                        _sz_name);

                MaterialAlertDialogBuilder _delete_notice = new MaterialAlertDialogBuilder(mActivity);
                _delete_notice.setTitle(R.string.str_popup_delete_title);
                _delete_notice.setMessage(_sz_message);
                _delete_notice.setPositiveButton(R.string.str_popup_delete_confirm,  new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if(m_ftpHistory != null) {

                            // Removes by equals and renumbers 1..n in list order; the change
                            // reaches the file only when the dialog is dismissed.
                            m_ftpHistory.remove(ftpdata);

                            int no = 0;
                            for (classFtpConnect item : m_ftpHistory) {
                                no++;

                                item.nNo = no;
                            }

                            if(m_ftpConnectSettingsListAdapter != null) {
                                m_ftpConnectSettingsListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
                _delete_notice.setNegativeButton(R.string.str_popup_cancel2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = _delete_notice.create();
                dialog.show();

                Button _button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // The confirm button is recoloured red after show, since the dialog's buttons are
                // only reachable once it has been shown.
                _button.setTextColor(Color.parseColor("#D32F2F"));
            }
        }
        else if( msg.what == 3 )
        {
            final classFtpConnect ftpdata = (classFtpConnect)msg.obj;
            if(ftpdata != null)
            {
                LayoutInflater li = getLayoutInflater();
                // Inflated without a parent because the view is handed to the dialog builder.
                View view = li.inflate(R.layout.server_ftp_modify_dialog, null);
                if(view != null)
                {
                    // One-element arrays let the spinner listeners change these captured values;
                    // they are copied into the entry only on update.
                    final String[] _sz_ftp_buffer = {ftpdata.buffer};
                    final String[] _sz_ftp_encode = {ftpdata.encode};

                    EditText et_radio_host = view.findViewById(R.id.et_radio_host);
                    if(et_radio_host != null)
                    {
                        et_radio_host.setText(ftpdata.host);

                        et_radio_host.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        et_radio_host.setOnEditorActionListener((v, actionId, event) -> {
                            boolean handled = false;

                            if((actionId == EditorInfo.IME_ACTION_DONE)
                                    || (actionId == EditorInfo.IME_NULL)
                                    || (actionId == EditorInfo.IME_ACTION_PREVIOUS)
                                    || (actionId == EditorInfo.IME_ACTION_NEXT)){

                                Utils.HideKeyboard(v);

                                handled = true;
                            }
                            return handled;
                        });
                    }

                    EditText et_radio_port = view.findViewById(R.id.et_radio_port);
                    if(et_radio_port != null)
                    {
                        et_radio_port.setText(ftpdata.port);

                        et_radio_port.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        et_radio_port.setOnEditorActionListener((v, actionId, event) -> {
                            boolean handled = false;

                            if((actionId == EditorInfo.IME_ACTION_DONE)
                                    || (actionId == EditorInfo.IME_NULL)
                                    || (actionId == EditorInfo.IME_ACTION_PREVIOUS)
                                    || (actionId == EditorInfo.IME_ACTION_NEXT)){

                                Utils.HideKeyboard(v);

                                handled = true;
                            }
                            return handled;
                        });
                    }

                    EditText et_radio_user = view.findViewById(R.id.et_radio_user);
                    if(et_radio_user != null)
                    {
                        et_radio_user.setText(ftpdata.user);

                        et_radio_user.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        et_radio_user.setOnEditorActionListener((v, actionId, event) -> {
                            boolean handled = false;

                            if((actionId == EditorInfo.IME_ACTION_DONE)
                                    || (actionId == EditorInfo.IME_NULL)
                                    || (actionId == EditorInfo.IME_ACTION_PREVIOUS)
                                    || (actionId == EditorInfo.IME_ACTION_NEXT)){

                                Utils.HideKeyboard(v);

                                handled = true;
                            }
                            return handled;
                        });
                    }

                    EditText et_radio_pw = view.findViewById(R.id.et_radio_pw);
                    if(et_radio_pw != null)
                    {
                        et_radio_pw.setText(ftpdata.pw);

                        et_radio_pw.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        et_radio_pw.setOnEditorActionListener((v, actionId, event) -> {
                            boolean handled = false;

                            if((actionId == EditorInfo.IME_ACTION_DONE)
                                    || (actionId == EditorInfo.IME_NULL)
                                    || (actionId == EditorInfo.IME_ACTION_PREVIOUS)
                                    || (actionId == EditorInfo.IME_ACTION_NEXT)){

                                Utils.HideKeyboard(v);

                                handled = true;
                            }
                            return handled;
                        });
                    }

                    final CheckBox ck_any = view.findViewById(R.id.ck_anonymous);
                    if(ck_any != null)
                    {
                        // The listener is set before setChecked so the stored anonymous state
                        // disables the fields at once; it changes no preference and no static
                        // flag.
                        ck_any.setOnCheckedChangeListener((buttonView, isChecked) -> {

                            if(isChecked) {
                                if(et_radio_user != null) et_radio_user.setEnabled(false);
                                if(et_radio_pw != null) et_radio_pw.setEnabled(false);
                            }
                            else {
                                if(et_radio_user != null) et_radio_user.setEnabled(true);
                                if(et_radio_pw != null) et_radio_pw.setEnabled(true);
                            }
                        });
                        ck_any.setChecked(ftpdata.isAnonymous);
                    }

                    List<String> buffer_list = new ArrayList<>();
                    buffer_list.add("1024");
                    buffer_list.add("2048");
                    buffer_list.add("4096");
                    buffer_list.add("8192");
                    buffer_list.add("16384");

                    final ArrayAdapter<String> buf_adapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item_large, buffer_list);
                    buf_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    Spinner spinner_ftp_buffer = view.findViewById(R.id.spinner_ftp_buffer);
                    if(spinner_ftp_buffer != null)
                    {
                        spinner_ftp_buffer.setAdapter(buf_adapter);

                        for(int i=0; i<buffer_list.size(); i++)
                        {
                            // The entry's stored buffer must match a list item exactly to be
                            // preselected; otherwise the spinner starts on its first item.
                            if(_sz_ftp_buffer[0].equals(buffer_list.get(i)))
                            {
                                spinner_ftp_buffer.setSelection(i);
                                break;
                            }
                        }

                        spinner_ftp_buffer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                _sz_ftp_buffer[0] = buf_adapter.getItem(position);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }

                    List<String> encode_list = new ArrayList<>();
                    encode_list.add("AUTO");
                    encode_list.add("UTF-8");
                    encode_list.add("CP949");
                    encode_list.add("ISO-8859-1");
                    encode_list.add("Shift-JIS");

                    final ArrayAdapter<String> enc_adapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item_large, encode_list);
                    enc_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    Spinner spinner_ftp_encode = view.findViewById(R.id.spinner_ftp_encode);
                    if(spinner_ftp_encode != null)
                    {
                        spinner_ftp_encode.setAdapter(enc_adapter);

                        for(int i=0; i<encode_list.size(); i++)
                        {
                            if(_sz_ftp_encode[0].equals(encode_list.get(i)))
                            {
                                spinner_ftp_encode.setSelection(i);
                                break;
                            }
                        }

                        spinner_ftp_encode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                _sz_ftp_encode[0] = enc_adapter.getItem(position);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }

                    // The popup's buttons live inside the inflated view, so their listeners call
                    // dismiss on this dialog themselves.
                    AlertDialog dialog = new MaterialAlertDialogBuilder(mActivity)
                            .setTitle(R.string.str_popup_modify_title_e)
                            .setView(view)
                            .create();

                    Button update = view.findViewById(R.id.btn_popup_update);
                    Button cancel = view.findViewById(R.id.btn_popup_cancel);
                    // Finds the entry by equals and applies the same validation order as the
                    // connect button; a failed check returns from the listener with the popup
                    // still open. If no entry matches, the popup just closes.
                    update.setOnClickListener(v -> {
                        if (m_ftpHistory != null) {
                            try {
                                for (classFtpConnect item : m_ftpHistory) {
                                    if (item.equals(ftpdata)) {

                                        final boolean is_any = (ck_any != null) && ck_any.isChecked();
                                        String host = "";
                                        String port = "";
                                        String user = "";
                                        String pw = "";

                                        if (et_radio_host != null)
                                            host = et_radio_host.getText().toString();

                                        if (et_radio_port != null)
                                            port = et_radio_port.getText().toString();

                                        if (et_radio_user != null)
                                            user = et_radio_user.getText().toString();

                                        if (et_radio_pw != null)
                                            pw = et_radio_pw.getText().toString();

                                        if (TextUtils.isEmpty(host)) {
                                            Utils.ShowSnackbar("Please enter host address", 0);
                                            return;
                                        } else if (TextUtils.isEmpty(port)) {
                                            Utils.ShowSnackbar("Please enter port number", 0);
                                            return;
                                        } else if (!is_any) {
                                            if (TextUtils.isEmpty(user)) {
                                                Utils.ShowSnackbar("Please enter User ID", 0);
                                                return;
                                            }
                                            if (TextUtils.isEmpty(pw)) {
                                                Utils.ShowSnackbar("Please enter password", 0);
                                                return;
                                            }
                                        }

                                        // The entry is changed in place, so its number and
                                        // position stay; the url is rebuilt and the date
                                        // refreshed, and the file is written at the next dismiss
                                        // of the main dialog.
                                        item.host = host;
                                        item.port = port;
                                        item.user = user;
                                        item.pw = pw;
                                        item.url = String.format("ftp:%s:%s", item.host, item.port);
                                        item.buffer = _sz_ftp_buffer[0];
                                        item.encode = _sz_ftp_encode[0];
                                        item.isAnonymous = is_any;
                                        item.date = MyFtpUtils.getDateTime();

                                        if (m_ftpConnectSettingsListAdapter != null) {
                                            m_ftpConnectSettingsListAdapter.notifyDataSetChanged();
                                        }

                                        break;
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }

                        dialog.dismiss();
                    });

                    cancel.setOnClickListener(v -> dialog.dismiss());

                    dialog.show();

                    // In landscape the popup is given 90% of the screen height, set after show so
                    // that the window exists; a 1080-pixel-high screen gives 972.
                    final int Orientation = mActivity.getResources().getConfiguration().orientation;
                    if (Orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                        layoutParams.copyFrom(dialog.getWindow().getAttributes());
                        layoutParams.height = (int) (mActivity.getResources().getDisplayMetrics().heightPixels * 0.9);
                        dialog.getWindow().setAttributes(layoutParams);
                    }


                }
            }
        }
    }
}
