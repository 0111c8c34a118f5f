/*
 * Hosts a running game: it loads the native emulator, attaches an SDL surface, and starts
 * emulation once that surface reports ready. Around the game it draws the on-screen controls, an
 * in-game pause overlay with save/load slots, a joystick settings dialog and a performance dialog,
 * storing most choices in preferences through Utils and passing the rest to NativeApp. Android
 * lifecycle calls are mirrored to the emulator: pause and resume follow onPause/onResume, a shown
 * pause overlay keeps the game paused, and onDestroy stops emulation before the native quit call.
 * Gamepad input goes to SDLControllerManager unless the pause overlay is open.
 */
package kr.co.tordevex.myps2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kr.co.tordevex.myps2.controlsmy.UserControls;
import kr.co.tordevex.myps2.ftp.TooltipManager;
import kr.co.tordevex.myps2.utilsmy.SpinnerMyData;
import kr.co.tordevex.myps2.utilsmy.ToggleItem;
import kr.co.tordevex.myps2.utilsmy.Utils;

public class NativeActivity extends ParentActivity implements SDLOnSurfaceListener {

	/**
	 * Path of the game to run, read from the launching Intent in initGameEngine and handed to the
	 * emulator in onSurfaceReady.
	 */
	private String m_szGamefile = "";

	/*Key Pad Handler*/
	private HIDDeviceManager mHIDDeviceManager;

	/**
	 * True while the left arrow has put the side menu into its faint "ghost" state; the ghost
	 * runnable stops repeating once this turns false.
	 */
	private boolean m_is_menu_hide = false;
	/**
	 * Set on the first BackKeyHomeScreen call so later calls neither save the layout again nor
	 * call finish again.
	 */
	private boolean mIsFinishing = false;

	private BackPressGameHandler m_backPressCloseHandler;
	private AlertDialog mSystemOptionDialog;
	/**
	 * The pause overlay while it is attached to cl_main, or null; onResume, the key handlers and
	 * onConfigurationChanged all check this to tell whether the game is paused by the overlay.
	 */
	private View mViewDialogPause;
	private UserControls m_cl_user_buttons;
	private FrameLayout m_cl_layout_buttons;
	private AlertDialog mJoystickDialog;
	/**
	 * Repeating task that pulses the left arrow while the menu is hidden; it is created once in
	 * initMainViewComponents and re-posted or removed by the arrow's click handler.
	 */
	private Runnable mGhostRunnable;

	public native static void nativeSetupJNI();
	public native static void nativeQuit();
	public native static void nativePermissionResult(int requestCode, boolean result);

	/**
	 * Holds the one-second FPS subscription; clear() disposes it and leaves the container
	 * reusable, so the timer can be started again.
	 */
	private final CompositeDisposable mFpsDisposable = new CompositeDisposable();

	// 다이얼로그별 마지막으로 선택한 탭
	private int mSelectedTabId = R.id.btn_tab_display;
	/**
	 * Last chosen tab of each dialog; they are activity fields so a dialog rebuilt after rotation
	 * or reopened later goes back to the same tab.
	 */
	private int mSelectedTabIdSystem = R.id.btn_tab_engine;
	/**
	 * Sets up the native side in order: the VM for the game file first, then JNI setup and the
	 * controller manager, then a HID manager that onDestroy later releases.
	 */
	public void Initialize(String szGameFile) {
		NativeApp.initializeVM(getApplicationContext(), szGameFile);
		NativeActivity.safeNativeSetupJNI();
		SDLControllerManager.initialize();
		mHIDDeviceManager = HIDDeviceManager.acquire(this);
	}
	/**
	 * Maps the stored 0–255 menu opacity to a view alpha with a floor: 0 gives 55/255 ≈ 0.22, 150
	 * gives 205/255 ≈ 0.80, and 200 or more gives 255, the cap, so 1.0.
	 */
	private void setJoystickMenuAlpha(ImageButton imageButton, ConstraintLayout menuLayout, int joyOpacity) {
		if(imageButton == null || menuLayout == null) {
			return;
		}
		// The +55 offset keeps a stored value of 0 (the hidden-menu setting) faintly visible;
		// Math.max only changes anything for negative input.
		int adjustedValue = Math.max(55, joyOpacity + 55);
		final float fAlpha = Math.min(adjustedValue, 255) / 255.0F;
		try {
			imageButton.setAlpha(fAlpha);
			menuLayout.setAlpha(fAlpha);
		} catch (Exception ignored) { }
	}
	private void setJoystickButtonAlpha(MyJoyControl myJoyControl, LinearLayout llayout_buttons, int joyOpacity) {
		if(myJoyControl == null) {
			return;
		}
		joyOpacity = Math.min(Math.max(20, joyOpacity), 255);
		final float fAlpha = joyOpacity / 255.0F;
		try {
			myJoyControl.setJoystickAlpha(joyOpacity);
			llayout_buttons.setAlpha(fAlpha);
			if (m_cl_user_buttons != null) {
				m_cl_user_buttons.setAlpha(fAlpha);
			}
		} catch (Exception ignored) { }
	}

	/**
	 * These setters forward a control option to the default joystick view, and each ignores a null
	 * view so callers need no check of their own.
	 */
	private void setJoypadType(MyJoyControl myJoyControl, int dpad_type) {
		if(myJoyControl == null) {
			return;
		}
		myJoyControl.setJoyPadType(dpad_type);
	}

	private void setJoypadToggle(MyJoyControl myJoyControl, boolean enable) {
		if(myJoyControl == null) {
			return;
		}
		myJoyControl.setJoyPadToggle(enable);
	}

	private void setJoybuttonType(MyJoyControl myJoyControl, int joy_type) {
		if(myJoyControl == null) {
			return;
		}
		myJoyControl.setJoybuttonType(joy_type);
	}

	/**
	 * Stick visibility is applied to both the user layout and the default joystick, so switching
	 * between the two modes keeps the same stick choice.
	 */
	private void setJoystickState_L(MyJoyControl myJoyControl, Boolean aBoolean) {
		if(m_cl_user_buttons != null) {
			m_cl_user_buttons.setJoystickState_L(aBoolean);
		}
		if(myJoyControl == null) {
			return;
		}
		myJoyControl.setJoystickState_L(aBoolean);
	}

	private void setJoystickState_R(MyJoyControl myJoyControl, Boolean aBoolean) {
		if(m_cl_user_buttons != null) {
			m_cl_user_buttons.setJoystickState_R(aBoolean);
		}
		if(myJoyControl == null) {
			return;
		}
		myJoyControl.setJoystickState_R(aBoolean);
	}

	private void setJoypadState(MyJoyControl myJoyControl, Boolean aBoolean) {
		if(myJoyControl == null) {
			return;
		}
		myJoyControl.setJoypadState(aBoolean);
	}

	/**
	 * Only the button set of the active control mode is changed; with user control on, the default
	 * joystick view is left as it is.
	 */
	private void setJoybuttonState(MyJoyControl myJoyControl, Boolean aBoolean) {
		if(isUserControl()) {
			if(m_cl_user_buttons != null) {
				m_cl_user_buttons.setJoybuttonState(aBoolean);
			}
		} else {
			if(myJoyControl == null) {
				return;
			}
			myJoyControl.setJoybuttonState(aBoolean);
		}
	}

	/**
	 * method Name	: GamePauseScreen
	 * method 설명 	: 게임 일시정지 다이얼로그 출력
	 * @param myJoyControl : 기본 컨트롤 VieW
	 */
	private synchronized void GamePauseScreen(MyJoyControl myJoyControl) {

		// Removes any earlier overlay first, which also saves its scroll position; this lets a
		// rotation rebuild the overlay by calling this method again.
		removeViewDialogPause();
		/*초기화 START*/
		NativeApp.safeResetKeyStatus();
		// Held keys are released before pausing, and in user-control mode the layout is saved and
		// its toggle buttons reset so no button stays latched while paused.
		if(isUserControl()) {
			if(m_cl_user_buttons != null) {
				m_cl_user_buttons.saveData();
				m_cl_user_buttons.resetToggleButton();
			}
		} else {
			String dpadTypeStr = Utils.getStringPref(getApplicationContext(), "dpad_type", "1");
			int dpad_type = Utils.parseInt(dpadTypeStr);
			setJoypadType(myJoyControl, dpad_type);
		}
		/*초기화 END*/

		try {
			ConstraintLayout cl_main = findViewById(R.id.cl_main);
			if(cl_main == null) {
				return;
			}
			int orientation = getResources().getConfiguration().orientation;

			LayoutInflater inflater = getLayoutInflater();
			mViewDialogPause = inflater.inflate(R.layout.dialog_gamepause, cl_main, false);
			if (mViewDialogPause != null) {
				// 1. 설정된 다이얼로그 투명도를 50%~100% 범위로 적용
				int dialogOpacity = Utils.getIntPref(this, "joy_opacity_dialog", 255);
				// Maps stored opacity 0–255 onto alpha 0.5–1.0: 255 gives 1.0, 0 gives 0.5, 128
				// gives about 0.75, so the overlay never drops below half visible.
				float opacity = dialogOpacity / 255f * 0.5f + 0.5f;
				mViewDialogPause.setAlpha(opacity);

				// 2. 부모(cl_main) 전체를 덮도록 설정
				ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT
				);
				cl_main.addView(mViewDialogPause, params);

				// 3. 컴포넌트 초기화
				Button btnContinue = mViewDialogPause.findViewById(R.id.btn_pause_continue);
				Button btnExit = mViewDialogPause.findViewById(R.id.btn_pause_exit);
				RecyclerView rv = mViewDialogPause.findViewById(R.id.rv_saveload);

				// 4. 버튼 키 리스너: 위(세로) / 왼쪽(가로) 키로 슬롯 목록에 포커스 이동
				View.OnKeyListener navigationListener = (v, keyCode, event) -> {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						boolean isUpPressed = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) : (keyCode == KeyEvent.KEYCODE_DPAD_UP);

						if (isUpPressed) {
							// A one-element array, so the loop body handles a single grid.
							RecyclerView[] allRVs = { rv };

							for (RecyclerView targetRV : allRVs) {
								if (targetRV != null && targetRV.getLayoutManager() != null) {
									GridLayoutManager lm = (GridLayoutManager) targetRV.getLayoutManager();
									int lastPos = lm.findLastVisibleItemPosition();
									// findLastVisibleItemPosition returns -1 (NO_POSITION) when
									// nothing is laid out yet; 0 is used instead.
									if (lastPos == -1) lastPos = 0; // 보이는 항목이 없으면 첫번째 요소를 대상으로

									RecyclerView.ViewHolder holder = targetRV.findViewHolderForAdapterPosition(lastPos);
									if (holder != null) {
										// Load 버튼이 활성화되어 있으면 Load 버튼, 아니면 Save 버튼에 포커스
										View loadBtn = holder.itemView.findViewById(R.id.btn_pause_load);
										// Load gets focus when enabled, otherwise Save, so a slot
										// with no saved state still receives focus.
										if (loadBtn != null && loadBtn.isEnabled()) {
											loadBtn.requestFocus();
										} else {
											View saveBtn = holder.itemView.findViewById(R.id.btn_pause_save);
											if (saveBtn != null) {
												saveBtn.requestFocus();
											}
										}
										// Consuming the key stops default focus search from moving
										// focus away again; if no holder exists yet, the grid
										// itself takes focus and the key is not consumed.
										return true;
									}

									// 아이템이 아직 나타나지 않았다면 리사이클러뷰에 포커스를 잡음
									targetRV.requestFocus();
								}
							}
						}
					}
					return false;
				};

				if (btnExit != null) {
					btnExit.setOnClickListener(view -> {
						removeViewDialogPause();
						BackKeyHomeScreen();
					});
					btnExit.setOnKeyListener(navigationListener);
				}

				if (btnContinue != null) {
					// Continue only removes the overlay; removeViewDialogPause resumes emulation
					// itself.
					btnContinue.setOnClickListener(view -> removeViewDialogPause());
					btnContinue.setOnKeyListener(navigationListener);

					// 레이아웃 후 계속 버튼에 포커스 (터치 모드에서도 허용)
					btnContinue.postDelayed(() -> {
						btnContinue.setFocusableInTouchMode(true);
						btnContinue.requestFocus();
					}, 50);
				}

				if(rv != null) {
					// 1. 설정된 슬롯 개수 가져오기
					String s_list = Utils.getStringPref(getApplicationContext(), "save_slot", "25");
					int slot_max = Utils.parseInt(s_list);
					List<Integer> list = new ArrayList<>();
					for (int i = 1; i <= slot_max; i++) {
						list.add(i);
					}

					// 가로 모드는 3열, 세로 모드는 2열
					int spanCount = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 3 : 2;
					GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
					rv.setLayoutManager(layoutManager);

					// 2. 저장된 마지막 스크롤 위치 불러오기
					String gameSerial = NativeApp.safeGetGameSerial();
					if (!TextUtils.isEmpty(gameSerial)) {
						// The scroll position is stored under the game serial as the preference
						// key, one entry per game; a value outside the current slot count, e.g. 60
						// after shrinking to 50 slots, is ignored.
						int savedPos = Utils.getIntPref(getApplicationContext(), gameSerial, 0);
						if (savedPos >= 0 && savedPos < list.size()) {
							// 해당 위치로 즉시 스크롤 이동
							layoutManager.scrollToPositionWithOffset(savedPos, 0);
						}
					}

					rv.setAdapter(new SaveLoadAdapter(list, layoutManager));
				}

				TextView tv_game_title = mViewDialogPause.findViewById(R.id.tv_game_title);
				if(tv_game_title != null) {
					tv_game_title.setText(NativeApp.safeGetPauseGameTitle());
				}
				TextView tv_game_serial = mViewDialogPause.findViewById(R.id.tv_game_serial);
				if(tv_game_serial != null) {
					tv_game_serial.setText(NativeApp.safeGetPauseGameSerial());
					tv_game_serial.setTooltipText(getString(R.string.str_serial_copy_hint));
					// 클릭 시 시리얼을 클립보드에 복사
					tv_game_serial.setOnClickListener(v -> {
						ClipboardManager clipboard= (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
						ClipData clip= ClipData.newPlainText("Game Serial", tv_game_serial.getText().toString());
						if(clipboard != null) {
							clipboard.setPrimaryClip(clip);
							Utils.ShowSnackbar(getString(R.string.str_serial_copied), 0);
						}
					});
				}

				// Runs NativeApp.safePauseIsRunning through NativeApp's task executor after the
				// overlay is built.
				NativeApp.executeTask(NativeApp::safePauseIsRunning);
			}
		} catch (Exception ignored) { }

	}

	/**
	 * Ends the pause: saves the grid position for this game, detaches the overlay, returns focus
	 * to its parent and resumes emulation.
	 */
	public synchronized void removeViewDialogPause() {
		try {
			if(mViewDialogPause != null) {
				RecyclerView rv = mViewDialogPause.findViewById(R.id.rv_saveload);
				if (rv != null && rv.getLayoutManager() instanceof GridLayoutManager lm) {
					String gameSerial = NativeApp.safeGetGameSerial();
					if (!TextUtils.isEmpty(gameSerial)) {
						// The first fully visible slot is preferred and the first partly visible
						// slot is the fallback; with neither (-1) nothing is saved and the old
						// value remains.
						int currentPos = lm.findFirstCompletelyVisibleItemPosition();
						if (currentPos == -1) currentPos = lm.findFirstVisibleItemPosition();
						if (currentPos != -1) {
							Utils.setIntPref(getApplicationContext(), gameSerial, currentPos);
						}
					}
				}

				if(mViewDialogPause != null) {
					ViewGroup parent = (ViewGroup) mViewDialogPause.getParent();
					// Falls back to cl_main when the overlay has no parent; the field is only
					// cleared once a parent view was found.
					if(parent == null) parent = findViewById(R.id.cl_main);
					if(parent != null) {
						parent.removeView(mViewDialogPause);
						mViewDialogPause = null;
						// Focus goes back to the parent so later key events reach the activity
						// handlers instead of the removed buttons.
						parent.setFocusableInTouchMode(true);
						parent.requestFocus();
					}
				}
			}
		} catch (Exception ignored) { }
		// Outside the try block, so emulation resumes even when no overlay existed or removal
		// threw.
		NativeApp.safeResumeEmulation();
	}

	/**
	 * Closes the game screen, first saving the user control layout when that mode is on.
	 */
	public void BackKeyHomeScreen() {
		if(mIsFinishing) { return; }
		mIsFinishing = true;
		if (isUserControl()) {
			if(m_cl_user_buttons != null) {
				m_cl_user_buttons.saveData();
			}
		}
		finish();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Native setup runs before anything else; if the library failed to load, only
		// super.onCreate and an error dialog run, and OK finishes the activity.
		NativeApp.initializeOnce();
		if(!NativeApp.libraryLoaded) {
			super.onCreate(savedInstanceState);
			new MaterialAlertDialogBuilder(this)
					.setTitle(R.string.str_popup_app_library_error_title)
					.setMessage(R.string.str_popup_app_library_error_message)
					.setPositiveButton(R.string.str_popup_ok, (dialogInterface, i) -> finish())
					.setCancelable(false)
					.show();
			return;
		}
		// The content view must exist before the later steps, since they all look up views with
		// findViewById; the game engine starts last, once the controls are wired.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		updateSystemUiVisibility();

		setupBackPressHandler();
		initMainViewComponents();
		initGameEngine();
	}


	/**
	 * Fades the left arrow to 0.5 over one second, then to 0.05 over one second, so a faint arrow
	 * briefly brightens as a reminder; 0.05 keeps the view visible enough to tap.
	 */
	private void startGhostAnimation(View targetView) {
		if (targetView == null || !m_is_menu_hide) return;

		// 기존 애니메이션 제거 (중복 방지)
		targetView.animate().cancel();
		// 1단계: 1초 동안 0.5까지 흐려짐
		targetView.animate().alpha(0.5f).setDuration(1000).withEndAction(() -> {
			// Checked again when the first fade ends, because the menu may have been shown again
			// during that second.
			if (m_is_menu_hide) {
				// 2단계: 여기서 '0'으로 보내지 않고 '최소 가시성'인 0.05까지만 보냅니다.
				targetView.animate().alpha(0.05f).setDuration(1000).start();
			}
		}).start();
	}

	/**
	 * Animates v to targetAlpha: a target above 0 makes v VISIBLE before the fade starts, and a
	 * target of 0 or less sets it GONE when the fade ends.
	 */
	private void animateView(View v, float targetAlpha, int duration) {
		if (v == null) return;

		// Cancelling first lets a new request take over from a running fade, whose end action
		// would otherwise still set visibility or alpha.
		v.animate().cancel();

		// 0보다 큰 수치를 요청하면 애니메이션 시작 전에 즉시 보이게 만듦
		if (targetAlpha > 0.0f) {
			v.setVisibility(View.VISIBLE);
		}

		v.animate()
				.alpha(targetAlpha)
				.setDuration(duration)
				.withEndAction(() -> {
					if (targetAlpha <= 0.0f) {
						v.setVisibility(View.GONE); // 도달 시점에 0이면 GONE
					} else {
						// Sets the final alpha again so the view ends exactly on the target.
						v.setAlpha(targetAlpha); // 목표 수치 고정
					}
				})
				.start();
	}
	/**
	 * Wires the main game screen: the pause and option buttons, the menu-hide arrow, the pad
	 * toggle arrow, the joystick settings entry, and the saved control options and opacities.
	 */
	private void initMainViewComponents() {

		StrokeTextView btn_mame_back = findViewById(R.id.btn_mame_back);
		StrokeTextView btn_mame_joystick = findViewById(R.id.btn_mame_joystick);

		ImageButton btn_arrow_left = findViewById(R.id.btn_arrow_left);
		ImageButton btn_option_left = findViewById(R.id.btn_option_left);

		ImageButton btn_arrow_right = findViewById(R.id.btn_arrow_right);
		ImageButton btn_option_right = findViewById(R.id.btn_option_right);

		ConstraintLayout ll_mame_menu = findViewById(R.id.ll_mame_menu);

		MyJoyControl myjoycontrol = findViewById(R.id.myjoycontrol);
		m_cl_user_buttons = findViewById(R.id.cl_user_buttons);

		m_cl_layout_buttons = findViewById(R.id.cl_layout_buttons);
		// Passes the button layer and true to Utils.setOnApplyWindowInsetsListener.
		Utils.setOnApplyWindowInsetsListener(m_cl_layout_buttons, true);

		// 게임 일시정지 화면 : Back 버튼
		if(btn_mame_back != null) {
			btn_mame_back.setOnClickListener(view -> GamePauseScreen(myjoycontrol));
			// The first-start guide runs after the Back button is laid out, so its tooltip can
			// anchor to it; each step moves on to the next, and steps already shown are skipped at
			// once.
			btn_mame_back.post(() -> {
				if (TooltipManager.shouldShowPauseTooltip(this)) {
					// Each guide step waits 500 ms after the previous one closes before showing
					// the next.
					Utils.showStartGuide(btn_mame_back, "(1/4) " + getString(R.string.guide_pause_menu), 5000, () -> {
						mUiHandler.postDelayed(() -> {
							showStep2Layout(btn_option_left);
						}, 500);
					});
				} else {
					showStep2Layout(btn_option_left);
				}
			});
		}

		setupGameButtons();
		// 왼쪽 설정 버튼
		showDialogLeftOption(btn_option_left);
		if(btn_option_right != null) {
			btn_option_right.setOnClickListener(v -> showSystemOptionDialog());
		}
		// 왼쪽 화살표 버튼 (메뉴 숨김 토글)
		if(btn_arrow_left != null) {
			// 숨김 상태에서 반복되는 유령 애니메이션
			mGhostRunnable = new Runnable() {
				@Override
				public void run() {
					if (m_is_menu_hide) {
						startGhostAnimation(btn_arrow_left);
						// 7초마다 반복
						mUiHandler.postDelayed(this, 7000);
					}
				}
			};
			btn_arrow_left.setOnClickListener(view -> {
				// Each click flips hidden and shown: hidden sets the menu alpha to 0.05 and saves
				// opacity 0, shown sets 0.8 and saves 204, since 204/255 = 0.8.
				m_is_menu_hide = !m_is_menu_hide;
				// 1. 즉시 상태 반영 (숨김이면 0.05, 아니면 0.8)
				float targetAlpha = m_is_menu_hide ? 0.05f : 0.8f;
				if (ll_mame_menu != null) ll_mame_menu.setAlpha(targetAlpha);

				// 상태 저장: 0~255 범위로 저장합니다.
				// m_is_menu_hide가 false(활성)면 0.8에 해당하는 204를, true(유령)면 0을 저장합니다.
				int targetOpacity = m_is_menu_hide ? 0 : 204;
				// The saved value is read on next launch through setJoystickMenuAlpha, so a hidden
				// menu comes back at 55/255 ≈ 0.22 and a shown one at 1.0; m_is_menu_hide itself
				// always starts false.
				Utils.setIntPref(this, "joy_opacity_menu", targetOpacity);


				// 2. 시각적 연출
				animateView(btn_arrow_left, targetAlpha, 500);

				// 3. 메인 타이머 제어 (유령일 때만 가동)
				mUiHandler.removeCallbacks(mGhostRunnable);
				if (m_is_menu_hide) {
					mUiHandler.postDelayed(mGhostRunnable, 5000); // 진입 5초 후 시작
				}
			});
		}

		if(btn_arrow_right != null) {
			// Each tap swaps the pad: updateSingleGroup fades out a group that is visible and
			// fades in the active one when it is hidden.
			btn_arrow_right.setOnClickListener(view ->
					updateVirtualPadWithAnimation(isUserControl(), isGamePauseMenu(), true)
			);
		}

		// 게임 컨트롤 설정 화면 : Joystick 버튼
		if(btn_mame_joystick != null) {
			btn_mame_joystick.setOnClickListener(view -> showJoystickSettingsDialog(m_cl_layout_buttons, myjoycontrol, btn_arrow_left, ll_mame_menu));
		}

		/*게임 컨트롤 표시 ON/OFF*/
		setJoypadState(myjoycontrol, Utils.getBooleanPref(getApplicationContext(), "joy_dpad", true));
		setJoystickState_L(myjoycontrol, Utils.getBooleanPref(getApplicationContext(), "joy_stick_l", true));
		setJoystickState_R(myjoycontrol, Utils.getBooleanPref(getApplicationContext(), "joy_stick_r", false));
		setJoybuttonState(myjoycontrol, Utils.getBooleanPref(getApplicationContext(), "joy_buttons", true));
		String dpadTypeStr = Utils.getStringPref(getApplicationContext(), "dpad_type", "1");
		int dpadtype = Utils.parseInt(dpadTypeStr);
		setJoypadType(myjoycontrol, dpadtype);
		String joyTypeStr = Utils.getStringPref(getApplicationContext(), "joy_type", "3");
		int joytype = Utils.parseInt(joyTypeStr);
		setJoybuttonType(myjoycontrol, joytype);

		/*게임 컨트롤 투명도*/
		int joy_opacity_menu = Utils.getIntPref(getApplicationContext(), "joy_opacity_menu", 200);
		setJoystickMenuAlpha(btn_arrow_left, ll_mame_menu, joy_opacity_menu);

		/*토글 방향 변경*/
		boolean bDpadLRToggle = Utils.getBooleanPref(getApplicationContext(), "dpad_lr_toggle", false);
		setJoypadToggle(myjoycontrol, bDpadLRToggle);


		// Posted to the decor view so it runs after the first layout pass; as withAnimation is
		// true, each group that already shows more than 0.01 alpha fades out instead of in.
		getWindow().getDecorView().post(() -> updateVirtualPadWithAnimation(isUserControl(), isGamePauseMenu(), true));
	}

	/**
	 * 시작 가이드 단계별 연결부
	 */
	private void showStep2Layout(View nextBtn) {
		// Second step of the start guide: it shows the layout hint on the given button if due, and
		// after it or straight away moves on to the performance step on the right option button.
		if (TooltipManager.shouldShowLayoutTooltip(this)) {
			Utils.showStartGuide(nextBtn, "(2/4) " + getString(R.string.str_user_control_summary), 5000, () -> {
				mUiHandler.postDelayed(() -> {
					showStep3Performance(findViewById(R.id.btn_option_right));
				}, 500);
			});
		} else {
			// 조건 불만족 시: 즉시 다음 단계 호출
			showStep3Performance(findViewById(R.id.btn_option_right));
		}
	}

	/**
	 * Third step of the start guide: shows the performance hint and then, or at once, goes on to
	 * the last step on the joystick button.
	 */
	private void showStep3Performance(View nextBtn) {
		if (TooltipManager.shouldShowPerfTooltip(this)) {
			Utils.showStartGuide(nextBtn, "(3/4) " + getString(R.string.guide_performance_settings), 5000, () -> {
				mUiHandler.postDelayed(() -> {
					showStep4General(findViewById(R.id.btn_mame_joystick));
				}, 500);
			});
		} else {
			// 조건 불만족 시: 즉시 다음 단계 호출
			showStep4General(findViewById(R.id.btn_mame_joystick));
		}
	}

	/**
	 * Last step of the start guide; it passes no callback, so the chain ends here.
	 */
	private void showStep4General(View nextBtn) {
		if (TooltipManager.shouldShowGeneralTooltip(this)) {
			Utils.showStartGuide(nextBtn, "(4/4) " + getString(R.string.guide_general_settings), 5000, null);
		}
	}

	// 가상 키 상태 초기화 (finishEdit 이면 편집 모드도 종료)
	private void virtualResetKeys(boolean finishEdit) {
		NativeApp.safeResetKeyStatus();
		if (isUserControl()) {
			if (m_cl_user_buttons != null) {
				m_cl_user_buttons.resetToggleButton();
			}
			finalizeEditMode();
			if (finishEdit) {
				finalizeSetEditMode();
			}
			resetControlToggles(findViewById(R.id.btn_control_move),
					findViewById(R.id.btn_control_scale),
					findViewById(R.id.btn_control_delete),
					findViewById(R.id.btn_control_toggle));
		} else {
			// In default mode, re-applying the stored D-pad type resets the joystick view's state.
			String dpadTypeStr = Utils.getStringPref(getApplicationContext(), "dpad_type", "1");
			setJoypadType(findViewById(R.id.myjoycontrol), Utils.parseInt(dpadTypeStr));
		}
	}

	/**
	 * User control mode is read from preferences on each call rather than cached, so every caller
	 * sees a switch made in any dialog.
	 */
	private boolean isUserControl() {
		return Utils.getBooleanPref(getApplicationContext(), "user_control", false);
	}

	/**
	 * Applies the stored button opacity to both pad groups, the user layout and the default
	 * layout, showing only the one matching isUser; e.g. opacity 150 gives alpha 150/255 ≈ 0.59.
	 */
	public void updateVirtualPadWithAnimation(boolean isUser, boolean isPaused, boolean withAnimation) {
		int buttonOpacity = Utils.getIntPref(getApplicationContext(), "joy_opacity_button", 150);
		float pref = buttonOpacity / 255f;

		updateSingleGroup(m_cl_user_buttons, isUser, isPaused, pref, withAnimation);
		updateSingleGroup(m_cl_layout_buttons, !isUser, isPaused, pref, withAnimation);
	}

	/**
	 * Picks the group's target alpha and applies it, faded or at once.
	 */
	private void updateSingleGroup(View view, boolean shouldBeVisible, boolean isPaused, float targetAlpha, boolean withAnimation) {
		if (view == null) return;

		float currentAlpha = view.getAlpha();

		// 0으로 숨겨야 하는 경우
		// 1. 일시정지 상태인 경우
		// 2. 표시 대상이 아닌 경우
		// 3. 애니메이션 전환인데 이미 1%라도 보이는 경우 (토글로 숨김)
		boolean hideByToggle = withAnimation && (currentAlpha > 0.01f);

		// A group shows only when not paused, meant to be visible and not toggled off; every other
		// case targets 0.
		float finalTarget = (!isPaused && shouldBeVisible && !hideByToggle) ? targetAlpha : 0.0f;

		// 이미 목표 수치에 도달했다면 아무것도 하지 않음
		if (Math.abs(currentAlpha - finalTarget) < 0.01f) return;

		if (withAnimation) {
			animateView(view, finalTarget, 300);
			return;
		}

		// 애니메이션 없이 즉시 반영
		view.animate().cancel();
		view.setAlpha(finalTarget);
		view.setVisibility(finalTarget > 0.01f ? View.VISIBLE : View.GONE);
	}

	/**
	 * Enables or disables a view and, recursively, each of its descendants.
	 */
	private void setViewEnabledRecursive(View v, boolean enabled) {
		v.setEnabled(enabled);
		if (v instanceof ViewGroup group) {
			for (int i = 0; i < group.getChildCount(); i++) {
				setViewEnabledRecursive(group.getChildAt(i), enabled);
			}
		}
	}

	/**
	 * Binds the joystick dialog's switches; the D-pad card and the button type spinner are dimmed
	 * to 0.5 and disabled while user control is on, since those settings only affect the default
	 * pad.
	 */
	private void setupMaterialSwitches(View view, MyJoyControl myJoyControl) {
		MaterialCardView card_joystick_dpad = view.findViewById(R.id.card_joystick_dpad);
		Spinner spinner_buttontype = view.findViewById(R.id.spinner_joystick_button);

		// 1. 초기 상태 설정 (사용자 컨트롤 모드 여부 확인)
		boolean isUserControl = isUserControl();

		if (card_joystick_dpad != null) {
			setViewEnabledRecursive(card_joystick_dpad, !isUserControl);
			card_joystick_dpad.setAlpha(isUserControl ? 0.5f : 1.0f);
		}
		if (spinner_buttontype != null) {
			spinner_buttontype.setEnabled(!isUserControl);
			spinner_buttontype.setAlpha(isUserControl ? 0.5f : 1.0f);
		}

		configureSwitch(view, R.id.ck_joystick_pad, "joy_dpad", true, isChecked -> setJoypadState(myJoyControl, isChecked));
		configureSwitch(view, R.id.ck_joystick_stick_l, "joy_stick_l", true, isChecked -> setJoystickState_L(myJoyControl, isChecked));
		configureSwitch(view, R.id.ck_joystick_stick_r, "joy_stick_r", false, isChecked -> setJoystickState_R(myJoyControl, isChecked));
		configureSwitch(view, R.id.ck_joystick_button, "joy_buttons", true, isChecked -> setJoybuttonState(myJoyControl, isChecked));
		configureSwitch(view, R.id.ck_show_fps, "joy_show_fps", false, this::setFpsTimer);
		// A null preference key means the starting state comes from the emulator and a change goes
		// only to the emulator, with nothing written to preferences.
		configureSwitch(view, R.id.ck_game_osd, null, NativeApp.safeGetOSD(), NativeApp::safeSetOSD);
		configureSwitch(view, R.id.ck_game_cheats, null, NativeApp.safeGetEnableCheats(), NativeApp::safeSetEnableCheats);
		configureSwitch(view, R.id.ck_dpad_lr_toggle, "dpad_lr_toggle", false, isChecked -> setJoypadToggle(myJoyControl, isChecked));
		// Turning user control on or off animates the pad swap at once and enables or disables the
		// default-pad settings in the same dialog.
		configureSwitch(view, R.id.ck_show_user_control, "user_control", isUserControl, isChecked -> {

			updateVirtualPadWithAnimation(isChecked, false, true);

			// 스피너 상태 연동
			if (spinner_buttontype != null) {
				spinner_buttontype.setEnabled(!isChecked);
				spinner_buttontype.setAlpha(isChecked ? 0.5f : 1.0f);
			}

			if (card_joystick_dpad != null) {
				setViewEnabledRecursive(card_joystick_dpad, !isChecked);
				card_joystick_dpad.setAlpha(isChecked ? 0.5f : 1.0f);
				if(isChecked) {
					int color = Color.parseColor("#323232");
					Utils.showCustomSnackbar(R.string.str_msg_user_control_active, color, card_joystick_dpad);
				}
			}
		});
	}

	/**
	 * Sets a switch's starting state and binds its change handler. A click listener is used, so
	 * the setChecked call here does not fire the handler; only user clicks save the preference and
	 * call the listener.
	 */
	private void configureSwitch(View root, int resId, String prefKey, boolean defaultValue, OnSwitchChangedListener listener) {
		CompoundButton sw = root.findViewById(resId);
		if (sw != null) {
			boolean isChecked = (prefKey != null) ? Utils.getBooleanPref(this, prefKey, defaultValue) : defaultValue;
			sw.setChecked(isChecked);
			sw.setOnClickListener(v -> {
				boolean checked = ((CompoundButton) v).isChecked();
				if (prefKey != null) {
					Utils.setBooleanPref(this, prefKey, checked);
				}
				listener.onChanged(checked);
			});
		}
	}

	@Override
	public void onSurfaceReady() {
		// Emulation starts only when the SDL surface reports it is ready, which this activity
		// registers for in initGameEngine.
		NativeApp.safeStartEmulation(m_szGamefile);
	}
	private void setupBackPressHandler() {
		// Back presses are routed to BackPressGameHandler through the dispatcher; the callback is
		// tied to this activity's lifecycle.
		m_backPressCloseHandler = new BackPressGameHandler(this, R.string.backbutton_game);
		androidx.activity.OnBackPressedCallback callback = new androidx.activity.OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (m_backPressCloseHandler != null) m_backPressCloseHandler.onBackPressed();
			}
		};
		getOnBackPressedDispatcher().addCallback(this, callback);
	}

	private void initGameEngine() {
		Intent intent = getIntent();
		// getStringExtra returns null when the Intent has no "GamePath" extra; only a missing
		// Intent gives "".
		m_szGamefile = (intent != null) ? intent.getStringExtra("GamePath") : "";
		Initialize(m_szGamefile);
		// The surface gets this activity as its listener, so onSurfaceReady is called back once
		// the surface is ready.
		setSurfaceView(new SDLSurface(this, this));
	}

	/**
	 * SELECT and START forward each raw touch action as a key code through Utils.sendKeyAction;
	 * returning true consumes the touch, so no click event follows.
	 */
	private void setupGameButtons() {
		// 1. SELECT 버튼 처리
		Button btn_mame_select = findViewById(R.id.btn_mame_select);
		if (btn_mame_select != null) {
			btn_mame_select.setOnTouchListener((view, event) -> {
				Utils.sendKeyAction(view, event.getAction(), KeyEvent.KEYCODE_BUTTON_SELECT); // 109
				return true;
			});
		}

		// 2. START 버튼 처리
		Button btn_mame_start = findViewById(R.id.btn_mame_start);
		if (btn_mame_start != null) {
			btn_mame_start.setOnTouchListener((view, event) -> {
				Utils.sendKeyAction(view, event.getAction(), KeyEvent.KEYCODE_BUTTON_START); // 108
				return true;
			});
		}
	}

	/**
	 * Fills the joystick dialog spinners: aspect ratio goes to the emulator, while D-pad type,
	 * button type and slot count are stored as strings in preferences.
	 */
	private void setupSpinners(View view, MyJoyControl myJoyControl) {
		// 1. 화면 비율 설정
		Spinner spinner_aspect = view.findViewById(R.id.spinner_setting_aspect);
		if (spinner_aspect != null) {
			List<SpinnerMyData> arrayList = new ArrayList<>();
			arrayList.add(new SpinnerMyData("Auto 4:3_3:2", "1"));
			arrayList.add(new SpinnerMyData("4 : 3", "2"));
			arrayList.add(new SpinnerMyData("16 : 9", "3"));
			// STRETCH carries value "0", so the list order differs from the value order; a match
			// is found by value, not position.
			arrayList.add(new SpinnerMyData("STRETCH", "0"));
			String ratioValue = String.valueOf(NativeApp.safeGetAspectRatio());
			bindSpinner(spinner_aspect, arrayList, ratioValue, val -> NativeApp.safeSetAspectRatio(Utils.parseInt(val)));
		}

		// 2. 조이스틱 D-PAD 설정
		Spinner spinner_dpad = view.findViewById(R.id.spinner_joystick_dpad);
		if (spinner_dpad != null) {
			List<SpinnerMyData> dpadItems = new ArrayList<>();
			// 1~30 타입 루프
			for (int i = 1; i <= 30; i++) {
				// Labels are "TYPE-1" to "TYPE-30" with values "1" to "30", matching the stored
				// dpad_type strings.
				dpadItems.add(new SpinnerMyData("TYPE-" + i, String.valueOf(i)));
			}
			String currentDpad = Utils.getStringPref(this, "dpad_type", "1");
			bindSpinner(spinner_dpad, dpadItems, currentDpad, val -> {
				Utils.setStringPref(this, "dpad_type", val);
				setJoypadType(myJoyControl, Utils.parseInt(val));
			});
		}

		// 3. 조이스틱 버튼 타입 설정
		Spinner spinner_button = view.findViewById(R.id.spinner_joystick_button);
		if (spinner_button != null) {
			List<SpinnerMyData> btnItems = new ArrayList<>();
			// 1~58 타입 루프
			for (int i = 1; i <= 58; i++) {
				// Same scheme as the D-pad list, 58 button types with values "1" to "58".
				btnItems.add(new SpinnerMyData("TYPE-" + i, String.valueOf(i)));
			}
			String currentBtn = Utils.getStringPref(this, "joy_type", "3");
			bindSpinner(spinner_button, btnItems, currentBtn, val -> {
				Utils.setStringPref(this, "joy_type", val);
				setJoybuttonType(myJoyControl, Utils.parseInt(val));
			});
		}

		// 4. 저장 슬롯 설정 (25 Step)
		Spinner spinner_slot = view.findViewById(R.id.spinner_save_slot);
		if (spinner_slot != null) {
			List<SpinnerMyData> slotItems = new ArrayList<>();
			// Gives the choices 25, 50, 75 and 100; the pause overlay reads this value to size its
			// slot grid.
			for (int i = 25; i <= 100; i += 25) {
				slotItems.add(new SpinnerMyData(String.valueOf(i), String.valueOf(i)));
			}
			String currentSlot = Utils.getStringPref(this, "save_slot", "25");
			bindSpinner(spinner_slot, slotItems, currentSlot, val -> Utils.setStringPref(this, "save_slot", val));
		}
	}

	/**
	 * Seekbar 초기화 및 이벤트 바인딩
	 */
	private void setupSeekBars(View root, ImageButton arrowLeft, ConstraintLayout menuLayout, FrameLayout buttonGroup) {
		// 1. 화살표 메뉴 투명도
		TextView tv_menu = root.findViewById(R.id.tv_opacity_menu_value);
		SeekBar sb_menu = root.findViewById(R.id.sb_joystick_opacity_menu);
		if (sb_menu != null && tv_menu != null) {
			int menuOpacity = Utils.getIntPref(this, "joy_opacity_menu", 255);
			// The menu and button bars never go below 52, both on load and on change, which is
			// 52/255 ≈ 20% in the label.
			menuOpacity = Math.max(52, menuOpacity);
			sb_menu.setProgress(menuOpacity);
			updatePercentText(tv_menu, menuOpacity);
			sb_menu.setOnSeekBarChangeListener(new SimpleSeekBarListener(val -> {
				val = Math.max(52, val);
				Utils.setIntPref(this, "joy_opacity_menu", val);
				updatePercentText(tv_menu, val);
				// The arrow and menu get the new alpha at once; 52 maps to (52+55)/255 ≈ 0.42.
				setJoystickMenuAlpha(arrowLeft, menuLayout, val);
			}));
		}

		// 2. 버튼 전체 투명도
		TextView tv_button = root.findViewById(R.id.tv_opacity_buttons_value);
		SeekBar sb_button = root.findViewById(R.id.sb_joystick_opacity_buttons);
		if (sb_button != null && tv_button != null) {
			int buttonOpacity = Utils.getIntPref(this, "joy_opacity_button", 150);
			buttonOpacity = Math.max(52, buttonOpacity);
			sb_button.setProgress(buttonOpacity);
			updatePercentText(tv_button, buttonOpacity);
			sb_button.setOnSeekBarChangeListener(new SimpleSeekBarListener(val -> {
				val = Math.max(52, val);
				Utils.setIntPref(this, "joy_opacity_button", val);
				updatePercentText(tv_button, val);
				// Applied without animation, so the visible group takes the new alpha straight
				// away instead of toggling.
				updateVirtualPadWithAnimation(isUserControl(), false, false);
			}));
		}

		// 3. 다이얼로그 투명도
		TextView tv_dialog = root.findViewById(R.id.tv_opacity_dialog_value);
		SeekBar sb_dialog = root.findViewById(R.id.sb_dialog_opacity);
		if (sb_dialog != null && tv_dialog != null) {
			int dialogOpacity = Utils.getIntPref(this, "joy_opacity_dialog", 255);
			sb_dialog.setProgress(dialogOpacity);
			updatePercentText(tv_dialog, dialogOpacity);

			sb_dialog.setOnSeekBarChangeListener(new SimpleSeekBarListener(val -> {
				Utils.setIntPref(this, "joy_opacity_dialog", val);
				updatePercentText(tv_dialog, val);

				// 현재 열려있는 대화상자(Window) 자체의 투명도를 즉시 조절합니다.
				if (mJoystickDialog != null && mJoystickDialog.getWindow() != null) {
					WindowManager.LayoutParams params = mJoystickDialog.getWindow().getAttributes();
					// 0~255의 값을 실제 시각적 투명도(0.5~1.0) 범위로 변환합니다.
					params.alpha = val / 255f * 0.5f + 0.5f;
					mJoystickDialog.getWindow().setAttributes(params);
				}
			}));
		}
	}

	/**
	 * 투명도 퍼센트 텍스트 업데이트 함수
	 */
	private void updatePercentText(TextView tv, int value) {
		// Truncates rather than rounds: 52 gives 20.39, so "20%"; 150 gives 58.8, so "58%"; 255
		// gives "100%".
		final int percent = (int) ((value / 255f) * 100);
		tv.setText(percent + "%");
	}

	// 간략화된 SeekBar 리스너 클래스
	private static class SimpleSeekBarListener implements SeekBar.OnSeekBarChangeListener {
		private final OnProgressStoppedListener listener;
		public SimpleSeekBarListener(OnProgressStoppedListener listener) { this.listener = listener; }
		@Override public void onProgressChanged(SeekBar s, int p, boolean f) {}
		@Override public void onStartTrackingTouch(SeekBar s) {}
		@Override public void onStopTrackingTouch(SeekBar s) { listener.onStopped(s.getProgress()); }
	}

	interface OnProgressStoppedListener { void onStopped(int progress); }

	/**
	 * 스피너 바인딩 공통 로직
	 */
	private void bindSpinner(Spinner spinner, List<SpinnerMyData> data, String currentVal, OnValueSelectedListener listener) {
		ArrayAdapter<SpinnerMyData> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_large, data);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// 현재 설정값과 일치하는 위치 찾기
		for (int i = 0; i < data.size(); i++) {
			// Matching is exact string comparison; with no match no setSelection call is made, so
			// the spinner keeps its default first position.
			if (data.get(i).getData().equals(currentVal)) {
				spinner.setSelection(i);
				break;
			}
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				listener.onSelected(data.get(position).getData());
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	// 콜백 인터페이스
	interface OnValueSelectedListener { void onSelected(String value); }
	interface OnSwitchChangedListener { void onChanged(boolean isChecked); }


	/**
	 * Replaces whatever is in the game board container with the given SDL surface; any other
	 * object type only clears it.
	 */
	private void setSurfaceView(Object surfaceObj) {
		@SuppressLint("ResourceType")
		FrameLayout fl_board = findViewById(R.id.fl_board);
		if (fl_board != null) {
			if (fl_board.getChildCount() > 0) {
				fl_board.removeAllViews();
			}
			if (surfaceObj instanceof SDLSurface) {
				fl_board.addView((SDLSurface) surfaceObj);
			}
		}
	}

	// JNI Nativelib Wrapper 기능
	// --- 라이브러리가 로드된 경우에만 네이티브 호출 ---
	public static void safeNativeSetupJNI() {
		if (NativeApp.libraryLoaded) {
			nativeSetupJNI();
		}
	}

	public static void safeNativeQuit() {
		if (NativeApp.libraryLoaded) {
			nativeQuit();
		}
	}

	public static void safeNativePermissionResult(int requestCode, boolean result) {
		if (NativeApp.libraryLoaded) {
			nativePermissionResult(requestCode, result);
		}
	}

	/**
	 * Returns the activity that AppApplication reports as current, not necessarily this instance.
	 */
	public static Activity getContext() {
		return AppApplication.getCurrentActivity();
	}

	/**
	 * Static entry point for a permission request using the current activity. An already granted
	 * permission is reported to native code at once; otherwise the answer arrives later in
	 * onRequestPermissionsResult.
	 */
	public static void requestPermission(String permission, int permissionRequestCode) {
		Activity activity  = AppApplication.getCurrentActivity();
	    int permissionCheck = activity.checkSelfPermission(permission);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(new String[] { permission }, permissionRequestCode);
		} else {
			NativeActivity.safeNativePermissionResult(permissionRequestCode, true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, as one permission is requested at a time; an empty
		// result array, e.g. from a cancelled request, counts as denied.
		NativeActivity.safeNativePermissionResult(requestCode, (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
	}


	@Override
	protected void onPause() {
		// Emulation pauses before super.onPause; HID input is frozen and the FPS timer stopped
		// until resume.
		NativeApp.safePauseEmulation();
		super.onPause();
		if(mHIDDeviceManager != null) {
			mHIDDeviceManager.setFrozen(true);
		}
		setFpsTimer(false);
	}

	@Override
	protected void onResume() {
		// With the pause overlay up the game stays paused after returning to the app; only
		// Continue or Exit resumes it.
		if(mViewDialogPause == null) {
			NativeApp.safeResumeEmulation();
		}
		super.onResume();
		updateSystemUiVisibility();
		if(mHIDDeviceManager != null) {
			mHIDDeviceManager.setFrozen(false);
		}
		// The FPS timer restarts only if the user turned the display on, which undoes the stop in
		// onPause.
		setFpsTimer(Utils.getBooleanPref(getApplicationContext(), "joy_show_fps", false));
	}
	@Override
	protected void onDestroy() {
		// Emulation stops first and the open dialogs are dismissed before the window goes away;
		// the native quit call comes last, after the HID manager is released and the FPS timer
		// cleared.
		NativeApp.stopEmulationWithCleanup();
		if(mJoystickDialog != null && mJoystickDialog.isShowing()) {
			mJoystickDialog.dismiss();
		}
		if(mSystemOptionDialog != null && mSystemOptionDialog.isShowing()) { mSystemOptionDialog.dismiss(); }
		super.onDestroy();
		if(mHIDDeviceManager != null) {
			HIDDeviceManager.release(mHIDDeviceManager);
			mHIDDeviceManager = null;
		}
		removeFpsTimer();

		NativeActivity.safeNativeQuit();
	}

	private void EmulateKillProcess() {
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		if(activityManager != null) {
			try {
				List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo proc: procList) {
					if(proc.processName.equals("kr.co.tordevex.myps2:emulate")) {
						android.os.Process.killProcess(proc.pid);
						break;
					}
				}
			} catch (Exception ignored) { }
		}
	}

	@Override
	public void rxHandleMessage(@NonNull Message msg) { }

	/**
	 * Android Screen 변경관련
	 */
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		// Rotation rebuilds whatever is open for the new size: the pause overlay through
		// GamePauseScreen, and each dialog by dismissing it and building it again.
		super.onConfigurationChanged(newConfig);

		if(mViewDialogPause != null) {
			// Only an overlay still attached is rebuilt; GamePauseScreen removes the old one
			// itself, saving its grid position first.
			if (mViewDialogPause.getParent() != null) {
				GamePauseScreen(findViewById(R.id.myjoycontrol));
			}
		}
		// 조이스틱 옵션 다이얼로그를 새로고침합니다.
		if(mJoystickDialog != null) {
			if (mJoystickDialog.isShowing()) {
				mJoystickDialog.dismiss(); // 기존 다이얼로그 종료
				// 변경된 화면 크기에 맞춰 다시 세팅
				FrameLayout view_buttons = findViewById(R.id.cl_layout_buttons);
				ConstraintLayout ll_menu = findViewById(R.id.ll_mame_menu);
				MyJoyControl my_joy = findViewById(R.id.myjoycontrol);
				ImageButton arrow_left = findViewById(R.id.btn_arrow_left);
				showJoystickSettingsDialog(view_buttons, my_joy, arrow_left, ll_menu);
			}
		}
		if(mSystemOptionDialog != null) {
			if (mSystemOptionDialog.isShowing()) {
				// 1. 기존 다이얼로그 종료
				mSystemOptionDialog.dismiss();
				// 2. 변경된 화면 크기로 다이얼로그 재호출
				showSystemOptionDialog();
			}
		}
		updateSystemUiVisibility();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		updateSystemUiVisibility();
	}

	/**
	 * 팝업이 없을 때 SDL 조이스틱 모션 이벤트 처리
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// 팝업이 열려있으면 조이스틱 매핑 건너뜀
		if (mViewDialogPause != null) return super.onGenericMotionEvent(event);

		// SDL 디바이스 확인 및 모션 이벤트 처리
		if (SDLControllerManager.isDeviceSDLJoystick(event.getDeviceId())) {
			SDLControllerManager.handleJoystickMotionEvent(event);
			return true;
		}

		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the pause overlay is up, keys go to the default handling so the D-pad can move
		// focus between its buttons.
		if (mViewDialogPause != null) return super.onKeyDown(keyCode, event);

		// 게임패드 소스인 경우만 처리 (0x0401 = SOURCE_GAMEPAD)
		if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
			// [1] 셀렉트 버튼은 롱클릭 감지를 위해 여기서 잡아둡니다.
			if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
				// SELECT is not sent on key-down; tracking is started so a long hold can open the
				// pause overlay, and onKeyUp sends a short press instead.
				event.startTracking(); // onKeyLongPress 작동 위해 필수
				return true;
			}

			// [2] 나머지 버튼 처리
			if (event.getRepeatCount() == 0) {
				SDLControllerManager.safeOnNativePadDown(event.getDeviceId(), keyCode);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// 셀렉트(109) 버튼 길게 누르면 일시정지 화면 표시
		if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
			GamePauseScreen(findViewById(R.id.myjoycontrol));
			return true; // 롱클릭 처리 완료
		}
		return super.onKeyLongPress(keyCode, event);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mViewDialogPause != null) return super.onKeyUp(keyCode, event);
		if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
			if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
				// 롱클릭으로 캔슬된 경우 셀렉트 입력을 보내지 않음
				if (event.isCanceled()) { return true; }

				// 단일 클릭: 누름을 보내고 0.1초 후 뗌을 보냅니다.
				SDLControllerManager.safeOnNativePadDown(event.getDeviceId(), keyCode);
				// A short SELECT tap becomes a down at key-up time and an up 100 ms later, so the
				// emulator still sees a press of some length.
				mUiHandler.postDelayed(() -> {
					SDLControllerManager.safeOnNativePadUp(event.getDeviceId(), keyCode);
				}, 100);
				return true;
			}
			if (event.getRepeatCount() == 0) {
				SDLControllerManager.safeOnNativePadUp(event.getDeviceId(), keyCode);
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	/**
	 * Shows or hides the FPS label and starts or stops its one-second update; visible=true always
	 * clears any earlier subscription first, so repeated calls never stack timers.
	 */
	private void setFpsTimer(boolean visible) {
		TextView tv_fps = findViewById(R.id.tv_game_fps);
		if(tv_fps == null) {
			return;
		}

		try {
			if(visible) {
				tv_fps.setVisibility(View.VISIBLE);
			} else {
				tv_fps.setVisibility(View.GONE);
			}
			Observable<Long> observable;
			if(visible){

				removeFpsTimer();
				observable = Observable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread());
				mFpsDisposable.add(observable.subscribe(aLong -> {
					// Locale.ENGLISH keeps a dot as decimal mark, e.g. "59.94", whatever the
					// device language.
					@SuppressLint("DefaultLocale") String sFPS = String.format(Locale.ENGLISH, "%.2f", NativeApp.safeGetFPS());
					tv_fps.setText(sFPS);
				}, Throwable::printStackTrace));

			} else {
				removeFpsTimer();
			}
		} catch (Exception e) {
			removeFpsTimer();
		}
	}
	/*Remove FPS Timer*/
	private void removeFpsTimer() {
		mFpsDisposable.clear();
	}

	/**
	 * Hides the system bars for an immersive game screen, with the insets API on Android 11 (R)
	 * and above and the older flags below; peekDecorView may return null before a decor view
	 * exists, and then nothing is done.
	 */
	private void updateSystemUiVisibility() {
		Window window = getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowCompat.setDecorFitsSystemWindows(window, false);
			Utils.hideSystemBars(window, WindowInsetsCompat.Type.systemBars());
		} else {
			View view = window.peekDecorView();
			if (view != null) {
				view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		}
	}

	/**
	 * Unchecks each edit toggle and sets it back to white text; null entries are skipped.
	 */
	private void resetControlToggles(StrokeTextView... views) {
		for (StrokeTextView tv : views) {
			if (tv != null) {
				tv.setChecked(false);
				tv.setTextColor(Color.WHITE);
			}
		}
	}

	/**
	 * Saves the user layout and sets edit type 0; edit mode itself stays on, and
	 * finalizeSetEditMode turns it off.
	 */
	private void finalizeEditMode() {
		if (m_cl_user_buttons != null) {
			m_cl_user_buttons.saveData();
			m_cl_user_buttons.setEditType(0);
		}
	}
	private void finalizeSetEditMode() {
		if (m_cl_user_buttons != null) {
			m_cl_user_buttons.setEditMode(false);
		}
	}

	/**
	 * Toggle 버튼 공통 설정 함수
	 */
	private void setupToggleGroup(int type, StrokeTextView target, StrokeTextView... others) {
		if (target == null) return;
		target.setToggleButton(true);
		target.setOnToggleListener((v, isChecked) -> {

			if (isChecked) {
				target.setTextColor(Color.GREEN); // 활성화 색상
				resetControlToggles(others);
			} else {
				target.setTextColor(Color.WHITE); // 기본 색상
			}

			if (m_cl_user_buttons != null) {
				// 이미 켜져있던 걸 다시 눌러 껐다면(isChecked == false) 편집 타입을 0으로 복구
				// 아니면 해당 타입(type) 적용
				m_cl_user_buttons.setEditType(isChecked ? type : 0);
			}
		});
	}

	/**
	 * 초기화/저장 확인 다이얼로그 공통 함수
	 */
	private void showConfirmDialog(String title, String msg, Runnable onConfirm) {
		// Confirmation with a Save/confirm and a dismiss button; it cannot be cancelled from
		// outside, so the user must pick one.
		new MaterialAlertDialogBuilder(this)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.str_save_confirm_positive, (d, w) -> onConfirm.run())
				.setNeutralButton(R.string.str_save_confirm_negative, (d, w) -> d.dismiss())
				.setCancelable(false)
				.show();
	}

	/**
	 * Wires the left sidebar for editing the user control layout; with either button layer missing
	 * nothing is bound.
	 */
	private void showDialogLeftOption(ImageButton btn_option_left) {
		if (m_cl_user_buttons == null || m_cl_layout_buttons == null) { return; }

		LinearLayout ll_option_control_enable = findViewById(R.id.ll_option_control_enable);
		LinearLayout ll_option_left_system = findViewById(R.id.ll_option_left_system);

		// 버튼 참조 간소화
		StrokeTextView btnMove = findViewById(R.id.btn_control_move);
		StrokeTextView btnScale = findViewById(R.id.btn_control_scale);
		StrokeTextView btnDel = findViewById(R.id.btn_control_delete);
		StrokeTextView btnToggle = findViewById(R.id.btn_control_toggle);

		StrokeTextView btnEdit = findViewById(R.id.btn_option_control_edit);
		StrokeTextView btnEnable = findViewById(R.id.btn_option_control_disable);
		StrokeTextView btnConfigure = findViewById(R.id.btn_option_control_enable);
		StrokeTextView btnSystem = findViewById(R.id.btn_option_left_system);

		// 1. 버튼 토글 그룹 한 줄로 처리
		setupToggleGroup(1, btnMove, btnScale, btnDel, btnToggle);
		setupToggleGroup(2, btnScale, btnMove, btnDel, btnToggle);
		setupToggleGroup(3, btnDel, btnMove, btnScale, btnToggle);
		setupToggleGroup(4, btnToggle, btnMove, btnScale, btnDel);


		// 3. 좌측 메인 옵션 버튼
		if (btn_option_left != null) {
			btn_option_left.setOnClickListener(v -> {
				// The sidebar toggles between shown and hidden, and hiding it also ends edit mode
				// so no edit tool stays active.
				if(isGamePauseMenu()) return;

				if (ll_option_left_system != null) {
					if (ll_option_left_system.getVisibility() == View.VISIBLE) {
						// 버튼들이 닫힐 때 편집 모드 초기화 로직 실행
						ll_option_left_system.setVisibility(View.INVISIBLE);
						finalizeEditMode();
						finalizeSetEditMode();
						resetControlToggles(btnMove, btnScale, btnDel, btnToggle);
					} else {
						ll_option_left_system.setVisibility(View.VISIBLE);
					}
				}
				if (ll_option_control_enable != null) {
					ll_option_control_enable.setVisibility(View.GONE);
				}
			});
		}

		// 조작 편집 모드 활성화 버튼
		if (btnConfigure != null) {
			// The button with id btn_option_control_enable turns user control on, shows the user
			// layer at once, turns edit mode on and reloads the saved layout.
			btnConfigure.setOnClickListener(v -> {
				Utils.setBooleanPref(getApplicationContext(), "user_control", true);
				updateVirtualPadWithAnimation(isUserControl(), false, false);

				if (m_cl_user_buttons != null) {
					// 편집 모드 스위치 ON
					m_cl_user_buttons.setEditMode(true);
					m_cl_user_buttons.loadData();
				}

				if (btnEdit != null) btnEdit.setVisibility(View.VISIBLE);
			});
		}

		// 조작 편집 모드 취소 버튼
		if (btnEnable != null) {
			// The button with id btn_option_control_disable turns user control off and ends
			// editing, hiding the edit sub-panel and clearing its toggles.
			btnEnable.setOnClickListener(v -> {
				Utils.setBooleanPref(getApplicationContext(), "user_control", false);
				updateVirtualPadWithAnimation(isUserControl(), false, false);

				finalizeEditMode();
				finalizeSetEditMode();

				if (btnEdit != null) btnEdit.setVisibility(View.GONE);
				if (ll_option_control_enable != null) ll_option_control_enable.setVisibility(View.GONE);
				// 상태 초기화
				if (btnMove != null) btnMove.setVisibility(View.GONE);
				resetControlToggles(btnMove, btnScale, btnDel, btnToggle);
			});
		}

		// 컨트롤 설정 편집 모드
		if (btnEdit != null) {
			// Shows or hides the edit tool row and the move button together; edit mode is set on
			// in both cases.
			btnEdit.setOnClickListener(v -> {
				if (ll_option_control_enable == null) return;
				boolean isVisible = ll_option_control_enable.getVisibility() == View.VISIBLE;
				ll_option_control_enable.setVisibility(isVisible ? View.GONE : View.VISIBLE);
				if (btnMove != null) btnMove.setVisibility(isVisible ? View.GONE : View.VISIBLE);
				if (m_cl_user_buttons != null) m_cl_user_buttons.setEditMode(true);
			});
		}

		// 4. 하단 컨트롤 액션 버튼들
		StrokeTextView btnDefault = findViewById(R.id.btn_control_default);
		if (btnDefault != null) {
			// After confirmation, clears the edit type and calls setPosition(true) on the layout,
			// then saves the result at once.
			btnDefault.setOnClickListener(v -> {
				showConfirmDialog(getString(R.string.str_reset_confirm_title),
						getString(R.string.str_reset_confirm_text), () -> {
							if (m_cl_user_buttons != null) {
								m_cl_user_buttons.setEditType(0);
								m_cl_user_buttons.setPosition(true);
								m_cl_user_buttons.saveData();
							}
							resetControlToggles(btnMove, btnScale, btnDel, btnToggle);
						});
			});
		}

		StrokeTextView btnSave = findViewById(R.id.btn_control_save);
		if (btnSave != null) {
			btnSave.setOnClickListener(v -> {
				showConfirmDialog(getString(R.string.str_save_confirm_title),
						getString(R.string.str_save_confirm_text), () -> {
							if (m_cl_user_buttons != null) m_cl_user_buttons.saveData();
							resetControlToggles(btnMove, btnScale, btnDel, btnToggle);
						});
			});
		}

		StrokeTextView btnAdd = findViewById(R.id.btn_control_add);
		if (btnAdd != null) {
			// Adding a button first switches to move mode, with the move toggle checked and the
			// others cleared, so the new button can be placed before showUserAdd opens the add
			// screen.
			btnAdd.setOnClickListener(v -> {
				if (m_cl_user_buttons != null) {
					// 버튼 추가를 위해 이동 모드(1)로 변경
					m_cl_user_buttons.setEditType(1);
					if (btnMove != null) btnMove.setChecked(true);
					resetControlToggles(btnScale, btnDel, btnToggle);

					m_cl_user_buttons.showUserAdd();
				}
			});
		}

		// 5. 좌측 사이드바 닫기 버튼
		if (btnSystem != null) {
			// Closing the sidebar hides every edit sub-control and ends edit mode, the same
			// cleanup as hiding it with the left option button.
			btnSystem.setOnClickListener(v -> {
				if (btnEdit != null) btnEdit.setVisibility(View.GONE);
				if (ll_option_control_enable != null) ll_option_control_enable.setVisibility(View.GONE);
				if (btnMove != null) btnMove.setVisibility(View.GONE);
				finalizeEditMode();
				finalizeSetEditMode();
				resetControlToggles(btnMove, btnScale, btnDel, btnToggle);
			});
		}
	}

	/**
	 * Enables or disables the upscale and preloading groups together; the caller passes false only
	 * for the Software renderer, value "13".
	 */
	private void setSoftSwitchEnabled(View view, boolean enabled) {

		FlexboxLayout flex_render_upscale = view.findViewById(R.id.flex_render_upscale);
		FlexboxLayout flex_render_preloading = view.findViewById(R.id.flex_render_preloading);

		setViewAndChildrenEnabled(flex_render_upscale, enabled);
		setViewAndChildrenEnabled(flex_render_preloading, enabled);

	}

	/**
	 * Sets enabled on v and all of its descendants, dimming only FlexboxLayout containers to 0.5
	 * so a disabled group looks greyed out while its buttons keep their own alpha.
	 */
	private void setViewAndChildrenEnabled(View v, boolean enabled) {
		if (v == null) return;

		// 1. 자신의 활성 상태 설정
		v.setEnabled(enabled);

		// 2. Flexbox 그룹이라면 알파값 조절
		if (v instanceof FlexboxLayout) {
			v.setAlpha(enabled ? 1.0f : 0.5f);
		}

		// 3. 자식이 있다면 모든 자식에 재귀 적용
		if (v instanceof ViewGroup vg) {
			for (int i = 0; i < vg.getChildCount(); i++) {
				setViewAndChildrenEnabled(vg.getChildAt(i), enabled);
			}
		}
	}

	/**
	 * Builds the performance dialog; a second call while it is showing does nothing, so repeated
	 * taps open one dialog.
	 */
	private void showSystemOptionDialog() {
		if (mSystemOptionDialog != null && mSystemOptionDialog.isShowing()) { return; }
		try {
			LayoutInflater inflater = getLayoutInflater();
			View root = inflater.inflate(R.layout.dialog_system_option, null);

			mSystemOptionDialog = new AlertDialog.Builder(this)
					.setView(root)
					.create();
			// 윈도우 배경 및 딤 설정
			if (mSystemOptionDialog.getWindow() != null) {
				// 1. 배경 드로어블 설정
				mSystemOptionDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_dialog);
				// Clearing the dim flag keeps the game fully visible behind the dialog.
				mSystemOptionDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}

			// 탭 리스너
			initPerformanceTabs(root);

			// 성능 설정 토글 그룹
			setupToggleGroup(root, R.id.flex_limitermode,
					Arrays.asList(new ToggleItem("Normal", "0"), new ToggleItem("Turbo", "1"),
							new ToggleItem("Slow", "2"), new ToggleItem("Unlimited", "3")),
					String.valueOf(NativeApp.safeGetSpeedhackLimitermode()),
					val -> NativeApp.safeSpeedhackLimitermode(Utils.parseInt(val)));
			// Choosing a renderer also enables or disables the upscale and preloading groups;
			// "13", labelled Software, disables them and shows a notice.
			setupToggleGroup(root, R.id.flex_render_gpu,
					Arrays.asList(new ToggleItem("Auto", "-1"), new ToggleItem("OpenGL", "12"),
							new ToggleItem("Vulkan", "14"), new ToggleItem("Software", "13")),
					String.valueOf(NativeApp.safeGetRenderGpu()), val -> {
						NativeApp.safeRenderGpu(Utils.parseInt(val));
						// 소프트웨어 렌더러에서는 업스케일/프리로딩 비활성화
						boolean isSoftware = val.equals("13");
						setSoftSwitchEnabled(root, !isSoftware);
						if (isSoftware) {
							View flexGpu = root.findViewById(R.id.flex_render_gpu);
							Utils.showCustomSnackbar(R.string.msg_software_renderer_limit, Color.parseColor("#323232"), flexGpu);
						}
					});
			setupToggleGroup(root, R.id.flex_render_preloading,
					Arrays.asList(new ToggleItem("Off", "0"), new ToggleItem("Partial", "1"),
							new ToggleItem("Full", "2")),
					String.valueOf(NativeApp.safeGetRenderPreloading()),
					val -> NativeApp.safeRenderPreloading(Utils.parseInt(val)));
			// Upscale values are compared as String.valueOf of the emulator's float, so 1.0 gives
			// "1.0" and matches; a value not in the list leaves no button checked.
			setupToggleGroup(root, R.id.flex_render_upscale,
					Arrays.asList(new ToggleItem("0.5x", "0.5"), new ToggleItem("0.75x", "0.75"),
							new ToggleItem("1x", "1.0"), new ToggleItem("1.5x", "1.5"), new ToggleItem("2x", "2.0"),
							new ToggleItem("3x", "3.0"), new ToggleItem("4x", "4.0")),
					String.valueOf(NativeApp.safeGetRenderUpscalemultiplier()),
					val -> NativeApp.safeRenderUpscalemultiplier(Utils.parseFloat(val)));
			setupToggleGroup(root, R.id.flex_speedhack_eecyclerate,
					Arrays.asList(new ToggleItem("0", "0"), new ToggleItem("1", "1"),
							new ToggleItem("2", "2")),
					String.valueOf(NativeApp.safeGetSpeedhackEecyclerate()),
					val -> NativeApp.safeSpeedhackEecyclerate(Utils.parseInt(val)));
			setupToggleGroup(root, R.id.flex_speedhack_eecycleskip,
					Arrays.asList(new ToggleItem("0", "0"), new ToggleItem("1", "1"),
							new ToggleItem("2", "2")),
					String.valueOf(NativeApp.safeGetSpeedhackEecycleskip()),
					val -> NativeApp.safeSpeedhackEecycleskip(Utils.parseInt(val)));
			// Must run after the toggle groups are built, because setupToggleGroup removes and
			// rebuilds their buttons and would drop any enabled state set earlier.
			setSoftSwitchEnabled(root, !String.valueOf(NativeApp.safeGetRenderGpu()).equals("13"));

			root.findViewById(R.id.btn_video_close).setOnClickListener(v -> mSystemOptionDialog.dismiss());

			// 1. 먼저 다이얼로그를 표시해 뷰를 생성합니다.
			mSystemOptionDialog.show();

			// 2. 그 다음 마지막으로 선택했던 탭을 클릭합니다.
			root.findViewById(mSelectedTabIdSystem).performClick();
			// The last tab is restored by clicking it only after show(), and the size and alpha
			// are set after that.
			updateDialogSize(mSystemOptionDialog);
		} catch (Exception ignored) { }

	}

	/**
	 * Rebuilds a FlexboxLayout as a single-choice row of outlined buttons, one per item, checking
	 * the one whose value equals currentValue and reporting each new choice.
	 */
	private void setupToggleGroup(View base, int id, List<ToggleItem> items, String currentValue, OnValueSelectedListener listener) {
		FlexboxLayout flexbox = base.findViewById(id);
		if (flexbox == null) return;
		flexbox.removeAllViews();

		List<MaterialButton> buttons = new ArrayList<>();

		for (ToggleItem item : items) {
			// Uses the outlined button style attribute from the Material library, so each button
			// starts with an outline look before the tint and stroke set below.
			MaterialButton btn = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);

			FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, Utils.dpToPx(this, 36));
			int margin = Utils.dpToPx(this, 4);
			params.setMargins(margin, margin, margin, margin);
			btn.setLayoutParams(params);

			btn.setText(item.label);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			btn.setIncludeFontPadding(false);
			btn.setCheckable(true);
			// Insets are zeroed so the drawn button fills the fixed 36dp height instead of leaving
			// empty space above and below.
			btn.setInsetTop(0);
			btn.setInsetBottom(0);

			// dp 단위 패딩
			int paddingH = Utils.dpToPx(this, 12);
			int paddingV = Utils.dpToPx(this, 8);
			btn.setPadding(paddingH, paddingV, paddingH, paddingV);

			btn.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.btn_toggle_selector));
			btn.setStrokeColor(ContextCompat.getColorStateList(this, R.color.btn_toggle_selector));
			btn.setStrokeWidth(Utils.dpToPx(this, 1));

			if (item.value.equals(currentValue)) {
				btn.setChecked(true);
			}

			updateButtonTextColor(btn);

			// A click unchecks every button in the group and then checks the clicked one, so
			// exactly one stays checked even when the already-checked button is clicked again.
			btn.setOnClickListener(v -> {
				for (MaterialButton b : buttons) {
					b.setChecked(false);
					updateButtonTextColor(b);
				}
				btn.setChecked(true);
				updateButtonTextColor(btn);
				listener.onSelected(item.value);
			});

			// Buttons are added to the list as they are made; the click handlers read the list
			// only later, when it holds the whole group.
			buttons.add(btn);
			flexbox.addView(btn);
		}
	}

	/**
	 * Checked buttons get white text and unchecked ones dark grey, so the state shows in the label
	 * as well as the background.
	 */
	private void updateButtonTextColor(MaterialButton btn) {
		if (btn.isChecked()) {
			btn.setTextColor(Color.WHITE);
		} else {
			btn.setTextColor(Color.parseColor("#424242"));
		}
	}

	/**
	 * Wires the engine, graphics and speed tabs of the performance dialog: one listener hides all
	 * three pages, resets all three buttons, then shows and highlights the clicked one.
	 */
	private void initPerformanceTabs(View base) {

		View layout_tab_engine = base.findViewById(R.id.layout_tab_engine);
		View layout_tab_graphics = base.findViewById(R.id.layout_tab_graphics);
		View layout_tab_speed = base.findViewById(R.id.layout_tab_speed);

		MaterialButton btn_tab_engine = base.findViewById(R.id.btn_tab_engine);
		MaterialButton btn_tab_graphics = base.findViewById(R.id.btn_tab_graphics);
		MaterialButton btn_tab_speed = base.findViewById(R.id.btn_tab_speed);

		View.OnClickListener tabListener = view -> {
			// 1. 클릭한 버튼의 진동 효과
			view.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
			// 선택된 탭의 ID를 저장
			mSelectedTabIdSystem = view.getId();

			// 2. 모든 레이아웃 및 버튼 스타일 초기화 (비활성화)
			layout_tab_engine.setVisibility(View.GONE);
			layout_tab_graphics.setVisibility(View.GONE);
			layout_tab_speed.setVisibility(View.GONE);

			resetButtonStyle(btn_tab_engine);
			resetButtonStyle(btn_tab_graphics);
			resetButtonStyle(btn_tab_speed);

			// 3. 선택된 아이디에 따라 스타일 적용 (활성화)
			if (mSelectedTabIdSystem == R.id.btn_tab_engine) {
				layout_tab_engine.setVisibility(View.VISIBLE);
				setActiveButtonStyle(btn_tab_engine);
			} else if (mSelectedTabIdSystem == R.id.btn_tab_graphics) {
				layout_tab_graphics.setVisibility(View.VISIBLE);
				setActiveButtonStyle(btn_tab_graphics);
			} else if (mSelectedTabIdSystem == R.id.btn_tab_speed) {
				layout_tab_speed.setVisibility(View.VISIBLE);
				setActiveButtonStyle(btn_tab_speed);
			}
		};

		btn_tab_engine.setOnClickListener(tabListener);
		btn_tab_graphics.setOnClickListener(tabListener);
		btn_tab_speed.setOnClickListener(tabListener);
	}

	// [헬퍼 함수] 활성화된 버튼 스타일 설정 (파란색 테마)
	private void setActiveButtonStyle(MaterialButton btn) {
		btn.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#33b5e5"))); // 테두리 파란색
		btn.setTextColor(Color.parseColor("#33b5e5")); // 텍스트 파란색
	}

	// [헬퍼 함수] 비활성화된 버튼 스타일 설정 (회색 테마)
	private void resetButtonStyle(MaterialButton btn) {
		btn.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#BDBDBD"))); // 테두리 회색
		btn.setTextColor(Color.parseColor("#757575")); // 텍스트 회색
	}

	// 조이스틱 설정 다이얼로그 출력
	private void showJoystickSettingsDialog(FrameLayout buttonLayout, MyJoyControl myJoyControl, ImageButton arrowButton, ConstraintLayout menuLayout) {
		// A second open while it is showing does nothing; rotation dismisses it first and then
		// calls this again.
		if (mJoystickDialog != null && mJoystickDialog.isShowing()) { return; }

		virtualResetKeys(false);
		try {
			LayoutInflater inflater = getLayoutInflater();
			View root = inflater.inflate(R.layout.dialog_joystick, null);

			// 다이얼로그 생성
			mJoystickDialog = new AlertDialog.Builder(this).setView(root).create();

			// 윈도우 배경 및 딤 설정
			if (mJoystickDialog.getWindow() != null) {
				// 1. 배경 드로어블 설정
				mJoystickDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_dialog);
				// 2. 배경 어둡게 처리 해제
				mJoystickDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}

			MaterialButton btn_tab_display = root.findViewById(R.id.btn_tab_display);
			MaterialButton btn_tab_control = root.findViewById(R.id.btn_tab_control);
			MaterialButton btn_tab_opacity = root.findViewById(R.id.btn_tab_opacity); // 투명도 탭

			View layout_tab_display = root.findViewById(R.id.layout_tab_display);
			View layout_tab_control = root.findViewById(R.id.layout_tab_control);
			View layout_tab_opacity = root.findViewById(R.id.layout_tab_opacity); // 투명도 레이아웃

			View.OnClickListener tabListener = view -> {
				// 1. 클릭한 버튼의 진동 효과
				view.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
				// 선택된 탭의 ID를 저장
                mSelectedTabId = view.getId();
				// 2. 모든 레이아웃 및 버튼 스타일 초기화 (비활성화)
				layout_tab_display.setVisibility(View.GONE);
				layout_tab_control.setVisibility(View.GONE);
				layout_tab_opacity.setVisibility(View.GONE);
				// Every tab button is greyed first, then only the clicked one is highlighted,
				// which stops two tabs from looking active.
				MaterialButton[] buttons = { btn_tab_display, btn_tab_control, btn_tab_opacity };
                for (MaterialButton button : buttons) {
                    button.setTextColor(Color.GRAY);
                    button.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#BDBDBD")));
                }

				// 3. 선택된 아이디에 따라 스타일 적용 (활성화)
				if (mSelectedTabId == R.id.btn_tab_display) {
					layout_tab_display.setVisibility(View.VISIBLE);
				} else if (mSelectedTabId == R.id.btn_tab_control) {
					layout_tab_control.setVisibility(View.VISIBLE);
				} else if (mSelectedTabId == R.id.btn_tab_opacity) {
					layout_tab_opacity.setVisibility(View.VISIBLE);
				}

				// 4. 선택된 버튼 색상 강조
				MaterialButton selectedBtn = (MaterialButton) view;
				selectedBtn.setTextColor(Color.parseColor("#33b5e5"));
				selectedBtn.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#33b5e5")));
			};

			btn_tab_display.setOnClickListener(tabListener);
			btn_tab_control.setOnClickListener(tabListener);
			btn_tab_opacity.setOnClickListener(tabListener);

			root.findViewById(R.id.btn_video_close).setOnClickListener(view -> mJoystickDialog.dismiss());

			// 첫 실행이나 기본 상태 보장 (기본은 디스플레이 탭)
			btn_tab_display.setTextColor(Color.parseColor("#33b5e5"));
			btn_tab_display.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#33b5e5")));

			// UI 구성
			setupMaterialSwitches(root, myJoyControl);
			setupSpinners(root, myJoyControl);
			setupSeekBars(root, arrowButton, menuLayout, buttonLayout);

			// 사용자 컨트롤 모드 텍스트 변경 로직
			TextView tvTitle = root.findViewById(R.id.tv_user_control_title);
			TextView tvSummary = root.findViewById(R.id.tv_user_control_summary);
			MaterialSwitch controlSwitch = root.findViewById(R.id.ck_show_user_control);

			// While the layout is being edited, the user-control switch is forced on and disabled,
			// overriding the state setupMaterialSwitches read from preferences, so the mode cannot
			// be turned off in the middle of an edit.
			if (m_cl_user_buttons != null && m_cl_user_buttons.isEditMode()) {
				// 1. 편집 중 타이틀로 교체
				tvTitle.setText(R.string.str_user_control_editing_title);

				// 2. 편집 중 요약 설명으로 교체
				tvSummary.setText(R.string.string_user_control_editing_summary);
				// 3. 주의사항이므로 빨간색 강조
				tvSummary.setTextColor(Color.parseColor("#FF5252"));

				// 4. 편집 모드 중에는 스위치를 ON 상태로 고정하고 클릭 비활성화
				controlSwitch.setChecked(true);
				controlSwitch.setEnabled(false);
				controlSwitch.setAlpha(0.5f);
			} else {
				// 기본 상태
				tvTitle.setText(R.string.str_user_control_title);

				tvSummary.setText(R.string.str_user_control_summary);
				tvSummary.setTextColor(Color.parseColor("#808080"));
				controlSwitch.setEnabled(true);
				controlSwitch.setAlpha(1.0f);
			}

			// 다이얼로그 보여주기
			mJoystickDialog.show();
			// 마지막으로 선택했던 탭 복원
			root.findViewById(mSelectedTabId).performClick();
			updateDialogSize(mJoystickDialog);
		} catch (Exception ignored) { }
	}

	// 다이얼로그 사이즈와 투명도를 동시에 제어하는 헬퍼 함수
	private void updateDialogSize(AlertDialog dialog) {
		if (dialog == null || dialog.getWindow() == null) return;

		// 0~255 범위를 0.5~1.0 배율로 환산
		int dialogOpacity = Utils.getIntPref(this, "joy_opacity_dialog", 255);
		float finalAlpha = dialogOpacity / 255f * 0.5f + 0.5f;

		DisplayMetrics dm = getResources().getDisplayMetrics();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Copying the current attributes first keeps the window's other settings and changes only
		// alpha, width and height.
		lp.copyFrom(window.getAttributes());

		lp.alpha = finalAlpha;

		int currentOrientation = getResources().getConfiguration().orientation;

		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 가로 모드일 때
			lp.width = (int) (dm.widthPixels * 0.85);
			lp.height = (int) (dm.heightPixels * 0.9);
		} else {
			// 세로 모드일 때
			lp.width = (int) (dm.widthPixels * 0.95);
			lp.height = (int) (dm.heightPixels * 0.9);
		}

		window.setAttributes(lp);
	}

	private boolean isGamePauseMenu() {
		return false;
	}
}
