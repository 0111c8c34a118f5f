/*
 * Hosts a two-pane file manager that shows a local folder and a remote FTP folder, and lets the
 * user start an on-device FTP server and connect as an FTP client. onCreate builds one
 * MyFtpControl and two explorers on the shared mUiHandler, and wires every toolbar button to them.
 * Server state arrives through onReceiveResult from the started service, and client state arrives
 * through rxHandleMessage. The flags m_is_server and m_is_ftp record both states, and the buttons,
 * the remote-pane guards and the screen-on flag all read them. System pickers and the QR scanner
 * return through launchers that are registered as fields, and their results are handed to
 * LocalExplorer.
 */
package kr.co.tordevex.myps2.ftp;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import kr.co.tordevex.myps2.BackPressCloseHandler;
import kr.co.tordevex.myps2.ParentActivity;
import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.ftp.local.FtpConnectSettings;
import kr.co.tordevex.myps2.ftp.local.LocalExplorer;
import kr.co.tordevex.myps2.ftp.remote.RemoteExplorer;
import kr.co.tordevex.myps2.utilsmy.Utils;

/**
 * Implements the service result callback so that server start, stop and error codes come back to
 * onReceiveResult on mUiHandler.
 */
public class MyFtpActivity extends ParentActivity implements ServerMuxingResultReceiver.Receiver {

    /**
     * Set true only when the service reports code 100, and set false on stop, on code 101 and on
     * code -100.
     */
    private boolean m_is_server;
    /**
     * Set true only by message 200 and false by messages 201 and -200 or by a local stop, so a
     * connection attempt is not counted until the client reports success.
     */
    private boolean m_is_ftp;

    private Button m_btn_ftp;

    /**
     * Connection dialog for the client, which is also the target of scanned QR contents; a new
     * instance replaces it each time the client dialog opens.
     */
    private FtpConnectSettings m_ftpConnectSettings;

    /**
     * Settings dialog, kept so that a rotation can dismiss it and open a fresh one.
     */
    private MyFtpSettings m_settings;

    /**
     * Shared by both explorers and the path labels; closeFtp sets it to null, after which every
     * null-guarded call on it does nothing.
     */
    private MyFtpControl mMyFtpControl;

    /**
     * Both explorers are set to null by closeFtp, so the null checks in the click handlers keep
     * later taps from reaching closed explorers.
     */
    private LocalExplorer mLocalExplorer;
    private RemoteExplorer mRemoteExplorer;
    private Button m_btn_server;
    private TextView m_tv_ftp_url;

    private ConstraintLayout m_topBarContainer;
    private View m_topBar;
    private View m_contentDivider;
    private LinearLayout m_llCenterContent;

    /**
     * Passed to the server service in the start intent so that the service can report codes back
     * to this activity.
     */
    private ServerMuxingResultReceiver resultReceiver;

    /**
     * Bottom bar for multi-select delete and upload; whether it is visible decides if
     * requestSelectReset has any work to do.
     */
    private CardView m_ll_local_del_select;
    /**
     * Kept so that a second QR tap or a rotation replaces the open barcode dialog instead of
     * stacking another on top.
     */
    private AlertDialog m_mainBarcodeDialog;

    /**
     * Handles the back press when no selection mode is active, with the FTP-specific message
     * string.
     */
    private BackPressCloseHandler m_backPressCloseHandler;

    // 업로드 다이얼로그 인스턴스를 저장할 멤버 변수
    private AlertDialog m_uploadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, and the controller and explorers
        // are built before their init calls further down.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_ftp_main);

        mMyFtpControl = new MyFtpControl(mUiHandler);

        // Both explorers are created before either is initialised, because each init call needs
        // the other explorer's result receiver.
        mLocalExplorer = new LocalExplorer(mUiHandler);
        mRemoteExplorer = new RemoteExplorer(mUiHandler);

        ConstraintLayout rootLayout = findViewById(R.id.rl_server_main);

        if (rootLayout != null) {
            // Screen-on starts off here; updateScreenLock alone adds or clears the window flag
            // afterwards, based on server state and preferences.
            rootLayout.setKeepScreenOn(false);
        }

        Utils.setOnApplyWindowInsetsListener(rootLayout, true);

        m_backPressCloseHandler = new BackPressCloseHandler(this, R.string.backbutton_ftp);

        // The callback is always enabled, so back never falls through to the default behaviour: it
        // first leaves local selection mode and hides the menu and delete bars, and only when no
        // selection is active does it go to the close handler.
        OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mLocalExplorer != null && mLocalExplorer.isSelectionMode()) {
                    mLocalExplorer.exitSelectionMode();
                    Button btnMenu = findViewById(R.id.btn_enter_menubar);
                    if (btnMenu != null) btnMenu.setVisibility(View.GONE);
                    if (m_ll_local_del_select != null) m_ll_local_del_select.setVisibility(View.GONE);
                } else {
                    if (m_backPressCloseHandler != null) m_backPressCloseHandler.onBackPressed();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // The notification permission is requested only on API 33 and above; request code 150
            // has no branch in onRequestPermissionsResult, so its answer is not acted on here.
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 150);
        }

        // The receiver posts through mUiHandler, so service callbacks run on the same handler as
        // the rest of the UI code.
        resultReceiver = new ServerMuxingResultReceiver(mUiHandler);
        resultReceiver.setReceiver(this);

        // The server config must be read before setLocalFtpUrl and the button handlers, because
        // those read getFtpServerConfig().local_ftp and homepage_roms.
        MyFtpUtils.readServerConfig(getApplicationContext());
        MyFtpUtils.getNetworkURL(getApplicationContext());
        // Registers mBroadcastReceiver for the connectivity and battery actions it handles;
        // onDestroy unregisters it through the same call with false.
        MyFtpUtils.setBroadcastReceiver(getApplicationContext(), mBroadcastReceiver, true);

        m_tv_ftp_url = findViewById(R.id.tv_ftp_url);
        setLocalFtpUrl();

        // The path labels are given to the controller before the explorers start, so listing
        // either side can update them.
        if (mMyFtpControl != null)
            mMyFtpControl.init(findViewById(R.id.tv_local_path), findViewById(R.id.tv_remote_path));
        if (mLocalExplorer != null && mRemoteExplorer != null) {
            Button menubar = findViewById(R.id.btn_enter_menubar);
            // Each explorer receives the other's result receiver, so a transfer started in one
            // pane can tell the other pane to refresh.
            mLocalExplorer.init(findViewById(R.id.local_folder), menubar, mMyFtpControl, mRemoteExplorer.getResultReceiver());
            mRemoteExplorer.init(findViewById(R.id.remote_folder), mMyFtpControl, mLocalExplorer.getResultReceiver());
        }

        ImageButton btnFtpFinish = findViewById(R.id.btn_ftp_finish);
        if (btnFtpFinish != null) {
            // Stops the server and releases the explorers and the controller before the activity
            // finishes, the same teardown onDestroy runs.
            btnFtpFinish.setOnClickListener(v -> {
                closeFtp();
                finish();
            });
        }

        ImageButton btnBarcode = findViewById(R.id.btn_qrcode);
        if (btnBarcode != null) {
            btnBarcode.setOnClickListener(v -> {
                // A showing barcode dialog is dismissed first, so repeated taps never leave two
                // dialogs open.
                if (m_mainBarcodeDialog != null && m_mainBarcodeDialog.isShowing()) m_mainBarcodeDialog.dismiss();
                m_mainBarcodeDialog = MyFtpUtils.showBarcodeAlertDialog(this, MyFtpUtils.getFtpServerConfig().local_ftp);
            });
        }

        ImageButton btnFileHomepage = findViewById(R.id.btn_file_homepage);
        if (btnFileHomepage != null) {
            btnFileHomepage.setOnClickListener(v -> Utils.execCustomTabsIntent(MyFtpUtils.getFtpServerConfig().homepage_roms));
        }

        ImageButton btnFileBrowser = findViewById(R.id.btn_file_browser);
        if (btnFileBrowser != null) {
            btnFileBrowser.setOnClickListener(v -> {
                // Tries, in order, the device vendor's file manager opened at the public Downloads
                // folder (only when the manufacturer string matches and the intent resolves), then
                // the system downloads view, then a generic content chooser; any exception ends in
                // an error snackbar.
                try {
                    boolean handled = false;
                    if ("samsung".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
                        Intent intent = new Intent("samsung.myfiles.intent.action.LAUNCH_MY_FILES");
                        intent.putExtra("samsung.myfiles.intent.extra.START_PATH", android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getPath());
                        intent.setPackage("com.sec.android.app.myfiles");
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                            handled = true;
                        }
                    }
                    if (!handled) {
                        Intent intent = new Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS);
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);
                            chooser.setType("*/*");
                            startActivity(Intent.createChooser(chooser, getString(R.string.str_title_file_browser_chooser)));
                        }
                    }
                } catch (Exception e) {
                    Utils.ShowSnackbar(R.string.str_msg_file_browser_error, 0);
                }
            });
        }

        ImageButton btnSettings = findViewById(R.id.btn_settings);
        if (btnSettings != null) {
            btnSettings.setOnClickListener(v -> {
                // A new settings dialog is built on every tap and kept in m_settings, so rotation
                // handling can find the one that is showing.
                m_settings = new MyFtpSettings(MyFtpActivity.this, m_tv_ftp_url, mUiHandler);
                m_settings.show();
            });
        }

        ImageButton btnLocalHome = findViewById(R.id.button_local_home);
        if (btnLocalHome != null) {
            btnLocalHome.setOnClickListener(v -> {
                // Every button that changes the listing first clears any active multi-select, so
                // stale selections never apply to a new folder.
                requestSelectReset();
                if (mMyFtpControl != null) {
                    mMyFtpControl.removeLocalPath();
                    if (mLocalExplorer != null) mLocalExplorer.requestListFiles();
                }
                // The preference defaults to false, so the explanatory dialog appears until the
                // user picks "don't show", and after that only a short guide bubble appears on the
                // button.
                if (!Utils.getBooleanPref(getApplicationContext(), "local_home_gone", false)) {
                    String path = MyFtpUtils.getServerPath(getApplicationContext(), "");
                    String msg = getString(R.string.str_msg_moved_to_root) + "\n\n" + getString(R.string.str_msg_current_path, path);
                    new MaterialAlertDialogBuilder(MyFtpActivity.this).setIcon(R.drawable.vector_ftp_home).setTitle(R.string.str_ftp_local_home).setMessage(msg).setPositiveButton(R.string.str_popup_ok, (dialog, which) -> dialog.dismiss()).setNegativeButton(R.string.str_ftp_popup_dontshow, (dialog, which) -> { Utils.setBooleanPref(getApplicationContext(), "local_home_gone", true); dialog.dismiss(); }).setCancelable(false).show();
                } else {
                    Utils.showStartGuide(btnLocalHome, R.string.str_toast_moved_to_home, 2000, null);
                }
            });
        }

        ImageButton btnLocalNewFolder = findViewById(R.id.btn_local_newfolder);
        if (btnLocalNewFolder != null) {
            btnLocalNewFolder.setOnClickListener(v -> {
                requestSelectReset();
                if (mLocalExplorer != null) mLocalExplorer.requestCreateNewFolder();
            });
        }

        ImageButton btnLocalNewFile = findViewById(R.id.btn_local_newfile);
        if (btnLocalNewFile != null) {
            btnLocalNewFile.setOnClickListener(v -> {
                requestSelectReset();
                if (mLocalExplorer != null) mLocalExplorer.requestCreateNewFile();
            });
        }

        ImageButton btnLocalUpFolder = findViewById(R.id.btn_local_upfolder);
        if (btnLocalUpFolder != null) {
            btnLocalUpFolder.setOnClickListener(v -> {
                // Unlike the other local buttons, going up a folder does not reset the selection
                // first; the button is passed so the explorer can anchor feedback to it.
                if (mLocalExplorer != null) mLocalExplorer.requestUpFolder(btnLocalUpFolder);
            });
        }

        ImageButton btnLocalRefresh = findViewById(R.id.btn_local_refresh);
        if (btnLocalRefresh != null) {
            btnLocalRefresh.setOnClickListener(v -> {
                requestSelectReset();
                if (mLocalExplorer != null) mLocalExplorer.requestListFiles();
            });
        }

        ImageButton btnLocalSort = findViewById(R.id.btn_local_sort);
        if (btnLocalSort != null) {
            btnLocalSort.setOnClickListener(v -> {
                requestSelectReset();
                if (mLocalExplorer != null) {
                    // requestSort returns the new direction: true shows the up-arrow icon and
                    // false the down-arrow icon.
                    if (mLocalExplorer.requestSort()) btnLocalSort.setImageResource(R.drawable.vector_ftp_sort_up);
                    else btnLocalSort.setImageResource(R.drawable.vector_ftp_sort_dn);
                }
            });
        }

        // Assigned here but declared near setMainFocus, which gives this button the focus whenever
        // the window regains focus.
        mBtnLocalSelect = findViewById(R.id.btn_local_select);
        mBtnLocalSelect.setOnClickListener(v -> {
            requestSelectReset();
            // An AtomicReference serves as a mutable holder that the checkbox listener and both
            // button lambdas can share, since a lambda can only capture effectively final locals;
            // it starts from the saved "ftp_use_folder" preference.
            final AtomicReference<Boolean> useFolderRef = new AtomicReference<>(Utils.getBooleanPref(getApplicationContext(), "ftp_use_folder", false));

            try {
                View customView = getLayoutInflater().inflate(R.layout.ftp_upload_dialog, null, false);

                // The dialog is created before the button listeners are attached because those
                // listeners dismiss m_uploadDialog.
                m_uploadDialog = new MaterialAlertDialogBuilder(MyFtpActivity.this)
                        .setView(customView)
                        .create();

                // 1. 폴더 사용 체크박스
                CheckBox cbFolder = customView.findViewById(R.id.cb_use_folder);
                cbFolder.setChecked(useFolderRef.get());
                // Every toggle is saved at once, so the next time the dialog opens it starts with
                // the last choice.
                cbFolder.setOnCheckedChangeListener((compoundButton, checked) -> {
                    useFolderRef.set(checked);
                    Utils.setBooleanPref(getApplicationContext(), "ftp_use_folder", checked);
                });

                // 확인 버튼: 업로드, 중립 버튼: 로컬 복사
                customView.findViewById(R.id.custom_btn_positive).setOnClickListener(view -> {
                    // The current folder-or-file choice is read at click time, so a toggle made
                    // just before pressing the button is honoured.
                    handleUploadSelection(useFolderRef.get(), true);
                    m_uploadDialog.dismiss();
                });
                customView.findViewById(R.id.custom_btn_neutral).setOnClickListener(view -> {
                    handleUploadSelection(useFolderRef.get(), false);
                    m_uploadDialog.dismiss();
                });
                customView.findViewById(R.id.custom_btn_close).setOnClickListener(view -> m_uploadDialog.dismiss());

                // Focus goes to the local-copy button once the window exists, which gives key
                // navigation a defined starting point.
                m_uploadDialog.setOnShowListener(dialog -> {
                    Button neutralBtn = m_uploadDialog.findViewById(R.id.custom_btn_neutral);
                    if(neutralBtn != null) {
                        neutralBtn.setFocusable(true);
                        neutralBtn.setFocusableInTouchMode(true);
                        neutralBtn.requestFocus();
                    }
                });

                // Resizing runs after show, because the dialog window and its decor view are ready
                // only then.
                m_uploadDialog.show();
                resizeDialog(m_uploadDialog);

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        ImageButton btnRemoteHome = findViewById(R.id.button_remote_home);
        if (btnRemoteHome != null) {
            btnRemoteHome.setOnClickListener(v -> {
                requestSelectReset();
                if (mMyFtpControl != null) {
                    mMyFtpControl.removeRemotePath();
                    // The remote list is fetched only when the controller reports a connected
                    // client; the stored remote path is cleared either way.
                    if (mMyFtpControl.isFTPClient() && mRemoteExplorer != null) mRemoteExplorer.requestListFiles();
                }
                if (!Utils.getBooleanPref(getApplicationContext(), "remote_home_gone", false)) {
                    String msg = getString(R.string.str_msg_remote_moved_to_root) + "\n\n/";
                    // Same show-once pattern as the local home button, but keyed on
                    // "remote_home_gone" and cancelable, and the message shows "/" as the new
                    // remote path.
                    new MaterialAlertDialogBuilder(MyFtpActivity.this).setIcon(R.drawable.vector_ftp_home).setTitle(R.string.str_ftp_remote_home).setMessage(msg).setPositiveButton(R.string.str_popup_ok, (dialog, which) -> dialog.dismiss()).setNegativeButton(R.string.str_ftp_popup_dontshow, (dialog, which) -> { Utils.setBooleanPref(getApplicationContext(), "remote_home_gone", true); dialog.dismiss(); }).show();
                } else {
                    Utils.showStartGuide(btnRemoteHome, R.string.str_toast_remote_moved_to_home, 2000, null);
                }
            });
        }

        ImageButton btnRemoteNewFolder = findViewById(R.id.btn_remote_newfolder);
        if (btnRemoteNewFolder != null) {
            btnRemoteNewFolder.setOnClickListener(v -> {
                requestSelectReset();
                // All remote actions are gated on m_is_ftp, so before message 200 arrives they
                // only show a not-connected snackbar.
                if (m_is_ftp && mRemoteExplorer != null) mRemoteExplorer.requestCreateNewFolder();
                else Utils.ShowSnackbar(R.string.str_ftp_not_connected, 0);
            });
        }

        ImageButton btnRemoteNewFile = findViewById(R.id.btn_remote_newfile);
        if (btnRemoteNewFile != null) {
            btnRemoteNewFile.setOnClickListener(v -> {
                requestSelectReset();
                if (m_is_ftp && mRemoteExplorer != null) mRemoteExplorer.requestCreateNewFile();
                else Utils.ShowSnackbar(R.string.str_ftp_not_connected, 0);
            });
        }

        ImageButton btnRemoteUpFolder = findViewById(R.id.btn_remote_upfolder);
        if (btnRemoteUpFolder != null) {
            btnRemoteUpFolder.setOnClickListener(v -> {
                if (m_is_ftp && mRemoteExplorer != null) mRemoteExplorer.requestUpFolder(btnRemoteUpFolder);
                else Utils.ShowSnackbar(R.string.str_ftp_not_connected, 0);
            });
        }

        ImageButton btnRemoteRefresh = findViewById(R.id.btn_remote_refresh);
        if (btnRemoteRefresh != null) {
            btnRemoteRefresh.setOnClickListener(v -> {
                requestSelectReset();
                if (m_is_ftp && mRemoteExplorer != null) mRemoteExplorer.requestListFiles();
                else Utils.ShowSnackbar(R.string.str_ftp_not_connected, 0);
            });
        }

        ImageButton btnRemoteSort = findViewById(R.id.btn_remote_sort);
        if (btnRemoteSort != null) {
            btnRemoteSort.setOnClickListener(v -> {
                requestSelectReset();
                if (m_is_ftp && mRemoteExplorer != null) {
                    if (mRemoteExplorer.requestSort()) btnRemoteSort.setImageResource(R.drawable.vector_ftp_sort_up);
                    else btnRemoteSort.setImageResource(R.drawable.vector_ftp_sort_dn);
                } else Utils.ShowSnackbar(R.string.str_ftp_not_connected, 0);
            });
        }

        m_btn_server = findViewById(R.id.btn_server);
        m_btn_ftp = findViewById(R.id.btn_ftp);

        if (m_btn_server != null) {
            m_btn_server.setOnClickListener(v -> ftpStartServer());

            // Posted so that it runs after layout, when the anchor view has a position; no guide
            // appears while the server is already running.
            m_btn_server.post(() -> {
                if (isServerRunning()) return;

                // Guides run in a chain, server (1/3), then client (2/3), then import (3/3), each
                // starting 500 ms after the previous one closes; TooltipManager can skip any step
                // and the chain moves on to the next.
                if (TooltipManager.shouldShowServerTooltip(this)) {
                    String msg = "(1/3) " + getString(R.string.str_guide_start_server);
                    Utils.showStartGuide(m_btn_server, msg, 5000, () -> {
                        mUiHandler.postDelayed(() -> {
                            showSequentialClientGuide(m_btn_ftp);
                        }, 500);
                    });
                } else {
                    showSequentialClientGuide(m_btn_ftp);
                }
            });
        }

        // The FTP button toggles: it disconnects when connected and otherwise opens the connection
        // dialog.
        if (m_btn_ftp != null) m_btn_ftp.setOnClickListener(v -> ftpClientDialog());

        m_ll_local_del_select = findViewById(R.id.ll_local_del_select);
        // The delete and upload bar starts hidden; the explorer's selection mode and
        // setVisibilityLocalDelete decide later whether it shows.
        setVisibilityLocalDelete(false);
        AppCompatButton btnDelSelectCancel = findViewById(R.id.btn_del_select_cancel);
        if (btnDelSelectCancel != null) btnDelSelectCancel.setOnClickListener(v -> requestSelectReset());
        AppCompatButton btnDelSelectAll = findViewById(R.id.btn_del_select_all);
        if (btnDelSelectAll != null) btnDelSelectAll.setOnClickListener(v -> { if (mLocalExplorer != null) mLocalExplorer.requestSelectCheckAll(btnDelSelectAll); });
        AppCompatTextView btnDelSelectDel = findViewById(R.id.btn_del_select_del);
        // When the listing holds more than one entry, delete needs at least one checked item and a
        // confirmation dialog, and with nothing checked a red snackbar appears; with one entry or
        // none, requestSelectDelete is called at once without confirmation.
        if (btnDelSelectDel != null) btnDelSelectDel.setOnClickListener(v -> { if (mLocalExplorer != null) { if (mLocalExplorer.listFileSize() > 1) { if (mLocalExplorer.isSelectFiles()) alertSelectDelete(); else { Utils.showCustomSnackbar(R.string.str_ftp_delete_not_select, Color.parseColor("#FF4757"), null); } } else { mLocalExplorer.requestSelectDelete(); } } });
        AppCompatTextView btnDelSelectUp = findViewById(R.id.btn_del_select_up);
        // Mirrors the delete bar: with more than one entry, upload needs a selection and
        // confirmation, and otherwise requestSelectUpload is called directly.
        if (btnDelSelectUp != null) btnDelSelectUp.setOnClickListener(v -> { if (mLocalExplorer != null) { if (mLocalExplorer.listFileSize() > 1) { if (mLocalExplorer.isSelectFiles()) alertSelectUpload(); else { Utils.showCustomSnackbar(R.string.str_ftp_upload_not_select, Color.parseColor("#457CCE"), null); } } else { mLocalExplorer.requestSelectUpload(); } } });

        Utils.applySophisticatedEffect(btnFileHomepage, btnFileBrowser, btnBarcode, btnSettings);

        // Shows or hides the free-space label according to the server config that was loaded
        // earlier.
        refreshStorageSize();

        m_topBar = findViewById(R.id.top_bar);
        m_topBarContainer = findViewById(R.id.top_bar_container);
        m_llCenterContent = findViewById(R.id.ll_center_content);
        // The divider is taken as the second child of the center container before any re-layout,
        // because both layout methods remove all children and re-add this saved reference.
        m_contentDivider = m_llCenterContent.getChildAt(1);

        int currentOrientation = getResources().getConfiguration().orientation;
        // Applies the layout for the starting orientation; rotations later call updateUI again
        // from onConfigurationChanged.
        updateUI(currentOrientation);
    }

    /**
     * Launchers are registered as field initialisers because the activity result API requires
     * registration before the activity is started. This one receives a document-tree URI string
     * from the folder picker and hands it to the local copy.
     */
    public final ActivityResultLauncher<Intent> startActivityResultLocalFolderCopy = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            try {
                Intent data = result.getData();
                if (data != null) {
                    String path = data.getDataString();
                    if (!TextUtils.isEmpty(path) && mLocalExplorer != null) mLocalExplorer.requestLocalCopySelectFolder(path);
                }
            } catch (Exception e) {}
        }
    });

    /**
     * A multi-file pick arrives as ClipData: three chosen files give a list of three URIs, with
     * any null URI skipped, and an empty list does nothing. A single pick arrives as the data URI,
     * and its display name is looked up first. Failures are swallowed.
     */
    public final ActivityResultLauncher<Intent> startActivityResultLocalFileCopy = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            try {
                Intent data = result.getData();
                if (data != null) {
                    ClipData clip = data.getClipData();
                    if (clip != null) {
                        ArrayList<Uri> list = new ArrayList<>();
                        for (int i = 0; i < clip.getItemCount(); i++) { Uri uri = clip.getItemAt(i).getUri(); if (uri != null) list.add(uri); }
                        if (!list.isEmpty() && mLocalExplorer != null) mLocalExplorer.requestLocalCopySelectFileMulti(list);
                    } else {
                        String path = data.getDataString();
                        if (!TextUtils.isEmpty(path) && mLocalExplorer != null) {
                            String fileName = MyFtpUtils.getDisplayNameFromUri(getApplicationContext(), data.getData());
                            mLocalExplorer.requestLocalCopySelectFile(path, fileName);
                        }
                    }
                }
            } catch (Exception e) {}
        }
    });

    /**
     * Same as the folder copy launcher, except that the chosen tree URI starts an upload instead
     * of a local copy.
     */
    public final ActivityResultLauncher<Intent> startActivityResultLocalFolderUpload = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            try {
                Intent data = result.getData();
                if (data != null) {
                    String path = data.getDataString();
                    if (!TextUtils.isEmpty(path) && mLocalExplorer != null) mLocalExplorer.requestUploadSelectFolder(path);
                }
            } catch (Exception e) {}
        }
    });

    /**
     * Same ClipData-or-single-URI handling as the file copy launcher, routed to the upload
     * requests.
     */
    public final ActivityResultLauncher<Intent> startActivityResultLocalFileUpload = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            try {
                Intent data = result.getData();
                if (data != null) {
                    ClipData clip = data.getClipData();
                    if (clip != null) {
                        ArrayList<Uri> list = new ArrayList<>();
                        for (int i = 0; i < clip.getItemCount(); i++) { Uri uri = clip.getItemAt(i).getUri(); if (uri != null) list.add(uri); }
                        if (!list.isEmpty() && mLocalExplorer != null) mLocalExplorer.requestUploadSelectFileMulti(list);
                    } else {
                        String path = data.getDataString();
                        if (!TextUtils.isEmpty(path) && mLocalExplorer != null) {
                            String fileName = MyFtpUtils.getDisplayNameFromUri(getApplicationContext(), data.getData());
                            mLocalExplorer.requestUploadSelectFile(path, fileName);
                        }
                    }
                }
            } catch (Exception e) {}
        }
    });

    /**
     * Null contents mean the scan was cancelled; otherwise the scanned text goes to the open
     * connection dialog, and is dropped if no dialog exists.
     */
    public final ActivityResultLauncher<ScanOptions> startActivityResultFtpConnect = registerForActivityResult(new ScanContract(), result -> {
        if (result.getContents() == null) Utils.ShowToast(R.string.msg_scan_cancelled_short, Toast.LENGTH_LONG);
        else if (m_ftpConnectSettings != null) m_ftpConnectSettings.ConnectQrcode(result.getContents());
    });

    /**
     * Whatever result the editor returns, the local list is reloaded, so edits made there appear
     * in the local pane.
     */
    public final ActivityResultLauncher<Intent> startActivityResultMyEditor = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> { if (mLocalExplorer != null) mLocalExplorer.requestListFiles(); });

    /**
     * Second step of the guide chain; when TooltipManager declines, it goes straight to the import
     * guide.
     */
    private void showSequentialClientGuide(View targetView) {
        if (TooltipManager.shouldShowClientTooltip(this)) {
            String msg = "(2/3) " + getString(R.string.str_guide_start_ftp);
            Utils.showStartGuide(targetView, msg, 5000, () -> {
                mUiHandler.postDelayed(() -> {
                    showSequentialImportGuide(findViewById(R.id.btn_local_select));
                }, 500);
            });
        } else {
            showSequentialImportGuide(findViewById(R.id.btn_local_select));
        }
    }

    /**
     * Last step of the chain; it shows only when TooltipManager allows and starts nothing further.
     */
    private void showSequentialImportGuide(View targetView) {
        if (TooltipManager.shouldShowImportTooltip(this)) {
            String msg = "(3/3) " + getString(R.string.str_guide_import);
            Utils.showStartGuide(targetView, msg, 6000, null);
        }
    }

    /**
     * Reports the flag that is set only after the service confirms with code 100, not merely after
     * a start was requested.
     */
    public boolean isServerRunning() { return m_is_server; }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only Wi-Fi connectivity broadcasts refresh the network info and the shown FTP URL;
            // other network types are ignored.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                final int infoType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
                if (ConnectivityManager.TYPE_WIFI == infoType) {
                    NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    MyFtpUtils.getNetworkInfo(context, netInfo);
                    setLocalFtpUrl();
                    Utils.ShowSnackbar(getString(R.string.str_check_wifi_state), 0);
                }
            } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
                // Both battery broadcasts pass true while the server runs, and updateScreenLock
                // checks the battery itself to decide whether the flag is added or cleared.
                if (isServerRunning()) updateScreenLock(true);
            } else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
                if (isServerRunning()) updateScreenLock(true);
            }
        }
    };

    /**
     * Stopping clears m_is_server at once, but starting leaves it false until the service answers
     * with code 100 through resultReceiver.
     */
    public void ftpStartServer() {
        if (m_is_server) {
            stopServer();
            m_is_server = false;
        } else {
            Intent intent = new Intent(getApplicationContext(), MyFtpServerService.class);
            intent.putExtra("RECEIVER", resultReceiver);
            intent.putExtra("REQ_NAME", "FTP SERVER");
            intent.putExtra("REQ_CONTROL", "SERVER_START");
            intent.putExtra("REQ_CODE", 1);
            startServerMuxingService(intent);
        }
    }

    /**
     * Any previous connection dialog is dismissed and dropped before a new one is made, so only
     * one is ever live for scanned QR contents.
     */
    private void ftpClientDialog() {
        if (m_is_ftp) {
            stopFtp();
            m_is_ftp = false;
        } else {
            if (m_ftpConnectSettings != null) {
                if (m_ftpConnectSettings.isShowing()) m_ftpConnectSettings.dismiss();
                m_ftpConnectSettings = null;
            }
            m_ftpConnectSettings = new FtpConnectSettings(MyFtpActivity.this, mMyFtpControl, mUiHandler);
            m_ftpConnectSettings.show();
        }
    }

    /**
     * Asks for confirmation with the count of selected items; a count of zero, or no explorer,
     * shows nothing.
     */
    private void alertSelectDelete() {
        int count = (mLocalExplorer != null) ? mLocalExplorer.getSelectedCount() : 0;
        if (count == 0) return;
        String fullMessage = String.format("%s\n\n%s", getString(R.string.str_msg_select_delete, String.valueOf(count)), getString(R.string.str_msg_select_delete_warning));
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.str_title_select_delete)
                .setMessage(fullMessage)
                .setCancelable(false)
                .setNeutralButton(R.string.str_btn_cancel, (d, w) -> d.dismiss())
                .setPositiveButton(R.string.str_btn_delete, (d, w) -> {
                    if (mLocalExplorer != null) mLocalExplorer.requestSelectDelete();
                    d.dismiss();
                })
                .show();
    }

    /**
     * Same confirmation flow as alertSelectDelete, for uploading the selected items.
     */
    private void alertSelectUpload() {
        int count = (mLocalExplorer != null) ? mLocalExplorer.getSelectedCount() : 0;
        if (count == 0) return;
        String fullMessage = String.format("%s\n\n%s", getString(R.string.str_msg_select_upload, String.valueOf(count)), getString(R.string.str_msg_select_upload_dest));
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.str_title_select_upload)
                .setMessage(fullMessage)
                .setCancelable(false)
                .setNeutralButton(R.string.str_btn_cancel, (d, w) -> d.dismiss())
                .setPositiveButton(R.string.str_btn_upload, (d, w) -> {
                    if (mLocalExplorer != null) mLocalExplorer.requestSelectUpload();
                    d.dismiss();
                })
                .show();
    }

    /**
     * Only closes the client session; callers set m_is_ftp themselves.
     */
    private void stopFtp() { if (mMyFtpControl != null) mMyFtpControl.close(); }

    public void setLocalFtpUrl() {
        if (m_tv_ftp_url != null) m_tv_ftp_url.setText(MyFtpUtils.getFtpServerConfig().local_ftp);
    }

    /**
     * Toggles between VISIBLE and GONE; it never leaves the bar INVISIBLE.
     */
    public void setVisibilityLocalDelete() {
        if (m_ll_local_del_select != null) {
            if (m_ll_local_del_select.getVisibility() == View.VISIBLE) m_ll_local_del_select.setVisibility(View.GONE);
            else m_ll_local_del_select.setVisibility(View.VISIBLE);
        }
    }

    public void setVisibilityLocalDelete(boolean visible) {
        if (m_ll_local_del_select != null) m_ll_local_del_select.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing while the bar is already hidden, so the explorer's selection is emptied only
     * when a selection was showing; if the bar reference is null it always goes on.
     */
    public void requestSelectReset() {
        if (m_ll_local_del_select != null && m_ll_local_del_select.getVisibility() == View.GONE) return;
        setVisibilityLocalDelete(false);
        if (mLocalExplorer != null) mLocalExplorer.requestSelectEmpty();
    }

    /**
     * A foreground-service start is needed for the server service; the screen lock is updated with
     * true even before the service confirms.
     */
    private void startServerMuxingService(Intent intent) {
        ContextCompat.startForegroundService(getApplicationContext(), intent);
        updateScreenLock(true);
    }

    /**
     * Stopping always clears the screen-on flag through updateScreenLock(false).
     */
    private void stopServer() {
        stopService(new Intent(getApplicationContext(), MyFtpServerService.class));
        updateScreenLock(false);
    }

    /**
     * Refreshes storage and stops a running server with a snackbar, and also disconnects the
     * client; m_is_server is not changed here, while the client flag is reset.
     */
    public void stopServer_settings() {
        refreshStorageSize();
        if (m_is_server) {
            stopServer();
            Utils.ShowSnackbar(R.string.snack_server_stopped_settings, 0);
        }
        if (m_is_ftp) {
            stopFtp();
            m_is_ftp = false;
        }
    }

    /**
     * The flag is kept on only when the server is running, the "keep_screen_on" preference is true
     * and the battery is not low. For example, server running with the preference on and a low
     * battery clears the flag and shows a warning toast; any other combination clears it silently.
     */
    public void updateScreenLock(boolean isServerRunning) {
        SharedPreferences prefs = getSharedPreferences("ftp_settings", MODE_PRIVATE);
        boolean keepScreenOn = prefs.getBoolean("keep_screen_on", false);
        if (isServerRunning && keepScreenOn) {
            if (Utils.isBatteryLow(this)) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Toast.makeText(this, R.string.msg_battery_low_warning, Toast.LENGTH_LONG).show();
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the screen-on rule on return, since the preference may have changed while the
        // activity was away.
        updateScreenLock(isServerRunning());
    }

    /**
     * Stacks the top bar into two rows, action buttons then a divider then the icon menu, and puts
     * the remote panel above the local one.
     */
    private void makeLayoutPortrait() {
        if (m_topBarContainer == null || m_llCenterContent == null) return;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        // Width in dp decides the text group: 1080 px at density 3.0 is 360 dp, below 400, so the
        // title text is hidden.
        boolean isNarrowScreen = screenWidthDp < 400;

        m_topBar.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        m_topBarContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        m_topBarContainer.setPadding(Utils.dpToPx(this, 8), Utils.dpToPx(this, 8), Utils.dpToPx(this, 8), Utils.dpToPx(this, 8));

        ConstraintSet set = new ConstraintSet();
        set.clone(m_topBarContainer);

        final int[] ids = { R.id.btn_ftp_finish, R.id.ll_text_group, R.id.ll_icon_menu, R.id.ll_action_buttons, R.id.divider };
        // Every managed view's constraints are cleared first, so constraints left from the
        // landscape layout cannot conflict with the new ones.
        for (int id : ids) set.clear(id);

        set.setVisibility(R.id.btn_ftp_finish, View.GONE);
        set.setVisibility(R.id.ll_text_group, isNarrowScreen ? View.GONE : View.VISIBLE);

        set.constrainWidth(R.id.ll_action_buttons, ConstraintSet.WRAP_CONTENT);
        set.constrainHeight(R.id.ll_action_buttons, Utils.dpToPx(this, 40));
        set.connect(R.id.ll_action_buttons, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        set.connect(R.id.ll_action_buttons, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);

        if (!isNarrowScreen) {
            // Width 0 means match constraints, so the text group stretches between the parent
            // start and the action buttons, with 8 dp margins.
            set.constrainWidth(R.id.ll_text_group, 0);
            set.constrainHeight(R.id.ll_text_group, ConstraintSet.WRAP_CONTENT);
            set.connect(R.id.ll_text_group, ConstraintSet.TOP, R.id.ll_action_buttons, ConstraintSet.TOP);
            set.connect(R.id.ll_text_group, ConstraintSet.BOTTOM, R.id.ll_action_buttons, ConstraintSet.BOTTOM);
            set.connect(R.id.ll_text_group, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, Utils.dpToPx(this, 8));
            set.connect(R.id.ll_text_group, ConstraintSet.END, R.id.ll_action_buttons, ConstraintSet.START, Utils.dpToPx(this, 8));
        }

        set.setVisibility(R.id.divider, View.VISIBLE);
        set.constrainHeight(R.id.divider, Utils.dpToPx(this, 1));
        set.connect(R.id.divider, ConstraintSet.TOP, R.id.ll_action_buttons, ConstraintSet.BOTTOM, Utils.dpToPx(this, 8));
        set.connect(R.id.divider, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        set.connect(R.id.divider, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);

        set.constrainHeight(R.id.ll_icon_menu, Utils.dpToPx(this, 44));
        set.connect(R.id.ll_icon_menu, ConstraintSet.TOP, R.id.divider, ConstraintSet.BOTTOM);
        set.connect(R.id.ll_icon_menu, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        set.connect(R.id.ll_icon_menu, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        set.connect(R.id.ll_icon_menu, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

        set.applyTo(m_topBarContainer);

        m_llCenterContent.setOrientation(LinearLayout.VERTICAL);
        View remotePanel = findViewById(R.id.panel_remote);
        View localPanel = findViewById(R.id.panel_local);
        if (remotePanel != null && localPanel != null) {
            // The panels are detached and re-added in a new order; both get weight 1 with height
            // 0, so they split the vertical space equally around a 1 dp divider.
            m_llCenterContent.removeAllViews();
            m_llCenterContent.addView(remotePanel);
            if (m_contentDivider != null) {
                m_llCenterContent.addView(m_contentDivider);
            }
            m_llCenterContent.addView(localPanel);
            remotePanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
            if (m_contentDivider != null) {
                m_contentDivider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(this, 1)));
            }
            localPanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        }
    }

    /**
     * Lays the top bar out as a single 56 dp row: close button, text, icon menu, action buttons;
     * the local panel goes left and the remote panel right.
     */
    private void makeLayoutLandscape() {
        if (m_topBarContainer == null || m_llCenterContent == null) return;

        m_topBar.getLayoutParams().height = Utils.dpToPx(this, 56);
        m_topBarContainer.getLayoutParams().height = Utils.dpToPx(this, 56);
        m_topBarContainer.setPadding(Utils.dpToPx(this, 8), 0, Utils.dpToPx(this, 8), 0);

        ConstraintSet set = new ConstraintSet();
        set.clone(m_topBarContainer);

        final int[] ids = { R.id.btn_ftp_finish, R.id.ll_text_group, R.id.ll_icon_menu, R.id.ll_action_buttons, R.id.divider };
        for (int id : ids) set.clear(id);

        set.setVisibility(R.id.divider, View.GONE);

        set.constrainWidth(R.id.btn_ftp_finish, Utils.dpToPx(this, 40));
        set.constrainHeight(R.id.btn_ftp_finish, Utils.dpToPx(this, 40));
        set.connect(R.id.btn_ftp_finish, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        set.connect(R.id.btn_ftp_finish, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        set.connect(R.id.btn_ftp_finish, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

        set.constrainWidth(R.id.ll_text_group, ConstraintSet.WRAP_CONTENT);
        set.constrainHeight(R.id.ll_text_group, ConstraintSet.WRAP_CONTENT);
        set.connect(R.id.ll_text_group, ConstraintSet.START, R.id.btn_ftp_finish, ConstraintSet.END, Utils.dpToPx(this, 4));
        set.connect(R.id.ll_text_group, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        set.connect(R.id.ll_text_group, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

        set.constrainWidth(R.id.ll_action_buttons, ConstraintSet.WRAP_CONTENT);
        set.constrainHeight(R.id.ll_action_buttons, ConstraintSet.WRAP_CONTENT);
        set.connect(R.id.ll_action_buttons, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, Utils.dpToPx(this, 8));
        set.connect(R.id.ll_action_buttons, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        set.connect(R.id.ll_action_buttons, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

        set.setVisibility(R.id.ll_icon_menu, View.VISIBLE);
        // With width 0 and spread default width, the icon menu fills the space between the text
        // group and the action buttons, and bias 0.5 keeps it centered.
        set.constrainWidth(R.id.ll_icon_menu, 0);
        set.constrainHeight(R.id.ll_icon_menu, Utils.dpToPx(this, 36));
        set.connect(R.id.ll_icon_menu, ConstraintSet.START, R.id.ll_text_group, ConstraintSet.END, Utils.dpToPx(this, 8));
        set.connect(R.id.ll_icon_menu, ConstraintSet.END, R.id.ll_action_buttons, ConstraintSet.START, Utils.dpToPx(this, 8));
        set.connect(R.id.ll_icon_menu, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        set.connect(R.id.ll_icon_menu, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        set.constrainDefaultWidth(R.id.ll_icon_menu, ConstraintSet.MATCH_CONSTRAINT_SPREAD);
        set.setHorizontalBias(R.id.ll_icon_menu, 0.5f);

        set.applyTo(m_topBarContainer);

        LinearLayout iconMenu = findViewById(R.id.ll_icon_menu);
        if(iconMenu != null) iconMenu.setGravity(Gravity.CENTER);

        m_llCenterContent.setOrientation(LinearLayout.HORIZONTAL);
        View remotePanel = findViewById(R.id.panel_remote);
        View localPanel = findViewById(R.id.panel_local);
        if (remotePanel != null && localPanel != null) {
            m_llCenterContent.removeAllViews();
            // The order is the reverse of portrait: local first, then the divider, then remote,
            // with equal weights across the width and a 1 dp wide divider.
            m_llCenterContent.addView(localPanel);
            if (m_contentDivider != null) {
                m_llCenterContent.addView(m_contentDivider);
            }
            m_llCenterContent.addView(remotePanel);
            localPanel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
            if (m_contentDivider != null) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.dpToPx(this, 1), ViewGroup.LayoutParams.MATCH_PARENT);
                m_contentDivider.setLayoutParams(lp);
            }
            remotePanel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        }
    }

    /**
     * Anything other than landscape, including an undefined orientation, gets the portrait layout.
     */
    public void updateUI(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) makeLayoutLandscape();
        else makeLayoutPortrait();
        m_topBar.requestLayout();
        m_llCenterContent.requestLayout();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is rebuilt before the dialogs are handled, so dialogs are resized or reopened
        // against the new screen.
        updateUI(newConfig.orientation);
        handleDialogsOnRotation();
    }

    private void handleDialogsOnRotation() {
        // The barcode dialog is replaced with a fresh one; the settings dialog is reopened 100 ms
        // later; the upload dialog is only resized, again after 100 ms, so the new display metrics
        // are in place first.
        if (m_mainBarcodeDialog != null && m_mainBarcodeDialog.isShowing()) {
            m_mainBarcodeDialog.dismiss();
            m_mainBarcodeDialog = MyFtpUtils.showBarcodeAlertDialog(this, MyFtpUtils.getFtpServerConfig().local_ftp);
        }
        if (m_settings != null && m_settings.isShowing()) {
            m_settings.dismiss();
            mUiHandler.postDelayed(() -> {
                m_settings = new MyFtpSettings(MyFtpActivity.this, m_tv_ftp_url, mUiHandler);
                m_settings.show();
            }, 100);
        }

        // 화면 회전 시 업로드 다이얼로그 크기 재조정
        if (m_uploadDialog != null && m_uploadDialog.isShowing()) {
            mUiHandler.postDelayed(() -> resizeDialog(m_uploadDialog), 100);
        }
    }

    @Override
    protected void onDestroy() {
        // The broadcast receiver is unregistered first, then the server and client are closed,
        // then any open dialogs are dismissed; the service callback is detached only after
        // super.onDestroy.
        MyFtpUtils.setBroadcastReceiver(getApplicationContext(), mBroadcastReceiver, false);
        closeFtp();
        if (m_mainBarcodeDialog != null && m_mainBarcodeDialog.isShowing()) m_mainBarcodeDialog.dismiss();
        if (m_uploadDialog != null && m_uploadDialog.isShowing()) m_uploadDialog.dismiss();
        super.onDestroy();
        if (resultReceiver != null) resultReceiver.setReceiver(null);
    }

    /**
     * Synchronized because both the finish button and onDestroy run this teardown. It always stops
     * the server, then closes and nulls each explorer and the controller, so a second call finds
     * nulls and only stops the server again. Any exception during teardown is swallowed.
     */
    private synchronized void closeFtp() {
        stopServer();
        try {
            if (mLocalExplorer != null) {
                mLocalExplorer.requestClose();
                mLocalExplorer = null;
            }
            if (mRemoteExplorer != null) {
                mRemoteExplorer.requestClose();
                mRemoteExplorer = null;
            }
            if (mMyFtpControl != null) {
                // close() runs only while the client is connected; closeFinal() always runs.
                if (m_is_ftp) mMyFtpControl.close();
                mMyFtpControl.closeFinal();
                mMyFtpControl = null;
            }
        } catch (Exception ignored) {}
    }

    /**
     * The views are looked up as MaterialButton so that stroke colour and width can be set; the
     * server button switches between a red outline for stop and a light blue fill for start, and
     * the client button between orange and blue.
     */
    private void updateAllButtonsUI(boolean isServerRunning, boolean isFtpRunning) {
        MaterialButton serverButton = findViewById(R.id.btn_server);
        MaterialButton ftpButton = findViewById(R.id.btn_ftp);

        // --- Server Button ---
        if (isServerRunning) {
            serverButton.setText(R.string.str_btn_server_stop);
            serverButton.setTextColor(Color.parseColor("#E53935"));
            serverButton.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#E53935")));
            serverButton.setStrokeWidth(Utils.dpToPx(this, 1));
            serverButton.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        } else {
            serverButton.setText(R.string.str_btn_server_start);
            serverButton.setTextColor(Color.parseColor("#0288D1"));
            serverButton.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#0288D1")));
            serverButton.setStrokeWidth(Utils.dpToPx(this, 1));
            serverButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E3F2FD")));
        }

        // --- FTP Button ---
        if (isFtpRunning) {
            ftpButton.setText(R.string.str_btn_ftp_stop);
            ftpButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FB8C00")));
            ftpButton.setTextColor(Color.WHITE);
        } else {
            ftpButton.setText(R.string.str_btn_ftp_start);
            ftpButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#0288D1")));
            ftpButton.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Only codes 100, 101 and -100 are handled, and other codes are ignored; 101 and -100 also
        // stop the service and reset the flag, so the buttons always match m_is_server.
        synchronized (this) {
            switch (resultCode) {
                case 100: {
                    m_is_server = true;
                    updateAllButtonsUI(true, m_is_ftp);
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_server_ready), 0);
                    break;
                }
                case 101: {
                    stopServer();
                    m_is_server = false;
                    updateAllButtonsUI(false, m_is_ftp);
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_server_end), 0);
                    break;
                }
                case -100: {
                    stopServer();
                    m_is_server = false;
                    updateAllButtonsUI(false, m_is_ftp);
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_server_error), 1);
                    break;
                }
            }
        }
    }

    @Override
    public void rxHandleMessage(Message msg) {
        // Client and transfer messages arrive here. Code 200 marks the client connected and lists
        // the remote folder; 201 closes the remote explorer; -200 only empties the remote
        // explorer.
        switch (msg.what) {
            case 200:
                if (mRemoteExplorer != null) mRemoteExplorer.requestListFiles();
                m_is_ftp = true;
                updateAllButtonsUI(m_is_server, true);
                Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_client_ready), 0);
                break;
            case 201:
                if (mRemoteExplorer != null) mRemoteExplorer.requestClose();
                m_is_ftp = false;
                updateAllButtonsUI(m_is_server, false);
                // arg1 equal to 1 selects the error variant of the disconnect message; any other
                // value shows the normal one.
                if (msg.arg1 == 1)
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_client_end_error), 0);
                else
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_client_end), 0);
                break;
            case -200:
                if (mRemoteExplorer != null) mRemoteExplorer.emptyRemoteExplorer();
                m_is_ftp = false;
                updateAllButtonsUI(m_is_server, false);
                // Only arg1 values -2, -3 and -4 show a message; any other value resets the state
                // without a snackbar.
                if (msg.arg1 == -2)
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_server_check_status), 0);
                else if (msg.arg1 == -3)
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_server_response_error), 0);
                else if (msg.arg1 == -4)
                    Utils.ShowSnackbar(Utils.getStringResId(R.string.str_ftp_server_etc_error), 0);
                break;
            case 600:
                // The first time, a tooltip points at the file browser button; after that, a plain
                // success snackbar appears.
                if (TooltipManager.shouldShowFileBrowserTooltip(getApplicationContext())) {
                    Utils.showStartGuide(findViewById(R.id.btn_file_browser), R.string.str_tooltip_download_location, 5000, null);
                } else {
                    Utils.ShowSnackbar(R.string.str_btn_ftp_copy_ok, 0);
                }
                break;
            case 530:
                // A non-cancelable error dialog; its positive button calls ftpClientDialog so the
                // connection settings can be edited.
                AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.str_dialog_err_ftp_530_title)
                        .setMessage(R.string.str_dialog_err_ftp_530_message)
                        .setNegativeButton(R.string.str_popup_ok, null)
                        .setPositiveButton(R.string.str_dialog_btn_modify_settings, (d, i) -> ftpClientDialog())
                        .setCancelable(false)
                        .create();
                // The positive button gets focus once shown, so key navigation starts on the
                // settings action.
                dialog.setOnShowListener(d -> {
                    Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (okBtn != null) {
                        okBtn.setFocusable(true);
                        okBtn.setFocusableInTouchMode(true);
                        okBtn.requestFocus();
                    }
                });
                dialog.show();
                break;
        }
    }

    /**
     * Focused by setMainFocus; it is assigned in onCreate without a null check.
     */
    private ImageButton mBtnLocalSelect;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window regains focus, for example after a dialog closes, focus returns to
        // the local select button.
        if (hasFocus) {
            setMainFocus();
        }
    }

    private void setMainFocus() {
        if (mBtnLocalSelect != null) {
            // The 200 ms delay lets the window finish settling before the focus request.
            mBtnLocalSelect.postDelayed(() -> {
                mBtnLocalSelect.setFocusableInTouchMode(true);
                mBtnLocalSelect.requestFocus();
            }, 200);
        }
    }

    public void checkPermission_barcode() {
        // With the camera permission already granted, the scan starts right away. If a rationale
        // is due, a dialog offers the app's settings page; otherwise the permission is requested
        // with code 14, and the scan then starts from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            runOnUiThread(() -> startActivityResultFtpConnect.launch(new ScanOptions().setBeepEnabled(true)));
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.dialog_camera_permission_title);
                builder.setMessage(R.string.dialog_camera_permission_message);
                builder.setNegativeButton(R.string.btn_go_to_settings, (dialog, which) -> {
                    try {
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.setData(Uri.fromParts("package", getPackageName(), null));
                        // The settings screen opens in a new task and is kept out of history and
                        // recents.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Utils.ShowToast(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
                    }
                });
                builder.setNeutralButton(R.string.str_popup_cancel2, null);
                builder.show();
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 14);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 14 starts the scan on grant and shows a camera toast otherwise; code 24 only
        // reports the storage result with a toast; other codes are ignored.
        if (requestCode == 14) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(() -> startActivityResultFtpConnect.launch(new ScanOptions().setBeepEnabled(true)));
            } else {
                Utils.ShowToast(getString(R.string.str_permission_camera), Toast.LENGTH_LONG);
            }
        } else if (requestCode == 24) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Utils.ShowToast(getString(R.string.str_permission_storage_ok), Toast.LENGTH_LONG);
            } else {
                Utils.ShowToast(getString(R.string.str_permission_storage), Toast.LENGTH_LONG);
            }
        }
    }

    private TextView m_tv_storage_size;

    /**
     * The label is looked up lazily once and cached. External free space is used when external
     * memory is available and internal free space otherwise, formatted with the system file-size
     * formatter; errors are swallowed.
     */
    public void refreshStorageSize() {
        try {
            if (m_tv_storage_size == null) m_tv_storage_size = findViewById(R.id.tv_sdcard_size);
            if (m_tv_storage_size != null) {
                if (MyFtpUtils.getFtpServerConfig().is_storage_capacity) {
                    m_tv_storage_size.setVisibility(View.VISIBLE);
                    long availableBytes = MyFtpUtils.isExternalMemoryAvailable() ? MyFtpUtils.checkExternalAvailableMemory(this) : MyFtpUtils.checkInternalAvailableMemory();
                    String formattedSize = Formatter.formatFileSize(this, availableBytes);
                    m_tv_storage_size.setText(getString(R.string.str_ftp_storage_remaining_capacity, formattedSize));
                } else {
                    m_tv_storage_size.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {}
    }

    // 다이얼로그 크기 조정
    private void resizeDialog(AlertDialog dialog) {
        // Safe to call with a null dialog or before a window exists; it returns without change.
        if (dialog == null || dialog.getWindow() == null) return;

        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copying the current attributes keeps the dialog's other window settings while width,
        // height and position are overridden.
        layoutParams.copyFrom(window.getAttributes());

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        int orientation = getResources().getConfiguration().orientation;

        layoutParams.gravity = Gravity.CENTER;
        layoutParams.x = 0;
        layoutParams.y = 0;

        // 너비는 화면에 맞춰 조정하고 높이는 WRAP_CONTENT
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The width is a fraction of the screen width: 2400 px in landscape gives 1680 px at
            // 0.7, and 1080 px in portrait gives 918 px at 0.85.
            layoutParams.width = (int)(screenWidth * 0.7);
        } else {
            layoutParams.width = (int)(screenWidth * 0.85);
        }
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 다이얼로그가 화면 높이의 85%보다 커질 경우에만 높이를 제한하고,
        // 그렇지 않으면 WRAP_CONTENT를 유지.
        int maxHeight = (int)(screenHeight * 0.85);

        View decorView = window.getDecorView();
        // Posted so that the decor view has a measured height. With a 2000 px screen the cap is
        // 1700 px, so a 1800 px dialog is set to 1700 and a 1200 px one stays wrap-content.
        decorView.post(() -> {
            if (decorView.getHeight() > maxHeight) {
                window.setLayout(layoutParams.width, maxHeight);
            } else {
                window.setLayout(layoutParams.width, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });
    }

    /**
     * Chooses the picker and the launcher: folder mode opens a document-tree picker limited to
     * local storage with read, write, persistable and prefix grants, and file mode opens a
     * multi-select content picker for any type; isUpload chooses the upload launcher over the
     * local-copy one.
     */
    private void handleUploadSelection(boolean isFolder, boolean isUpload) {
        if (isFolder) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            if (isUpload) Utils.safeLaunchIntent(startActivityResultLocalFolderUpload, intent);
            else Utils.safeLaunchIntent(startActivityResultLocalFolderCopy, intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setType("*/*");
            if (isUpload) Utils.safeLaunchIntent(startActivityResultLocalFileUpload, intent);
            else Utils.safeLaunchIntent(startActivityResultLocalFileCopy, intent);
        }
    }
}
