/*
 * Shows and edits the FTP server settings in a dialog. It loads the shared server configuration
 * through MyFtpUtils and binds each field and switch to it, so every edit goes straight into that
 * configuration. The local and public FTP address labels are rebuilt whenever the port, user,
 * password or anonymous mode changes. Closing the dialog copies the local address into the
 * caller's label, saves the configuration and calls stopServer_settings on the current activity
 * when it is a MyFtpActivity. The nested AsyncTaskConnectServer opens a plain TCP socket to the
 * public IP and port on its own thread and reports the outcome in a result dialog.
 */
package kr.co.tordevex.myps2.ftp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Locale;

import kr.co.tordevex.myps2.AppApplication;
import kr.co.tordevex.myps2.ParentDialog;
import kr.co.tordevex.myps2.ParentThread;
import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.utilsmy.Utils;

/**
 * Settings live in two places: the FTP fields sit in the object from
 * MyFtpUtils.getFtpServerConfig(), and the keep-screen flag sits in the private "ftp_settings"
 * SharedPreferences. The Default button resets both.
 */
public class MyFtpSettings extends ParentDialog {
	/**
	 * Handler supplied by the caller; here it is used only to post the delayed guide toast and
	 * button pulse after the server is started from the test prompt.
	 */
	private final Handler m_handler;
	/**
	 * Only the latest barcode dialog is kept. Each barcode button dismisses the one showing before
	 * creating a new one, and dismiss() closes it as well.
	 */
	private AlertDialog m_barcodeDialog;
	/**
	 * Label owned by the caller; dismiss() writes the recomputed local FTP address into it.
	 */
	private final TextView m_tv_ftp_url;
	private SharedPreferences prefs;
	/**
	 * Looked up in setSettingUI, so it stays null until onCreate has run; the setText helpers
	 * check for null before writing.
	 */
	private TextView m_tv_public_ftp;
	private TextView m_tv_local_ftp;


	private MaterialSwitch swKeepScreen;

	/**
	 * No views are looked up here, because they exist only after onCreate sets the layout.
	 */
	public MyFtpSettings(Context context, TextView ftp_url, Handler handler) {
		super(context);
		m_handler = handler;
		createHandler(this);

		m_tv_ftp_url = ftp_url;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentViewAttr(R.layout.server_ftp_settings);
		Utils.setOnApplyWindowInsetsListener(findViewById(R.id.rl_server_setting), true);

		Button btn_public = findViewById(R.id.btn_public_ip);
		if (btn_public!=null) {
			btn_public.setOnClickListener(v -> {
				// The public IP lookup starts only when Utils.getNetworkState() reports a network;
				// otherwise the click does nothing.
				if (!Utils.getNetworkState()) return;
				MyFtpUtils.checkPublicIP();
			});
		}

		Button btn_close = findViewById(R.id.btn_close);
		if (btn_close!=null) {
			btn_close.setOnClickListener(v -> dismiss());
		}

		// Order matters: the configuration is read and the network URLs are built before
		// setSettingUI, so the widgets are filled from the loaded values rather than whatever the
		// configuration held before.
		MyFtpUtils.readServerConfig(getContext());
		MyFtpUtils.getNetworkURL(getContext());
		setSettingUI();
	}

	@Override
	public void dismiss() {
		// The barcode dialog is closed first so it does not stay on screen after the settings
		// dialog is gone.
		if (m_barcodeDialog !=null && m_barcodeDialog.isShowing()) m_barcodeDialog.dismiss();

		// 바로 알수 있게 보여주는 변수 설정
		MyFtpUtils.setLocal();
		// setLocal runs just before this line, so the caller's label gets an address built from
		// the final edits.
		if (m_tv_ftp_url!=null) m_tv_ftp_url.setText(MyFtpUtils.getFtpServerConfig().local_ftp);
		// 변경된 옵션들 파일에 저장
		MyFtpUtils.saveServerConfig(getContext());
		
		// The server is stopped only after the dialog has closed, and only when the current
		// activity is a MyFtpActivity.
		super.dismiss();

		// ftp 서버 중지
		Activity act = AppApplication.getCurrentActivity();
		if (act!=null && (act instanceof MyFtpActivity)) {
			((MyFtpActivity) act).stopServer_settings();
		}
	}

	/**
	 * Rebuilds the local address with setLocal, then copies local_ftp into the label if the label
	 * exists.
	 */
	private void setText_Ftp_Local() {
		MyFtpUtils.setLocal();
		if (m_tv_local_ftp!=null) m_tv_local_ftp.setText(MyFtpUtils.getFtpServerConfig().local_ftp);
	}

	/**
	 * Same as the local helper, but uses setPublic and public_ftp.
	 */
	private void setText_Ftp_Public() {
		MyFtpUtils.setPublic();
		if (m_tv_public_ftp!=null) m_tv_public_ftp.setText(MyFtpUtils.getFtpServerConfig().public_ftp);
	}

	private void setSettingUI() {
		// Public, Local URL TextView 초기화 - checkPublicIP(Callback)에서 사용
		m_tv_local_ftp = findViewById(R.id.tv_local_ftp);
		m_tv_public_ftp = findViewById(R.id.tv_public_ftp);

		// 키 화면유지 ON/OFF 상태 설정 (SharedPreferences 사용)
		prefs = getContext().getSharedPreferences("ftp_settings", Context.MODE_PRIVATE);

		swKeepScreen = findViewById(R.id.ck_keep_screen_onoff);
		// Defaults to false when the key was never stored.
		boolean isKeepScreenOn = prefs.getBoolean("keep_screen_on", false);
		swKeepScreen.setChecked(isKeepScreenOn);

		swKeepScreen.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// The flag is saved with apply, and the activity re-applies its screen lock using its
			// current running state, so the toggle takes effect while the server runs.
			prefs.edit().putBoolean("keep_screen_on", isChecked).apply();

			Activity act = AppApplication.getCurrentActivity();
			if (act instanceof MyFtpActivity) {
				MyFtpActivity ftpAct = (MyFtpActivity) act;
				ftpAct.updateScreenLock(ftpAct.isServerRunning());
			}
		});

		// Port 설정
		EditText et_ftp_port = findViewById(R.id.et_ftp_port);
		if (et_ftp_port!=null) {
			et_ftp_port.setText(MyFtpUtils.getFtpServerConfig().ftp_port);
			et_ftp_port.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void afterTextChanged(Editable s) {
					String getvalue = s.toString();
					// An empty box puts a fixed default port into the config, so the config never
					// holds an empty port even though the box itself stays empty.
					if(!getvalue.isEmpty()){
						MyFtpUtils.getFtpServerConfig().ftp_port = getvalue;
					} else {
						MyFtpUtils.getFtpServerConfig().ftp_port = "2221";
					}
					// The addresses are rebuilt on every edit. For example, typing "21" into an
					// empty box fires twice, first with "2" and then with "21", and the labels
					// follow each step.
					MyFtpUtils.setLocal();
					MyFtpUtils.setPublic();
					setText_Ftp_Local();
					setText_Ftp_Public();
				}
			});
		}

		// USER 설정
		EditText et_ftp_user = findViewById(R.id.et_ftp_user);
		if (et_ftp_user !=null) {
			et_ftp_user.setText(MyFtpUtils.getFtpServerConfig().ftp_user);
			et_ftp_user.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void afterTextChanged(Editable s) {
					String getvalue = s.toString();
					// An empty box puts a fixed default user name into the config instead of an
					// empty string.
					if(!getvalue.isEmpty()){
						MyFtpUtils.getFtpServerConfig().ftp_user = getvalue;
					} else {
						MyFtpUtils.getFtpServerConfig().ftp_user = "admin";
					}
					MyFtpUtils.setLocal();
					MyFtpUtils.setPublic();
					setText_Ftp_Local();
					setText_Ftp_Public();
				}
			});
		}

		// 패스워드 설정
		// XML로 구현한 패스워드 가시성 토글 버튼이 있는 경우,
		// 원래의 EditText와 버튼을 찾아줍니다.
		EditText et_ftp_password = findViewById(R.id.et_ftp_password);
		ImageButton toggleButton = findViewById(R.id.btn_ftp_pw_visibility);
		// A one-element array gives the lambda a mutable flag, because a captured local variable
		// must be effectively final.
		final boolean[] isPasswordVisible = {false};

		toggleButton.setOnClickListener(v -> {
			// Toggles between the hidden and the visible password input types and swaps the icon
			// to match.
			if (isPasswordVisible[0]) {
				et_ftp_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				toggleButton.setImageResource(android.R.drawable.ic_menu_view);
				isPasswordVisible[0] = false;
			} else {
				et_ftp_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				toggleButton.setImageResource(android.R.drawable.ic_partial_secure);
				isPasswordVisible[0] = true;
			}
			// 커서 위치를 텍스트 끝으로 유지
			et_ftp_password.setSelection(et_ftp_password.getText().length());
		});

		// 기존의 패스워드 설정 로직
		et_ftp_password.setText(MyFtpUtils.getFtpServerConfig().ftp_password);
		et_ftp_password.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				String getvalue = s.toString();
				// An empty box puts a fixed default password into the config; the box stays empty
				// while the config holds the fallback.
				if(!getvalue.isEmpty()){
					MyFtpUtils.getFtpServerConfig().ftp_password = getvalue;
				} else {
					MyFtpUtils.getFtpServerConfig().ftp_password = "12345678";
				}
				MyFtpUtils.setLocal();
				MyFtpUtils.setPublic();
				setText_Ftp_Local();
				setText_Ftp_Public();
			}
		});

		// Anonymous User
		MaterialSwitch sw_anonymous = findViewById(R.id.ck_anonymous_onoff);
		TextView tv_anonymous_hint = findViewById(R.id.tv_anonymous_hint);
		
		if (sw_anonymous != null) {
			boolean isAnonymous = MyFtpUtils.getFtpServerConfig().is_anonymous;
			sw_anonymous.setChecked(isAnonymous);

			// 초기 UI 상태 적용
			updateAnonymousUI(isAnonymous, et_ftp_user, et_ftp_password, tv_anonymous_hint);

			sw_anonymous.setOnCheckedChangeListener((buttonView, isChecked) -> {
				// The flag is written to the config first, then the fields and hint are updated,
				// and then both address labels are rebuilt from the new state.
				MyFtpUtils.getFtpServerConfig().is_anonymous = isChecked;
				updateAnonymousUI(isChecked, et_ftp_user, et_ftp_password, tv_anonymous_hint);
				setText_Ftp_Local();
				setText_Ftp_Public();
			});
		}

        // Get viewallfiles
        MaterialSwitch sw_viewallfiles = findViewById(R.id.ck_viewallfiles_onoff);
        if (sw_viewallfiles != null) {
            sw_viewallfiles.setChecked(MyFtpUtils.getFtpServerConfig().is_viewallfiles);
            // A click listener is used rather than a checked-change listener, so only user taps
            // write the config. The setChecked calls in the reset handler do not trigger it.
            sw_viewallfiles.setOnClickListener(view -> {
                MaterialSwitch sw = (MaterialSwitch)view;
                MyFtpUtils.getFtpServerConfig().is_viewallfiles = sw.isChecked();
            });
        }

        // 저장 용량 표시 옵션
        MaterialSwitch sw_storageCapacity = findViewById(R.id.ck_show_storage_capacity);
        if (sw_storageCapacity != null) {
            sw_storageCapacity.setChecked(MyFtpUtils.getFtpServerConfig().is_storage_capacity);
            sw_storageCapacity.setOnClickListener(view -> {
                MaterialSwitch sw = (MaterialSwitch)view;
                MyFtpUtils.getFtpServerConfig().is_storage_capacity = sw.isChecked();
            });
        }

        // TextView Full Path
        TextView tv_full_path = findViewById(R.id.tv_full_path);
        // Read-only label; the file path is shown but never edited in this dialog.
        if (tv_full_path!=null) tv_full_path.setText(MyFtpUtils.getFtpServerConfig().file_path);

		// ROMS 링크
		EditText et_homepage_roms = findViewById(R.id.et_homepage_roms);
		if (et_homepage_roms!=null) {
			et_homepage_roms.setText(MyFtpUtils.getFtpServerConfig().homepage_roms);
			et_homepage_roms.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void afterTextChanged(Editable s) {
					String getvalue = s.toString();
					// An empty box puts a fixed default address into the config, so the open
					// button always has a target.
					if (!getvalue.isEmpty()){
						MyFtpUtils.getFtpServerConfig().homepage_roms = getvalue;
					} else {
						MyFtpUtils.getFtpServerConfig().homepage_roms = "https://www.google.com";
					}
				}
			});
			et_homepage_roms.setOnEditorActionListener((v, actionId, event) -> {
				// Done clears focus and hides the keyboard. Returning true consumes that action,
				// while other actions return false and keep their default handling.
				if (actionId== EditorInfo.IME_ACTION_DONE) {
					et_homepage_roms.clearFocus();
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et_homepage_roms.getWindowToken(), 0);
					return true;
				}
				return false;
			});
		}
		Button btn_homepage_roms = findViewById(R.id.btn_homepage_roms);
		if (btn_homepage_roms!=null) {
			// Reads homepage_roms when the button is clicked, so later edits in the box are used.
			btn_homepage_roms.setOnClickListener(v -> Utils.execCustomTabsIntent(MyFtpUtils.getFtpServerConfig().homepage_roms));
		}

		// Local FTP 설정
		setText_Ftp_Local();
		Button btn_local_ftp_barcode = findViewById(R.id.btn_local_ftp_barcode);
		if (btn_local_ftp_barcode!=null) {
			btn_local_ftp_barcode.setOnClickListener(v -> {
				if (m_barcodeDialog !=null && m_barcodeDialog.isShowing()) m_barcodeDialog.dismiss();
				// The barcode is built from local_ftp as it stands at click time.
				m_barcodeDialog = MyFtpUtils.showBarcodeAlertDialog(getContext(), MyFtpUtils.getFtpServerConfig().local_ftp);
			});
		}

		// Public FTP 설정
		setText_Ftp_Public();
		Button btn_public_ftp_barcode = findViewById(R.id.btn_public_ftp_barcode);
		if (btn_public_ftp_barcode!=null) {
			btn_public_ftp_barcode.setOnClickListener(v -> {
				if (m_barcodeDialog !=null && m_barcodeDialog.isShowing()) m_barcodeDialog.dismiss();
				m_barcodeDialog = MyFtpUtils.showBarcodeAlertDialog(getContext(), MyFtpUtils.getFtpServerConfig().public_ftp);
			});
		}

		// Public IP/Port Test
		Button btn_public_ftp_port = findViewById(R.id.btn_public_ftp_port);
		if (btn_public_ftp_port!=null) {
			// When the current activity is a MyFtpActivity whose server is not running, this
			// offers to start the server and returns without testing. When the current activity is
			// not a MyFtpActivity, the running check is skipped.
			btn_public_ftp_port.setOnClickListener(v -> {
				Activity act = AppApplication.getCurrentActivity();
				if (act instanceof MyFtpActivity) {
					MyFtpActivity ftpAct = (MyFtpActivity) act;

					if (!ftpAct.isServerRunning()) {
						AlertDialog alertDialog = new MaterialAlertDialogBuilder(getContext())
								.setTitle(R.string.str_popup_notice)
								.setMessage(R.string.str_test_server_not_running_msg)
								.setNegativeButton(R.string.str_popup_ok, null)
								.setPositiveButton(R.string.str_btn_server_start_server, (dialog, which) -> {
                                    ftpAct.ftpStartServer();

                                    // 서버 시작 후 일정시간 지나면 안내 Toast와 버튼 강조 효과 표시
                                    m_handler.postDelayed(() -> {
                                        Toast.makeText(getContext(),
                                                getContext().getResources().getString(R.string.str_server_started_guide),
                                                Toast.LENGTH_LONG).show();
                                        
                                        // 1.2배 커졌다가 원래 크기로 돌아오는 효과
                                        btn_public_ftp_port.animate()
                                            .scaleX(1.2f)  // 가로 20% 확대
                                            .scaleY(1.2f)  // 세로 20% 확대
                                            .setDuration(300)
                                            .withEndAction(() -> {
                                                btn_public_ftp_port.animate()
                                                    .scaleX(1.0f)
                                                    .scaleY(1.0f)
                                                    .setDuration(300)
                                                    .start();
                                            })
                                            .start();
                                            
                                    }, 1200);
								})
								.setIcon(R.drawable.ic_info_outline)
								.create();

						alertDialog.show();

						// 아이콘 파란색 적용 (Material Info Blue)
						ImageView iconView = alertDialog.findViewById(android.R.id.icon);
						if (iconView != null) {
							// The icon view can be found only after show() has created the
							// dialog's content, which is why the tint comes after show().
							iconView.setColorFilter(android.graphics.Color.parseColor("#2196F3"),
									android.graphics.PorterDuff.Mode.SRC_IN);
						}
						return;
					}
				}

				// IP가 없는 경우 바로 끝냄
				if (MyFtpUtils.getFtpServerConfig().public_ip.equals("127.0.0.1")) {
					Utils.ShowAlertOk(R.string.str_test_no_ip_msg);
					return;
				}

				// A new task is created on each click, with the public IP and port passed as
				// strings.
				AsyncTaskConnectServer conn_test = new AsyncTaskConnectServer(getContext());
				conn_test.execute(MyFtpUtils.getFtpServerConfig().public_ip, MyFtpUtils.getFtpServerConfig().ftp_port);
			});
		}

		// EditText 리소스를 한 줄로 등록
		// : EditText : 키보드 Done 동작 위해 한번에 호출하게 정리
		Utils.setDoneActionAndHideKeyboard(getContext(), et_ftp_port, et_ftp_user,
				et_ftp_password, et_homepage_roms);

		// Default
		Button btn_default = findViewById(R.id.btn_default);
		if (btn_default!=null) {
			btn_default.setOnClickListener(v -> {
				MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(getContext());
				materialAlertDialogBuilder.setTitle(getContext().getResources().getString(R.string.str_dialog_reset_title));
				materialAlertDialogBuilder.setMessage(getContext().getResources().getString(R.string.str_dialog_reset_message));
				materialAlertDialogBuilder.setNegativeButton(getContext().getResources().getString(R.string.str_dialog_reset_negative), null);
				materialAlertDialogBuilder.setPositiveButton(getContext().getResources().getString(R.string.str_dialog_reset_positive), (dialog, which) -> {
					// The config is reset first, and getNetworkURL rebuilds the addresses before
					// any widget is refreshed from them.
					MyFtpUtils.getFtpServerConfig().reset();
					MyFtpUtils.getNetworkURL(getContext());

                    // 키화면유지 설정 초기화
                    prefs.edit().putBoolean("keep_screen_on", false).apply();
                    // If the switch was on, setChecked(false) also fires its listener above, which
                    // writes the preference and updates the screen lock again.
                    if (swKeepScreen != null) {
                        swKeepScreen.setChecked(false);
                    }

                    // 현재 서버가 실행 중이라면, 즉시 화면 꺼짐 정책 반영
                    Activity act = AppApplication.getCurrentActivity();
                    if (act instanceof MyFtpActivity) {
                        MyFtpActivity ftpAct = (MyFtpActivity) act;
                        ftpAct.updateScreenLock(ftpAct.isServerRunning());
                    }

                    // 초기화 후 UI 값 수정
					if (et_ftp_port!=null) et_ftp_port.setText(MyFtpUtils.getFtpServerConfig().ftp_port);
					if (et_ftp_user !=null) {
						// The fields are re-enabled here because the anonymous switch listener
						// runs updateAnonymousUI only when the checked state actually changes.
						et_ftp_user.setEnabled(true);
						et_ftp_user.setText(MyFtpUtils.getFtpServerConfig().ftp_user);
					}
					if (et_ftp_password!=null) {
						et_ftp_password.setEnabled(true);
						et_ftp_password.setText(MyFtpUtils.getFtpServerConfig().ftp_password);
					}
					if (sw_anonymous!=null) sw_anonymous.setChecked(MyFtpUtils.getFtpServerConfig().is_anonymous);
					// These switches use click listeners, so setChecked only moves them to match
					// the config without writing anything.
					if (sw_viewallfiles!=null) sw_viewallfiles.setChecked(MyFtpUtils.getFtpServerConfig().is_viewallfiles);
					if (sw_storageCapacity!=null) sw_storageCapacity.setChecked(MyFtpUtils.getFtpServerConfig().is_storage_capacity);
					if (et_homepage_roms!=null) et_homepage_roms.setText(MyFtpUtils.getFtpServerConfig().homepage_roms);
					if (m_tv_local_ftp!=null) m_tv_local_ftp.setText(MyFtpUtils.getFtpServerConfig().local_ftp);
					if (m_tv_public_ftp!=null) m_tv_public_ftp.setText(MyFtpUtils.getFtpServerConfig().public_ftp);
					Utils.ShowToast(R.string.str_snackbar_reset_complete, Toast.LENGTH_SHORT);
				});
				AlertDialog resetDialog = materialAlertDialogBuilder.show();
				Button b = resetDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				// getButton returns the positive button only once the dialog is shown, which is
				// why show() comes first.
				b.setTextColor(Color.RED);
			});
		}
	}

	/**
	 * When anonymous is on, the user and password views are disabled and drawn at half opacity,
	 * and the hint is shown; when it is off, all of this is reversed. Null views are skipped.
	 */
	private void updateAnonymousUI(boolean isAnonymous, View et_user, View et_pass, View tv_hint) {
		if (et_user != null) {
			et_user.setEnabled(!isAnonymous);
			et_user.setAlpha(isAnonymous ? 0.5f : 1.0f);
		}
		if (et_pass != null) {
			et_pass.setEnabled(!isAnonymous);
			et_pass.setAlpha(isAnonymous ? 0.5f : 1.0f);
		}
		if (tv_hint != null) {
			tv_hint.setVisibility(isAnonymous ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void rxHandleMessage(Message msg) {
		// A what of 1 refreshes the public label from the config and shows the success toast. A
		// what of -1 shows the failure toast. Any other value is ignored.
		if (msg.what==1) {
			setText_Ftp_Public();
			Utils.ShowToast(R.string.str_public_ip_success, Toast.LENGTH_SHORT);
		} else if (msg.what==-1) {
			Utils.ShowToast(R.string.str_public_ip_failed, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * execute runs on the calling thread: it builds the attempt message, creates the timer and
	 * shows a progress dialog with this class as its cancel listener, then calls start(). run()
	 * makes the connection attempt and hands its text to callResult, and onResult shows
	 * m_result_string in a dialog.
	 */
	public static class AsyncTaskConnectServer extends ParentThread implements Runnable, DialogInterface.OnCancelListener {
		private final Context m_context;
		/**
		 * volatile because run() writes the socket on the worker thread, while onCancel reads it
		 * on the thread that cancels the dialog.
		 */
		private volatile Socket m_socket;
		private final int m_nTimeOut;

		public AsyncTaskConnectServer(Context context) {
			// The same 20000 ms value is used for both the timer and the socket connect timeout.
			m_nTimeOut = 20000;	// 20초
			m_context = context;
		}

		@Override
		public void execute(String... params) {
			super.execute(params);

			// params[0] is the host and params[1] is the port string, which is parsed here only to
			// format the message.
			String msg = m_context.getString(R.string.str_test_connection_attempt, params[0], Utils.parseInt(params[1]));
			createTimer(m_nTimeOut);
			
			showDialog(this, msg);
			start();
		}

		@Override
		public void run() {
			String hostname = m_args[0];
			// The port string is parsed again on the worker thread for the actual connection.
			int port = Utils.parseInt(m_args[1]);

			String resultString = "";
			try {
				startTimer_wait();
				
				// 연결 시도 시작
				m_socket = new Socket();
				// A cancel that came before the socket existed closes it here, so connect fails at once.
				if (isCancelled()) m_socket.close();
				SocketAddress sock_addr = new InetSocketAddress(hostname, port);
				// connect blocks for up to m_nTimeOut ms. A close from onCancel makes it throw,
				// which leads to the catch block with isCancelled() set to true.
				m_socket.connect(sock_addr, m_nTimeOut);
				
				// 성공 메시지 생성
				resultString = m_context.getString(R.string.str_test_success);
				
			} catch (Exception e) {
				// 에러 발생 시 메시지 생성
				if (isCancelled()) {
					resultString = String.format("%s\n%s",
							m_context.getString(R.string.str_test_cancelled),
							e.toString());
				} else {
					// 상세 에러 메시지 포맷팅
					String errorTitle = m_context.getString(R.string.str_test_fail_detail);
					String errorCause = e.toString();
					
					resultString = String.format(Locale.getDefault(), "%s\n\n%s",
							errorTitle,
							errorCause);
				}
			} finally {
				// 소켓 자원 해제
				if (m_socket != null) {
					try {
						if (!m_socket.isClosed()) {
							m_socket.close();
						}
						m_socket = null;
					} catch (IOException ignored) {
					}
				}
			}
			// 성공하든 실패하든 결과 메시지 전달
			callResult(resultString);
		}

		@Override
		public void onResult(boolean success, Object result) {
			super.onResult(success, result);

			AlertDialog dlg = new MaterialAlertDialogBuilder(m_context)
					.setTitle(R.string.str_test_result_title)
					.setMessage(m_result_string)
					.setPositiveButton(R.string.str_popup_ok, null)
					.create();
			// Not cancelable, so the user must press OK to dismiss the result.
			dlg.setCancelable(false);
			dlg.show();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// The flag is set before closing, so run() can tell a cancel from a real failure. The
			// field is copied to a local variable because the worker may set it to null at the
			// same moment.
			setCancelled(true);
			Socket socket = m_socket;
			if (socket != null) {
				try {
					if (!socket.isClosed()) {
						socket.close();
					}
				} catch (IOException ignored) {
				}
			}
		}
	}
}
