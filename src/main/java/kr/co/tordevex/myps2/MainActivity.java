/*
 * Runs the main screen of a game launcher. It fills a grid of games either from the default scan
 * (home_index 0) or from a document tree the user picked (home_index 1, with the tree saved in
 * add_uri). It starts a chosen game once the file exists and a BIOS is present, and hosts the
 * app-info/settings, local hotspot and support-purchase dialogs. Picker results come back through
 * activity result launchers, which hand them to the adapter or to startFilePlay. The open dialogs
 * are kept in fields so onConfigurationChanged can rebuild them, and onDestroy dismisses them,
 * turns the hotspot off and kills the app's processes.
 */
package kr.co.tordevex.myps2;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.ArrowOrientationRules;
import com.skydoves.balloon.ArrowPositionRules;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kr.co.tordevex.myps2.ftp.APManager;
import kr.co.tordevex.myps2.ftp.MyFtpActivity;
import kr.co.tordevex.myps2.ftp.TooltipManager;
import kr.co.tordevex.myps2.utilsmy.ResourceManager;
import kr.co.tordevex.myps2.utilsmy.Utils;

public class MainActivity extends ParentActivity {
    /**
     * Span-count preference keys, one per orientation, used exactly as spelled. When no value is
     * saved, the grid uses 2 columns in portrait and 4 in landscape.
     */
    private static final String PREF_GRID_PORTRAIT = "grid_span_row";
    private static final String PREF_GRID_LANDSCAPE = "grid_span_low";

    private MainAdapter m_mainAdapter;
    private BackPressCloseHandler m_backPressCloseHandler;
    /**
     * Guard against double taps on the support buttons. A tap sets it, and it is cleared once the
     * purchase call has been made after the ~400 ms press animation, or when the support dialog is
     * dismissed.
     */
    private boolean m_is_request_once = false;

    /**
     * The four dialog fields stay set after their dialogs close, so onConfigurationChanged and
     * onDestroy check isShowing() before touching them.
     */
    private AlertDialog m_appinfoDialog;
    private AlertDialog m_hotspotDialog;
    private AlertDialog m_supportDialog;
    private AlertDialog m_supportDialogFirst;
    /**
     * Holds the "no games" balloon so setMessageGameNotFoundShow can avoid stacking a second one
     * and can dismiss it once items exist.
     */
    private Balloon gameNotFoundBalloon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_main);

        Utils.setOnApplyWindowInsetsListener(findViewById(R.id.rl_game_main), false);

        // Back presses go to BackPressCloseHandler through a callback that is enabled from the
        // start and tied to this activity's lifecycle, so the default finish-on-back does not run
        // while it is registered.
        m_backPressCloseHandler = new BackPressCloseHandler(this, R.string.backbutton_close);
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (m_backPressCloseHandler != null) {
                    m_backPressCloseHandler.onBackPressed();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        // Both asset copies run on every onCreate: the whole resources tree through copyAssetAll,
        // then the shaders subfolder again through copyAssetAllForce.
        Utils.copyAssetAll(getApplicationContext(), "resources");
        Utils.copyAssetAllForce(getApplicationContext(), "resources/shaders");

        // Called only for its side effect of creating the BillingManager instance with this
        // activity; the returned object is not kept.
        BillingManager.getInstance(this);

        Button m_btn_app_info = findViewById(R.id.btn_app_info);
        if (m_btn_app_info != null) {
            m_btn_app_info.setOnClickListener(v -> {
                v.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.button_click));
                showAppInfo();
            });

            // 앱 정보 툴팁은 TooltipManager가 허용할 때만 표시
            m_btn_app_info.postDelayed(() -> {
                if (TooltipManager.shouldShowAboutTooltip(MainActivity.this)) {
                    // The balloon closes itself after 5000 ms or on a tap. Passing this activity
                    // as lifecycle owner lets the library dismiss it when the activity is
                    // destroyed.
                    Balloon alignBalloon = new Balloon.Builder(getApplicationContext())
                            .setArrowSize(10)
                            .setArrowPosition(0.5f)
                            .setArrowOrientation(ArrowOrientation.START)
                            .setArrowOrientationRules(ArrowOrientationRules.ALIGN_FIXED)
                            .setWidth(Integer.MIN_VALUE)
                            .setMaxWidth(300)
                            .setPadding(12)
                            .setMarginHorizontal(16)
                            .setTextSize(14f)
                            .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                            .setText(getString(R.string.str_guide_app_info))
                            .setTextColorResource(R.color.white)
                            .setBackgroundColorResource(R.color.syntax_attr)
                            .setCornerRadius(8f)
                            .setBalloonAnimation(BalloonAnimation.ELASTIC)
                            .setAutoDismissDuration(5000L)
                            .setDismissWhenClicked(true)
                            .setLifecycleOwner(this)
                            .build();
                    alignBalloon.showAlignEnd(m_btn_app_info);
                }
            }, 500);
        }

        Button m_btn_local = findViewById(R.id.btn_local_hotspot);
        if (m_btn_local != null) {
            m_btn_local.setOnClickListener(v -> {
                v.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.button_click));
                showLocalHotspot();
            });
            // The hotspot button is shown only on API 33 (TIRAMISU) and above; on older releases
            // it is GONE and showLocalHotspot cannot be reached.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                m_btn_local.setVisibility(View.VISIBLE);
            } else {
                m_btn_local.setVisibility(View.GONE);
            }
        }

        // 하트 버튼 리스너 설정
        FloatingActionButton m_btn_support_heart = findViewById(R.id.btn_support_heart);
        if (m_btn_support_heart != null) {
            m_btn_support_heart.setOnClickListener(v -> showSupport());

            // 하트 버튼 AVD 재생
            Drawable icon = m_btn_support_heart.getDrawable();
            // The heart starts animating only when the drawable is an Animatable, such as an
            // animated vector; a plain icon is left as it is.
            if (icon instanceof Animatable) {
                ((Animatable) icon).start();
            }
        }

        FloatingActionButton m_btn_folder_default = findViewById(R.id.btn_folder_defalut);
        if (m_btn_folder_default != null) {
            // Reloads the default list; the scan sets home_index to 0.
            m_btn_folder_default.setOnClickListener(v -> {
                if (m_mainAdapter != null) {
                    m_mainAdapter.refreshData();
                }
            });
        }

        FloatingActionButton m_btn_folder_add = findViewById(R.id.btn_folder_add);
        if (m_btn_folder_add != null) {
            m_btn_folder_add.setOnClickListener(v -> {
                // A confirmation is needed only when games are listed and home_index is 1, that
                // is, a user folder is already shown. An empty list or the default view goes
                // straight to select_home_add, which reuses a saved tree or asks for one.
                if (m_mainAdapter != null && m_mainAdapter.getItemCount() > 0) {
                    int homeIdx = Utils.getIntPref(getApplicationContext(), "home_index", 0);
                    if (homeIdx == 1) {  // default : 0   //add : 1
                        AlertDialog dlg = new MaterialAlertDialogBuilder(MainActivity.this)
                                .setTitle(R.string.str_popup_main_change_path_title)
                                .setMessage(R.string.str_popup_main_change_path_message)
                                .setNeutralButton(R.string.str_popup_cancel2, null)
                                .setPositiveButton(R.string.str_popup_main_change_path_button,
                                        (dialog3, which3) -> {
                                            // Opens the system folder picker with grant flags.
                                            // startActivityResultFolderAdd then takes a
                                            // persistable read/write grant on whatever tree comes
                                            // back.
                                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                            intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                                            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);  //글로벌 폴더 접근 안되도록 제한함
                                            Utils.safeLaunchIntent(startActivityResultFolderAdd, intent);
                                        })
                                .create();
                        // Focus is moved to the positive button once the dialog is on screen, so
                        // keyboard or D-pad users land on it first. The same listener is repeated
                        // for each picker dialog below.
                        dlg.setOnShowListener(d -> {
                            Button button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (button != null) {
                                button.setFocusable(true);
                                button.setFocusableInTouchMode(true);
                                button.requestFocus();
                            }
                        });
                        dlg.show();
                    } else {
                        select_home_add();
                    }
                } else {
                    select_home_add();
                }
            });
        }

        FloatingActionButton m_btn_ftp = findViewById(R.id.btn_ftp);
        if (m_btn_ftp != null) {
            m_btn_ftp.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), MyFtpActivity.class);
                Utils.safeLaunchIntent(resultLauncher_ftp, intent);
            });
        }

        FloatingActionButton m_btn_game_play = findViewById(R.id.btn_game_play);
        if (m_btn_game_play != null) {
            m_btn_game_play.setOnClickListener(v -> {
                // Single-file picker for any MIME type. The chosen item's data string becomes the
                // game path in startActivityResultLocalFilePlay.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);  // 다중선택 false
                intent.setType("*/*"); // 모든 파일 타입
                Utils.safeLaunchIntent(startActivityResultLocalFilePlay, intent);
            });
        }

        RecyclerView gameList = findViewById(R.id.gridview_images);
        if (gameList != null) {
            // The adapter is given mUiHandler for its callbacks, and it picks up the show_filename
            // preference (default false) before it is attached.
            m_mainAdapter = new MainAdapter(this, mUiHandler);
            m_mainAdapter.setShowFileName(Utils.getBooleanPref(getApplicationContext(), "show_filename", false));
            gameList.setAdapter(m_mainAdapter);
            // home_index picks the source: 0 runs the default scan; any other value tries the
            // saved document tree or prompts for one.
            int homeIdx = Utils.getIntPref(getApplicationContext(), "home_index", 0);
            if (homeIdx == 0) {
                m_mainAdapter.refreshData();
            } else {
                select_home_add();
            }
        }
        // Runs even when the grid view is missing; updateGridLayout then returns without doing
        // anything.
        updateGridLayout();

        // Shows either the daily support popup or, for supporters, the heart tooltip.
        checkAndShowSupportDialog();

        // 마켓 버전 확인
        MainUtils.checkAppUpdate(getApplicationContext());
    }

    /**
     * Applies the saved column count for the current orientation. Any orientation other than
     * portrait is treated as landscape. For example, portrait with nothing saved gives 2;
     * landscape with grid_span_low = 5 gives 5. An existing GridLayoutManager is reused and only
     * its span changes, which keeps the current scroll position.
     */
    private void updateGridLayout() {
        RecyclerView gameList = findViewById(R.id.gridview_images);
        if(gameList == null) return;

        int currentOrientation = getResources().getConfiguration().orientation;
        boolean isPortrait = (currentOrientation == Configuration.ORIENTATION_PORTRAIT);
        String keyName = isPortrait ? PREF_GRID_PORTRAIT : PREF_GRID_LANDSCAPE;
        int spanCount = isPortrait ? 2 : 4;

        spanCount = Utils.getIntPref(getApplicationContext(), keyName, spanCount);

        if (gameList.getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) gameList.getLayoutManager()).setSpanCount(spanCount);
        } else {
            gameList.setLayoutManager(new GridLayoutManager(getApplicationContext(), spanCount));
        }
    }

    /**
     * Checks the toggle button that matches the saved span and labels all three buttons for the
     * current orientation. Portrait maps 2/3/anything else to buttons 1/2/3; landscape maps
     * 4/5/anything else. For example, a saved portrait span of 4 checks button 3.
     */
    private void syncToggleGroupSelection(View parentView) {
        MaterialButtonToggleGroup toggleGroup = parentView.findViewById(R.id.toggle_group_column);
        if(toggleGroup == null) return;

        int currentOrientation = getResources().getConfiguration().orientation;
        boolean isPortrait = (currentOrientation == Configuration.ORIENTATION_PORTRAIT);
        String keyName = isPortrait ? PREF_GRID_PORTRAIT : PREF_GRID_LANDSCAPE;
        int defaultVal = isPortrait ? 2 : 4;
        int savedSpan = Utils.getIntPref(getApplicationContext(), keyName, defaultVal);

        int targetBtnId;
        int val1 = isPortrait ? 2 : 4;
        int val2 = isPortrait ? 3 : 5;

        if (savedSpan == val1) targetBtnId = R.id.btn_group_column_1;
        else if (savedSpan == val2) targetBtnId = R.id.btn_group_column_2;
        else targetBtnId = R.id.btn_group_column_3;

        // This runs before setupAppInfoDialogViews attaches its checked listener, so checking a
        // button here never writes the preference.
        if (toggleGroup.getCheckedButtonId() != targetBtnId) {
            toggleGroup.check(targetBtnId);
        }

        MaterialButton btn1 = parentView.findViewById(R.id.btn_group_column_1);
        MaterialButton btn2 = parentView.findViewById(R.id.btn_group_column_2);
        MaterialButton btn3 = parentView.findViewById(R.id.btn_group_column_3);

        // These labels must match the span counts saved by setupAppInfoDialogViews' listener.
        if(btn1 != null) btn1.setText(String.valueOf(isPortrait ? 2 : 4));
        if(btn2 != null) btn2.setText(String.valueOf(isPortrait ? 3 : 5));
        if(btn3 != null) btn3.setText(String.valueOf(isPortrait ? 4 : 6));
    }

    /**
     * Fades and scales the thank-you text in from 80% size. Nothing happens if the view is missing
     * or already VISIBLE.
     */
    private void showHeartTooltip() {
        TextView tvTooltip = findViewById(R.id.tv_thank_you_tooltip);

        if (tvTooltip == null || tvTooltip.getVisibility() == View.VISIBLE) return;

        tvTooltip.setAlpha(0f);
        tvTooltip.setScaleX(0.8f);
        tvTooltip.setScaleY(0.8f);
        // With the pivot at the bottom-left corner, the text grows out of that corner.
        tvTooltip.setPivotX(0);
        tvTooltip.setPivotY(tvTooltip.getHeight());
        tvTooltip.setVisibility(View.VISIBLE);

        tvTooltip.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(600)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    // After the 0.6 s fade-in the tooltip stays for 3.5 s, then fades over 0.5 s.
                    // It ends INVISIBLE, so the check at the top passes on the next call.
                    tvTooltip.postDelayed(() -> {
                        tvTooltip.animate()
                                .alpha(0f)
                                .scaleX(0.8f)
                                .scaleY(0.8f)
                                .setDuration(500)
                                .withEndAction(() -> tvTooltip.setVisibility(View.INVISIBLE))
                                .start();
                    }, 3500);
                })
                .start();
    }

    /**
     * Lives in its own preferences file, "AppPrefs", rather than going through Utils. A supporter
     * gets the heart tooltip after 1500 ms and never the popup. Everyone else gets the popup at
     * most once per calendar day, found by comparing yyyyMMdd strings in the default locale. The
     * stored default "0" never equals a formatted day, so the first launch always shows it.
     */
    private void checkAndShowSupportDialog() {
        SharedPreferences sp = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp.getBoolean("is_supporter", false)) {
            mUiHandler.postDelayed(this::showHeartTooltip, 1500);
            return;
        }
        String lastPopupDate = sp.getString("last_support_popup_date", "0");
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

        if (!today.equals(lastPopupDate)) {
            showSupportDialog();
            // The day is recorded as soon as the popup is shown, so closing it either way still
            // suppresses it until the day changes.
            sp.edit().putString("last_support_popup_date", today).apply();
        }
    }

    /**
     * Not cancelable, so it closes only through its own OK or cancel buttons. It is kept in
     * m_supportDialogFirst so a rotation can rebuild it.
     */
    private void showSupportDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_action_support_first, null);
        m_supportDialogFirst = new MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        setupSupportDialogFirstViews(dialogView, m_supportDialogFirst);
        m_supportDialogFirst.show();
        resizeDialog(m_supportDialogFirst);
    }

    /**
     * OK closes this popup and opens the full support dialog; cancel only closes it.
     */
    private void setupSupportDialogFirstViews(View view, AlertDialog dialog) {
        if(view == null || dialog == null) return;
        View btnOk = view.findViewById(R.id.btn_support_ok);
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            showSupport();
        });

        View btnCancel = view.findViewById(R.id.btn_support_cancel);
        btnCancel.setOnClickListener(v -> dialog.dismiss());
    }

    // [Activity Result Launchers]
    public final ActivityResultLauncher<Intent> startActivityResultLocalFileSelect = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Adds the returned item's data string to the adapter's file cache. Any failure, a
                // cancelled pick or a missing adapter leaves the list unchanged with no message.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    try {
                        Intent data = result.getData();
                        if (data != null) {
                            String dataStr = data.getDataString();
                            if (dataStr != null && m_mainAdapter != null) {
                                m_mainAdapter.addFileDataCache(dataStr, getApplicationContext());
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            });

    public final ActivityResultLauncher<Intent> startActivityResultLocalFilePlay = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    try {
                        Intent data = result.getData();
                        if (data != null) {
                            String dataStr = data.getDataString();
                            // The null test is already covered by TextUtils.isEmpty. Any exception
                            // thrown while starting the game is swallowed here.
                            if (dataStr != null && !TextUtils.isEmpty(dataStr)) {
                                startFilePlay(dataStr);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            });

    public final ActivityResultLauncher<Intent> startActivityResultFolderCopy = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    try {
                        Intent data = result.getData();
                        if (data != null) {
                            Uri treeUri = data.getData();
                            if (treeUri != null) {
                                // The picked tree goes to BiosUtil.copyFilteredFilesAndShutdown;
                                // nothing else happens in this activity.
                                BiosUtil.copyFilteredFilesAndShutdown(this, treeUri);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            });

    private final ActivityResultLauncher<Intent> resultLauncher_ftp = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Runs whatever the FTP screen returns, including a cancel, but reloads only in
                // default mode (home_index 0). A user folder view is left as it is.
                if (m_mainAdapter != null && Utils.getIntPref(getApplicationContext(), "home_index", 0) == 0) {
                    m_mainAdapter.refreshData();
                }
            });

    public final ActivityResultLauncher<Intent> startActivityResultFolderAdd = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    try {
                        Intent data = result.getData();
                        if (data != null) {
                            Uri treeUri = data.getData();
                            if (treeUri != null) {
                                try {
                                    // Only the read and write bits that the picker actually
                                    // granted in the result intent are kept.
                                    // takePersistableUriPermission accepts no other flags.
                                    int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                                    // add_uri is saved only when the grant is persisted. If that
                                    // throws SecurityException, the tree is still listed for this
                                    // session but is not remembered.
                                    Utils.setStringPref(getApplicationContext(), "add_uri", treeUri.toString());
                                } catch (SecurityException e) {
                                }

                                if (m_mainAdapter != null) {
                                    m_mainAdapter.refreshData_Document(treeUri);
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            });

    /**
     * Reuses the saved tree only if a persisted grant with read access exists for exactly that URI
     * and the tree still resolves to an existing directory. Otherwise, including when add_uri is
     * empty, it asks the user to pick a folder, and the result comes back through
     * startActivityResultFolderAdd.
     */
    private void select_home_add() {
        boolean is_permission = false;

        String szAddURI = Utils.getStringPref(getApplicationContext(), "add_uri", "");
        if (!szAddURI.isEmpty() ) {
            Uri uri = Uri.parse(szAddURI);
            List<UriPermission> perms = getContentResolver().getPersistedUriPermissions();
            is_permission = perms.stream()
                    .anyMatch(p -> p.getUri().equals(uri) && p.isReadPermission());

            if (is_permission) {
                DocumentFile docFile = DocumentFile.fromTreeUri(this, uri);
                if (docFile != null && docFile.exists() && docFile.isDirectory()) {
                    if (m_mainAdapter != null) {
                        m_mainAdapter.refreshData_Document(uri);
                    }
                } else {
                    is_permission = false;
                }
            }
        }

        if (!is_permission) {
            AlertDialog dlg = new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.str_popup_main_gamepath_title)
                    .setMessage(R.string.str_popup_main_gamepath_message)
                    .setNeutralButton(R.string.str_popup_cancel2, (dialog, which) -> {
                        // Cancelling the prompt switches the stored mode back to the default scan.
                        // The list shown now is not reloaded here.
                        Utils.setIntPref(getApplicationContext(), "home_index", 0);
                    })
                    .setPositiveButton(R.string.str_popup_main_gamepath_select,
                            (dialog, which) -> {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);  //글로벌 폴더 접근 안되도록 제한함
                                Utils.safeLaunchIntent(startActivityResultFolderAdd, intent);
                            })
                    .create();

            dlg.setOnShowListener(d -> {
                Button button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) {
                    button.setFocusable(true);
                    button.setFocusableInTouchMode(true);
                    button.requestFocus();
                }
            });
            dlg.show();
        }
    }

    public synchronized void startFilePlay(String szFilePath) {
        if (szFilePath == null || szFilePath.isEmpty()) return;

        // 파일 존재 여부 검사 (content URI는 DocumentFile 사용)
        boolean fileExists = false;
        if (szFilePath.startsWith("content://")) {
            try {
                Uri uri = Uri.parse(szFilePath);
                // A content URI is checked through DocumentFile; a URI that fails to parse or
                // cannot be queried counts as missing.
                DocumentFile df = DocumentFile.fromSingleUri(this, uri);
                if (df != null && df.exists()) {
                    fileExists = true;
                }
            } catch (Exception ignored) {
                fileExists = false;
            }
        } else {
            File f = new File(szFilePath);
            fileExists = f.exists();
        }

        if (!fileExists) {
            Utils.ShowSnackbar(R.string.error_game_not_found, 0);
            return;
        }

        if (m_mainAdapter != null) {
            // The adapter's pending work is cleared only after the file is known to exist, just
            // before the game screen or the BIOS dialog.
            m_mainAdapter.disposablesClear();
        }

        if (BiosUtil.checkBios(getApplicationContext())) {
            ResourceManager.checkAndRestoreResources(this);

            // These two joystick opacity values are written on every launch, so any earlier values
            // under these keys are replaced before the game screen starts.
            Utils.setIntPref(getApplicationContext(), "joy_opacity_menu", 200);
            Utils.setIntPref(getApplicationContext(), "joy_opacity_button", 150);

            try {
                // The game screen is NativeActivityProcess while use_isolated_process is true (the
                // default) and NativeActivity otherwise. The same key and default are used by the
                // settings switch.
                boolean use_process = Utils.getBooleanPref(getApplicationContext(), "use_isolated_process", true);
                Class<?> loadClass = use_process ? NativeActivityProcess.class : NativeActivity.class;

                Intent intent = new Intent(MainActivity.this, loadClass);
                intent.putExtra("GamePath", szFilePath);  // Content URI 혹은 일반 경로가 전달됨
                // NEW_TASK with CLEAR_TOP: if an instance of the target activity is already in the
                // task, the activities above it are cleared. A launch failure is only logged.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } catch (Exception e) {
                Log.e("LaunchError", getString(R.string.error_launch_failed) + e.getMessage());
            }
        } else {
            // The BIOS check failed. Browse picks a folder and sends it to
            // startActivityResultFolderCopy; the other button copies the bundled default.bin asset
            // through copyAssetsToExternal and reports whether that worked; the neutral button
            // just closes.
            AlertDialog dlg = new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.str_bios_error_title)
                    .setMessage(R.string.str_bios_error_message)
                    .setNeutralButton(R.string.str_popup_cancel2, null)
                    .setPositiveButton(R.string.str_bios_error_browse,
                            (dialog, which) -> {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true); //글로벌 폴더 접근 안되도록 제한함
                                Utils.safeLaunchIntent(startActivityResultFolderCopy, intent);
                            })
                    .setNegativeButton(R.string.str_bios_default,
                            (dialog, which) -> {
                                boolean result = Utils.copyAssetsToExternal(getApplicationContext(), "data", "default.bin", "bios");
                                if (result)
                                    BiosUtil.showDialog(this, R.string.str_bios_filecopy_ok_title, R.string.str_bios_filecopy_ok);
                                else
                                    BiosUtil.showDialog(this, R.string.str_bios_filecopy_failed_title, R.string.str_bios_filecopy_notfound);
                            })
                    .create();

            dlg.setOnShowListener(d -> {
                Button button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) {
                    button.setFocusable(true);
                    button.setFocusableInTouchMode(true);
                    button.requestFocus();
                }
            });
            dlg.show();
        }
    }

    /**
     * Shows a persistent balloon above the FTP button while the adapter is empty and removes it
     * once items exist. Touches and clicks do not dismiss it, so only this method (or the
     * lifecycle owner) takes it down. A balloon that is already showing is left alone, which
     * prevents duplicates.
     */
    public void setMessageGameNotFoundShow() {
        if(m_mainAdapter == null) return;

        if (m_mainAdapter.getItemCount() == 0) {
            if (gameNotFoundBalloon == null || !gameNotFoundBalloon.isShowing()) {
                gameNotFoundBalloon = new Balloon.Builder(getApplicationContext())
                        .setArrowSize(10)
                        .setArrowOrientation(ArrowOrientation.BOTTOM)
                        .setArrowOrientationRules(ArrowOrientationRules.ALIGN_FIXED)
                        .setArrowPosition(0.5f)
                        .setWidth(Integer.MIN_VALUE)
                        .setMaxWidth(300)
                        .setPadding(12)
                        .setMarginHorizontal(16)
                        .setTextSize(14f)
                        .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                        .setText(getString(R.string.str_game_not_found))
                        .setTextColorResource(R.color.white)
                        .setBackgroundColorResource(R.color.tooltip_blue)
                        .setCornerRadius(8f)
                        .setDismissWhenTouchOutside(false)
                        .setDismissWhenOverlayClicked(false)
                        .setBalloonAnimation(BalloonAnimation.ELASTIC)
                        .setDismissWhenClicked(false)
                        .setLifecycleOwner(this)
                        .build();

                gameNotFoundBalloon.showAlignTop(findViewById(R.id.btn_ftp));
                // Runs the floating animation on the balloon's content view; it has to come after
                // showAlignTop, once the content exists.
                gameNotFoundBalloon.getContentView().startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tooltip_floating));
            }
        } else {
            if (gameNotFoundBalloon != null) {
                gameNotFoundBalloon.dismiss();
                gameNotFoundBalloon = null;
            }
        }
    }

    /**
     * If the document listing produced nothing, the added folder is forgotten: home_index goes
     * back to 0, add_uri is cleared and a snackbar is shown. The balloon state is updated either
     * way.
     */
    public void refreshData_Document_Result() {
        if (m_mainAdapter.getItemCount() == 0) {
            Utils.setIntPref(getApplicationContext(), "home_index", 0);
            Utils.setStringPref(getApplicationContext(), "add_uri", "");
            Utils.ShowSnackbar(R.string.str_popup_main_gamepath_not_found, 1);
        }
        setMessageGameNotFoundShow();
    }

    /**
     * Marks the user as a supporter in AppPrefs. From the next launch on,
     * checkAndShowSupportDialog shows the heart tooltip instead of the daily popup.
     */
    public void buyok() {
        // 후원 완료 시 여부를 기록함
        new MaterialAlertDialogBuilder(this)
                .setNegativeButton(R.string.str_popup_ok, null)
                .setTitle(R.string.str_support_buy_ok_title)
                .setMessage(R.string.str_support_buy_ok_message)
                .setCancelable(false)
                .show();

        SharedPreferences sp = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        sp.edit().putBoolean("is_supporter", true).apply();
    }

    /**
     * A new cancelable dialog is built on each call and stored in m_supportDialog, replacing the
     * previous reference, so onConfigurationChanged can rebuild it.
     */
    private void showSupport() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_action_support, null);
        m_supportDialog = new MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        setupSupportDialogViews(dialogView, m_supportDialog);
        m_supportDialog.show();
        resizeDialog(m_supportDialog);
    }

    /**
     * Each tier asks for a consumable product whose id is the package name plus a suffix; for
     * example, package "a.b" and the middle button give "a.b.support_5k". The shared
     * m_is_request_once flag lets only one tier start at a time until its purchase call has been
     * made.
     */
    private void setupSupportDialogViews(View dialogView,final AlertDialog dialog) {
        if(dialogView == null || dialog == null) return;
        MaterialButton bt_small = dialogView.findViewById(R.id.btn_support_small);
        bt_small.setOnClickListener(view -> {
            if (m_is_request_once) return;
            m_is_request_once = true;

            playSmallAnimation(bt_small);
            animateIconElite(view, () -> {
                BillingManager.getInstance(MainActivity.this).purchaseConsumable(MainActivity.this, String.format("%s.support_1k", getPackageName()));
                m_is_request_once = false;
            });
        });

        MaterialButton bt_basic = dialogView.findViewById(R.id.btn_support_basic);
        bt_basic.setOnClickListener(view -> {
            if (m_is_request_once) return;
            m_is_request_once = true;

            playHeartAnimation(bt_basic);
            animateIconElite(view, () -> {
                BillingManager.getInstance(MainActivity.this).purchaseConsumable(MainActivity.this, String.format("%s.support_5k", getPackageName()));
                m_is_request_once = false;
            });
        });

        MaterialButton bt_premium = dialogView.findViewById(R.id.btn_support_premium);
        bt_premium.setOnClickListener(view -> {
            if (m_is_request_once) return;
            m_is_request_once = true;

            playStarAnimation(bt_premium);
            animateIconElite(view, () -> {
                BillingManager.getInstance(MainActivity.this).purchaseConsumable(MainActivity.this, String.format("%s.support_10k", getPackageName()));
                m_is_request_once = false;
            });
        });

        // Opens an external web page in a custom tab and shows a short toast about it.
        View btn_old_player = dialogView.findViewById(R.id.btn_dialog_old_apk);
        btn_old_player.setOnClickListener(view -> {
            Utils.execCustomTabsIntent("https://github.com/example-user/example-app/releases/tag/v1.3");
            Toast.makeText(MainActivity.this, R.string.str_support_web, Toast.LENGTH_SHORT).show();
        });

        dialogView.findViewById(R.id.btn_support_close).setOnClickListener(view -> dialog.dismiss());

        // When the dialog appears, the three icons animate 400, 600 and 800 ms later, each 200 ms
        // after the previous one.
        dialog.setOnShowListener(dialogInterface -> {
            // 다이얼로그가 완전히 렌더링될 때까지 아주 조금 지연 (부드러운 등장)
            mUiHandler.postDelayed(() -> {
                playSmallAnimation(bt_small);
                mUiHandler.postDelayed(() -> playHeartAnimation(bt_basic), 200);
                mUiHandler.postDelayed(() -> playStarAnimation(bt_premium), 400);
            }, 400);
        });

        // 창 닫힐 때 예약된 모든 동작(타이머) 취소
        dialog.setOnDismissListener(dialogInterface -> {
            // With null, every pending callback and message on mUiHandler is removed, not only
            // this dialog's staggered animations. Anything else posted there and not yet run, such
            // as the delayed heart tooltip, is dropped too.
            mUiHandler.removeCallbacksAndMessages(null);
            m_is_request_once = false;
        });
    }

    /**
     * Setting the icon again on every call gives a fresh drawable, and a running animation is
     * stopped first, so the animation always replays from its start.
     */
    private void playSmallAnimation(MaterialButton btn) {
        if (btn == null) return;
        // 아이콘을 작은 하트로 교체하고 AVD 재생
        btn.setIconResource(R.drawable.avd_heart_small);
        Drawable icon = btn.getIcon();
        if (icon instanceof Animatable) {
            Animatable avd = (Animatable) icon;
            if (avd.isRunning()) avd.stop();
            avd.start();
        }
        // 회색 -> 핑크 색상 애니메이션
        animateIconColor(btn, "#666666", "#FF80AB");
    }

    private void playHeartAnimation(MaterialButton btn) {
        if (btn == null) return;
        // 아이콘을 채워지는 하트로 교체하고 AVD 재생
        btn.setIconResource(R.drawable.avd_heart_fill);

        Drawable icon = btn.getIcon();
        if (icon instanceof Animatable) {
            Animatable avd = (Animatable) icon;
            if (avd.isRunning()) avd.stop();
            avd.start();
        }
        // 파랑 -> 빨강 색상 애니메이션
        animateIconColor(btn, "#2196F3", "#FF4757");
    }

    private void playStarAnimation(MaterialButton btn) {
        if (btn == null) return;
        btn.setIconResource(R.drawable.avd_star_sparkle);
        Drawable icon = btn.getIcon();
        if (icon instanceof Animatable) {
            Animatable avd = (Animatable) icon;
            if (avd.isRunning()) avd.stop();
            avd.start();
        }
        // 회색 -> 노랑 색상 애니메이션
        animateIconColor(btn, "#666666", "#FFB300");
    }

    /**
     * The icon tint moves between the two colors over 500 ms and then reverses once, 1000 ms in
     * all, ending on the starting color; for example, gray to pink and back to gray.
     * Color.parseColor throws for a malformed hex string.
     */
    private void animateIconColor(MaterialButton btn, String fromHex, String toHex) {
        int colorFrom = Color.parseColor(fromHex);
        int colorTo = Color.parseColor(toHex);

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(500);
        colorAnimation.addUpdateListener(animator -> {
            btn.setIconTint(ColorStateList.valueOf((int) animator.getAnimatedValue()));
        });
        // 한 번 반복하며 원래 색으로 되돌아감
        colorAnimation.setRepeatCount(1);
        colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
        colorAnimation.start();
    }

    /**
     * Shrinks the view to 90% in 100 ms, then springs it back to full size in 300 ms with
     * overshoot tension 2.0. The callback runs only after the second step ends, so a purchase
     * starts about 400 ms after the tap.
     */
    public void animateIconElite(View btn, Runnable actionOnComplete) {
        btn.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100)
                .withEndAction(() -> {
                    btn.animate().scaleX(1.0f).scaleY(1.0f).setDuration(300)
                            .setInterpolator(new OvershootInterpolator(2.0f)) // 젤리처럼 튀는 효과
                            .withEndAction(() -> {
                                if (actionOnComplete != null) actionOnComplete.run();
                            }).start();
                }).start();
    }


    /**
     * Builds a new about dialog on each call. It is kept in m_appinfoDialog for rotation rebuilds
     * and onDestroy.
     */
    private void showAppInfo() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_action_about, null);
        m_appinfoDialog = new MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .create();

        setupAppInfoDialogViews(dialogView, m_appinfoDialog);
        m_appinfoDialog.show();
        resizeDialog(m_appinfoDialog);
    }

    /**
     * Binds every control of the about layout. onConfigurationChanged calls it again on a freshly
     * inflated view, so it has to cope with being called repeatedly for the same dialog.
     */
    private void setupAppInfoDialogViews(View dialogView, AlertDialog dialog) {
        if (dialogView == null || dialog == null) return;
        dialogView.findViewById(R.id.btn_about_privacy).setOnClickListener(v -> Utils.execCustomTabsIntent("https://sites.google.com/view/example-app"));
        dialogView.findViewById(R.id.btn_game_howto).setOnClickListener(v -> Utils.exec_homepage_media("bJVdMii3Ve0"));
        dialogView.findViewById(R.id.btn_game_reset).setOnClickListener(v -> showResetSetting());

        dialogView.findViewById(R.id.btn_about_settings).setOnClickListener(view -> {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            } catch (Exception e) {
                Utils.ShowSnackbar(R.string.str_error_open_settings, 0);
            }
        });

        // Unlike the app-details button above, this startActivity call is not wrapped in
        // try/catch.
        dialogView.findViewById(R.id.btn_popup_settings_noti).setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
        });

        MaterialSwitch m_switch_filename = dialogView.findViewById(R.id.cb_show_game_serial);
        if (m_switch_filename != null) {
            boolean is_check = Utils.getBooleanPref(getApplicationContext(), "show_filename", false);
            m_switch_filename.setChecked(is_check);
            // The new setting is applied to the grid and saved only when the adapter exists; with
            // no adapter the switch moves but nothing is stored.
            m_switch_filename.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (m_mainAdapter != null) {
                    m_mainAdapter.setShowFileName(isChecked);
                    m_mainAdapter.notifyDataSetChanged();
                    Utils.setBooleanPref(getApplicationContext(), "show_filename", isChecked);
                }
            });
        }

        MaterialSwitch m_switch_process = dialogView.findViewById(R.id.cb_use_isolated_process);
        if (m_switch_process != null) {
            boolean is_check = Utils.getBooleanPref(getApplicationContext(), "use_isolated_process", true);
            m_switch_process.setChecked(is_check);
            m_switch_process.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Utils.setBooleanPref(getApplicationContext(), "use_isolated_process", isChecked);
                Utils.showCustomSnackbar(isChecked ? R.string.str_msg_isolated_on : R.string.str_msg_isolated_off, Color.parseColor("#323232"), dialogView);
            });
        }

        // Must run before the checked listener below is added, so putting the saved state back
        // into the toggle group does not write the preference.
        syncToggleGroupSelection(dialogView);

        MaterialButtonToggleGroup toggleGroup = dialogView.findViewById(R.id.toggle_group_column);
        if (toggleGroup != null) {
            // The group reports the newly checked button and also the previous one being
            // unchecked; only the checked event counts. For example, tapping button 2 in landscape
            // stores 5 under grid_span_low and redraws the grid with 5 columns.
            toggleGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
                if (isChecked) {
                    int currentOrientation = getResources().getConfiguration().orientation;
                    boolean isPortrait = (currentOrientation == Configuration.ORIENTATION_PORTRAIT);

                    // All three branches choose the same key for a given orientation; only the
                    // span value differs between them.
                    String keyName;
                    int spanCount = 0;

                    if (checkedId == R.id.btn_group_column_1) {
                        keyName = isPortrait ? PREF_GRID_PORTRAIT : PREF_GRID_LANDSCAPE;
                        spanCount = isPortrait ? 2 : 4;
                    } else if (checkedId == R.id.btn_group_column_2) {
                        keyName = isPortrait ? PREF_GRID_PORTRAIT : PREF_GRID_LANDSCAPE;
                        spanCount = isPortrait ? 3 : 5;
                    } else if (checkedId == R.id.btn_group_column_3) {
                        keyName = isPortrait ? PREF_GRID_PORTRAIT : PREF_GRID_LANDSCAPE;
                        spanCount = isPortrait ? 4 : 6;
                    } else {
                        return;
                    }

                    Utils.setIntPref(getApplicationContext(), keyName, spanCount);
                    updateGridLayout();
                }
            });
        }

        View closeButton = dialogView.findViewById(R.id.btn_close_dialog);
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> dialog.dismiss());
        }

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            long versionCode;
            // getLongVersionCode exists from API 28 (P); older releases read the int versionCode
            // field. The label reads "versionName (code)".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }

            TextView tvVersion = dialogView.findViewById(R.id.tv_game_version);
            if (tvVersion != null) {
                tvVersion.setText(String.format(Locale.getDefault(), "%s (%d)", packageInfo.versionName, versionCode));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Cancelable hotspot dialog kept in m_hotspotDialog for rotation rebuilds and onDestroy.
     */
    private void showLocalHotspot() {
        View dialogView = getLayoutInflater().inflate(R.layout.local_hotspot_dialog, null);
        m_hotspotDialog = new MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        setupHotspotViews(dialogView, m_hotspotDialog);
        m_hotspotDialog.show();
        resizeDialog(m_hotspotDialog);
    }

    private void setupHotspotViews(View dialogView, AlertDialog dialog) {
        if(dialogView == null || dialog == null) return;
        APManager apManager = APManager.getApManager(getApplicationContext());
        MaterialSwitch hotspotSwitch = dialogView.findViewById(R.id.switch_hotspot);

        if (hotspotSwitch != null) {
            // The switch is set to the current hotspot state before its listener is attached, so
            // opening the dialog does not turn the hotspot on or off.
            boolean bIsOnHotspot = apManager.isHotspotState();
            hotspotSwitch.setChecked(bIsOnHotspot);
            if (bIsOnHotspot) apManager.setHotspotText(dialogView);

            hotspotSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The switch is disabled as soon as it is toggled, and this method does not enable
                // it again. Turning on passes mUiHandler to APManager; turning off updates the
                // text through the dialog view.
                hotspotSwitch.setEnabled(false);
                if (isChecked) {
                    apManager.turnOnHotspot(MainActivity.this, dialogView, mUiHandler);
                    hotspotSwitch.setTextColor(Color.parseColor("#3F51B5"));
                } else {
                    apManager.disableWifiAp(dialogView);
                    hotspotSwitch.setTextColor(Color.parseColor("#757575"));
                }
            });
        }

        View btnClose = dialogView.findViewById(R.id.btn_close_hotspot);
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dialog.dismiss());
        }
    }

    /**
     * After confirmation it clears tooltip counts and all preferences, and deletes the cache,
     * resources, gamesettings, inis, covers and Documents folders under the external files
     * directory. It then copies resources back in, reinitializes the native side, returns to
     * default mode and rescans.
     */
    private void showResetSetting() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.str_game_setting_reset_title)
                .setMessage(R.string.str_game_setting_reset_message)
                .setNeutralButton(R.string.str_popup_cancel2, null)
                .setPositiveButton(R.string.str_game_setting_reset_button, (dialog, which) -> {
                    TooltipManager.clearCounts(getApplicationContext());
                    Utils.clearAllPref(getApplicationContext());
                    File externalFilesDir = getExternalFilesDir(null);
                    Utils.deleteFolder(String.format("%s/cache", externalFilesDir));
                    Utils.deleteFolder(String.format("%s/resources", externalFilesDir));
                    Utils.deleteFolder(String.format("%s/gamesettings", externalFilesDir));
                    Utils.deleteFolder(String.format("%s/inis", externalFilesDir));
                    Utils.deleteFolder(String.format("%s/covers", externalFilesDir));
                    Utils.deleteFolder(String.format("%s/%s", externalFilesDir, Environment.DIRECTORY_DOCUMENTS));

                    // Only the plain copyAssetAll runs here, not the forced shaders copy from
                    // onCreate.
                    Utils.copyAssetAll(getApplicationContext(), "resources");
                    NativeApp.safeReinitialize();

                    Utils.setIntPref(getApplicationContext(), "home_index", 0);
                    if(m_mainAdapter != null) m_mainAdapter.refreshData();

                    Utils.ShowToast(R.string.str_game_setting_reset_ok, 1);
                })
                .show();
    }

    /**
     * Dialogs take 85% of the screen width in landscape and 90% otherwise, with wrap-content
     * height. For example, 1080 px in portrait gives 972 and 2400 px in landscape gives 2040.
     * Every caller here runs it after show(), once the window exists.
     */
    private void resizeDialog(AlertDialog dialog) {
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());

            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.width = (int) (screenWidth * 0.85);
            } else {
                params.width = (int) (screenWidth * 0.90);
            }

            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(params);
            // A transparent window background means only the inflated layout's own background is
            // drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Invoked when the activity handles the configuration change itself. Each open dialog gets its
     * layout inflated again for the new configuration, its listeners bound again through the
     * matching setup method, and its size recomputed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateGridLayout();

        if (m_appinfoDialog != null && m_appinfoDialog.isShowing()) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_action_about, null);
            setupAppInfoDialogViews(dialogView, m_appinfoDialog);
            m_appinfoDialog.setContentView(dialogView);
            resizeDialog(m_appinfoDialog);
        }

        if (m_hotspotDialog != null && m_hotspotDialog.isShowing()) {
            View dialogView = getLayoutInflater().inflate(R.layout.local_hotspot_dialog, null);
            setupHotspotViews(dialogView, m_hotspotDialog);
            m_hotspotDialog.setContentView(dialogView);
            resizeDialog(m_hotspotDialog);
        }

        if (m_supportDialog != null && m_supportDialog.isShowing()) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_action_support, null);
            // The dialog is already showing, so the show listener set again here does not fire,
            // and the staggered icon animations are not replayed after rotation.
            setupSupportDialogViews(dialogView, m_supportDialog);
            m_supportDialog.setContentView(dialogView);
            resizeDialog(m_supportDialog);
        }

        if (m_supportDialogFirst != null && m_supportDialogFirst.isShowing()) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_action_support_first, null);
            setupSupportDialogFirstViews(dialogView, m_supportDialogFirst);
            m_supportDialogFirst.setContentView(dialogView);
            resizeDialog(m_supportDialogFirst);
        }
    }

    /**
     * Empty override, so messages delivered through this hook do nothing on this screen.
     */
    @Override
    public void rxHandleMessage(Message msg) {

    }

    @Override
    protected void onDestroy() {
        // The open dialogs are dismissed before super.onDestroy, so their windows are gone before
        // the activity goes.
        if (m_appinfoDialog != null && m_appinfoDialog.isShowing()) m_appinfoDialog.dismiss();
        if (m_hotspotDialog != null && m_hotspotDialog.isShowing()) m_hotspotDialog.dismiss();
        if (m_supportDialog != null && m_supportDialog.isShowing()) m_supportDialog.dismiss();
        if (m_supportDialogFirst != null && m_supportDialogFirst.isShowing()) m_supportDialogFirst.dismiss();
        super.onDestroy();

        // The hotspot is turned off with a null view, since no dialog text needs updating, and the
        // manager is closed.
        APManager apManager = APManager.getApManager(getApplicationContext());
        apManager.disableWifiAp(null);
        apManager.close();

        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            try {
                // Kills every process in the ActivityManager's running list except this one, then
                // this process last. Nothing after the final kill runs, and any failure while
                // listing is ignored.
                for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                    if (p.pid != pid) {
                        android.os.Process.killProcess(p.pid);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        android.os.Process.killProcess(pid);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. Request code 12 gets the location-permission
        // toast, 120 gets the nearby-Wi-Fi-devices toast, and any other code is ignored. The user
        // has to retry the action by hand.
        if (requestCode == 12) {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Utils.ShowToast("Location permission allowed.\nplease try again.", 1);
            } else {
                Utils.ShowToast("Please allow location permission.", 1);
            }
        } else if (requestCode == 120) {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Utils.ShowToast("Nearby_wifi_devices allowed.\nplease try again.", 1);
            } else {
                Utils.ShowToast("Please allow nearby_wifi_devices permission.", 1);
            }
        }
    }
}
