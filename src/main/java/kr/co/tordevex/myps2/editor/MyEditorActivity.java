/*
 * Opens the local text file named in the launching intent, detects its character encoding, and
 * reads it on a background thread before appending it to MyEditorText in chunks posted to the UI
 * thread. Saving writes the editor text as UTF-8 to a ".tmp" file, then deletes the original and
 * renames the temp file onto its path. Read and save share the mIsCancel flag: the progress
 * dialogs' cancel buttons set it, and the background work and chunk loop poll it. onCreate wires
 * every button, then starts the read, first asking for confirmation when the file is over 1 MiB.
 */
package kr.co.tordevex.myps2.editor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import kr.co.tordevex.myps2.MyProgressDialog;
import kr.co.tordevex.myps2.ParentActivity;
import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.editor.texteditor.AccessoryView;
import kr.co.tordevex.myps2.utilsmy.AutoRepeatButton;
import kr.co.tordevex.myps2.utilsmy.Utils;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Implements AccessoryView.IAccessoryView so that items tapped in the accessory bar are inserted
 * at the cursor through onButtonAccessoryViewClicked.
 */
public class MyEditorActivity extends ParentActivity implements AccessoryView.IAccessoryView {
    /**
     * Chars appended per UI step when loading, and chars per write call when saving; for example,
     * 25,000 chars become pieces of 10,000, 10,000 and 5,000.
     */
    private static final int CHUNK_SIZE = 10000;
	/**
	 * Holds the read and save subscriptions; clearing it in onDestroy disposes them, so their
	 * callbacks do not run against a destroyed activity.
	 */
	private final CompositeDisposable mDisposables = new CompositeDisposable();
	private MyEditorText mMyEditorText = null ;
	public ScrollView mScrollViewVertical = null ;
	public HorizontalScrollView mScrollViewHorizontal = null ;
	/**
	 * When true the editor sits directly inside the vertical scroll view; when false it sits
	 * inside the horizontal one, which is nested in the vertical one.
	 */
	private boolean mIsTextwrap = false;
	/**
	 * Set on the UI thread by the cancel buttons of the progress dialogs, and polled by the
	 * background read, the background write and applyTextInChunks; each read and each save resets
	 * it first.
	 */
	private boolean mIsCancel = false;

	private String m_szLocalfile = "";
	private String m_szFilename = "";
	/**
	 * Holds the charset detected by the last read, or UTF-8 after a save, and is shown on the
	 * encoding button.
	 */
	private String m_szEncoding = "UTF-8";
	/**
	 * True means editable; undo, redo and text insertion are ignored while it is false.
	 */
	private boolean m_isNoteMode = true;

	/**
	 * Char index into the loaded text up to which chunks have been appended; zero marks the start
	 * of a fresh load, and both ends of the load reset it to zero.
	 */
	private int mCurrentOffset = 0;
    /**
     * Drives three size choices: above 1,048,576 bytes a confirm dialog comes first, above 51,200
     * bytes the read progress dialog is shown, and below 51,200 bytes the text is highlighted
     * during the read; a file of exactly 51,200 bytes gets neither the dialog nor highlighting.
     */
    private long mFileSizeInBytes = 0;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDisposables != null) {
			mDisposables.clear();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_httpd_editor);

		// 전체 화면 모드 플래그 제거
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		View ll_main = findViewById(R.id.ll_editor_main);
		Utils.setOnApplyWindowInsetsListener(ll_main, true);

		// Routes Back through confirmExit, so Back offers the same save, discard or cancel choice
		// as the exit button.
		OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
			@Override
			public void handleOnBackPressed() {
				confirmExit();
			}
		};
		getOnBackPressedDispatcher().addCallback(this, callback);

		View ll_bottom_controls = findViewById(R.id.ll_bottom_controls);
		View ll_top_bar = findViewById(R.id.ll_top_bar);

		mMyEditorText = findViewById(R.id.vi_editortext);

		// Runs on every layout pass and infers whether the soft keyboard is up from the gap
		// between the root view's height and the bottom of the visible window frame.
		ll_main.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			Rect r = new Rect();
			// 현재 화면의 가시 영역을 Rect에 담습니다.
			ll_main.getWindowVisibleDisplayFrame(r);

			// 전체 화면 높이와 현재 화면의 높이 차이를 구합니다.
			int screenHeight = ll_main.getRootView().getHeight();
			// Example: a root height of 2400 with a visible bottom of 1500 gives 900, which is
			// above 150, so the keyboard is treated as shown.
			int keypadHeight = screenHeight - r.bottom;

			int bottomPadding = 20; // 기본 패딩값

			// 현재 화면의 방향을 가져옵니다.
			int currentOrientation = getResources().getConfiguration().orientation;

			// 키보드가 올라왔을 때 (높이 차이가 150px 초과)
			if (keypadHeight > 150) {
				// 화면이 가로 모드일 때만 ll_top_bar를 숨깁니다.
				if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					// The top bar is hidden only in landscape; the else branch below restores it
					// whenever the keyboard is down, in any orientation.
					ll_top_bar.setVisibility(View.GONE);
				}

				// 하단바 높이 적용
				bottomPadding = (ll_bottom_controls.getHeight() );
			} else {
				// 키보드가 내려갔을 때 다시 보이게 합니다.
				ll_top_bar.setVisibility(View.VISIBLE);

				// 하단 바를 원래 위치로 복구
				ll_bottom_controls.setTranslationY(0);

				bottomPadding = 20;
			}

			// EditText의 패딩을 하단 여유 공간만큼 제어
			mMyEditorText.setPadding(
					mMyEditorText.getPaddingLeft(),
					mMyEditorText.getPaddingTop(),
					mMyEditorText.getPaddingRight(),
					bottomPadding
			);
		});
		
		// Registers this activity as the accessory bar's callback target.
		AccessoryView accessoryview = findViewById(R.id.vi_accessory);
		if ( accessoryview != null )
			accessoryview.setInterface(this);
		
		ImageButton btn = findViewById(R.id.button_editor_tab);
		if ( btn != null) 
		{
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tab button inserts four spaces, not a tab character, and goes through
					// insertText, so it does nothing in view mode.
					insertText("    ");
				}
			});
		}
		
		// Both scroll views are kept in fields because the wrap toggle moves the editor between
		// them.
		mScrollViewVertical = findViewById(R.id.vertical_scroll);
		mScrollViewHorizontal = findViewById(R.id.horizontal_scroll);
		
		// read intent data
		Intent inIntent = getIntent();
		if (inIntent != null) 
		{
			m_szLocalfile = inIntent.getStringExtra("localfile");
			m_szFilename = inIntent.getStringExtra("filename");
		}
		TextView tv = findViewById(R.id.tv_file_title);
		if ( tv != null )
		{
			tv.setText(m_szFilename);
		}

		ImageButton Editor_Exit_Button = findViewById(R.id.button_editor_exit);
		if ( Editor_Exit_Button != null)
		{
			Editor_Exit_Button.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					confirmExit();
				}
			});
		}

		ImageButton Editor_Save_Button = findViewById(R.id.button_editor_save);
		if ( Editor_Save_Button != null)
		{
			Editor_Save_Button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Asks before saving; the positive button saves with exitafter false, so the
					// editor stays open afterwards.
					new MaterialAlertDialogBuilder(MyEditorActivity.this)
							.setTitle(R.string.str_editor_save_title)
							.setMessage(String.format(getString(R.string.str_editor_save_content), m_szFilename))
							.setPositiveButton(R.string.str_btn_editor_save, (dialog, which) -> WriteTextFile(false))
							.setNeutralButton(R.string.str_btn_editor_cancel, (dialog, which) -> {})
							.setCancelable(true)
							.show();
				}
			});
		}
		
		ImageButton Editor_Edit_Button = findViewById(R.id.button_editor_note);
		if ( Editor_Edit_Button != null) 
		{
			// set initial image based on current mode
			setNoteImage(Editor_Edit_Button, m_isNoteMode);

			// Toggles between edit and view mode: the editor's enabled state follows the mode, and
			// the bottom controls are hidden in view mode.
			Editor_Edit_Button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// toggle mode
					m_isNoteMode = !m_isNoteMode;
					// update view editable flag
					if (mMyEditorText != null) {
						mMyEditorText.setEnabled(m_isNoteMode);
					}
					// update button image
					setNoteImage(Editor_Edit_Button, m_isNoteMode);
					// update accessory view visibility
					if (ll_bottom_controls != null) {
						if (m_isNoteMode) {
							ll_bottom_controls.setVisibility(View.VISIBLE);
						} else {
							ll_bottom_controls.setVisibility(View.GONE);
						}
					}
				}
			});
		}

		ImageButton Editor_Wrap_Button = findViewById(R.id.button_editor_wrap);
		if ( Editor_Wrap_Button != null)
		{
			Editor_Wrap_Button.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							mIsTextwrap = !mIsTextwrap;
							if ( mMyEditorText != null )
							{
								// After the wrap flag is applied to the editor, the view nesting
								// is rebuilt. Each view is removed from its current parent before
								// it is added elsewhere, because addView on a view that already
								// has a parent throws IllegalStateException.
								mMyEditorText.setTextWrap(mIsTextwrap);

								try 
								{
									if ( mScrollViewHorizontal != null && mScrollViewVertical != null )
									{
										// Wrap on: the editor leaves the horizontal view, the
										// horizontal view leaves the vertical one, and the editor
										// goes straight into the vertical view. Wrap off reverses
										// these steps.
										if ( mIsTextwrap )
										{
											mScrollViewHorizontal.removeView(mMyEditorText);
											mScrollViewVertical.removeView(mScrollViewHorizontal);
											mScrollViewVertical.addView(mMyEditorText);
										}
										else
										{
											mScrollViewVertical.removeView(mMyEditorText);
											mScrollViewVertical.addView(mScrollViewHorizontal);
											mScrollViewHorizontal.addView(mMyEditorText);
										}
									}
								} 
								catch (Exception e) 
								{
								}
							}
						}
					});
					
					
				}
			});
		}
		
		ImageButton Editor_UNDO_Button = findViewById(R.id.button_editor_undo);
		if ( Editor_UNDO_Button != null) 
		{
			Editor_UNDO_Button.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					// Undo and redo are ignored in view mode.
					if ( !m_isNoteMode )
						return;
						
					if ( mMyEditorText != null )
						mMyEditorText.undo();
				}
			});
		}
		
		ImageButton Editor_REDO_Button = findViewById(R.id.button_editor_redo);
		if ( Editor_REDO_Button != null) 
		{
			Editor_REDO_Button.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					if ( !m_isNoteMode )
						return;
					
					if ( mMyEditorText != null )
						mMyEditorText.redo();
				}
			});
		}
		
		ImageButton Editor_Minus_Button = findViewById(R.id.button_editor_minus);
		if ( Editor_Minus_Button != null) 
		{
			Editor_Minus_Button.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					if ( mMyEditorText != null )
						mMyEditorText.setTextSizeMinus();
				}
			});
		}
		
		ImageButton Editor_Plus_Button = findViewById(R.id.button_editor_plus);

		if ( Editor_Plus_Button != null) 
		{
			Editor_Plus_Button.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					if ( mMyEditorText != null )
						mMyEditorText.setTextSizePlus();
				}
			});
		}

		AutoRepeatButton cursorLeft = findViewById(R.id.button_cursor_Left);
		if (cursorLeft != null) {
			cursorLeft.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The left and right cursor buttons move the caret one char through
					// moveCursor.
					moveCursor(-1);
				}
			});
		}

		AutoRepeatButton cursorRight = findViewById(R.id.button_cursor_right);
		if (cursorRight != null) {
			cursorRight.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					moveCursor(1);
				}
			});
		}

		// 파일에서 내용을 읽어 EditText에 로드
        File file = new File(m_szLocalfile);
        // File.length() returns 0 for a missing file, so such a path skips the size dialog and
        // fails later inside the read, where the error handler reports it.
        mFileSizeInBytes = file.length();

        if (mFileSizeInBytes > (1 * 1024 * 1024)) {
			startAlertDialog();
        }
		else {
			startFileRead();
        }
	}

	/**
	 * Moves from the selection start and collapses any selection to a single caret; moves past
	 * either end are ignored. For example, -1 at position 0 gives -1 and returns, and +1 at
	 * length() returns too.
	 */
	private void moveCursor(int delta) {
		if (mMyEditorText == null)
			return;
		int pos = mMyEditorText.getSelectionStart();
		int newPos = pos + delta;
		if (newPos < 0)
			return;
		if (newPos > mMyEditorText.length())
			return;
		mMyEditorText.setSelection(newPos);
	}

	/**
	 * Set note-edit button image based on current mode (edit or view)
	 */
	private void setNoteImage(ImageButton btn, boolean editable) {
		if (btn == null) return;
		if (editable) {
			btn.setImageResource(R.drawable.button_editor_note_edit);
		} else {
			btn.setImageResource(R.drawable.button_editor_note_view);
		}
	}

	private void startAlertDialog() {
		// A dialog that cannot be dismissed by tapping outside it, so the user must choose either
		// to leave the editor or to read the large file.
		new MaterialAlertDialogBuilder(this)
				.setTitle(R.string.str_btn_editor_read_limit_title)
				.setMessage(R.string.str_btn_editor_read_limit_msg)
				.setNegativeButton(R.string.str_btn_editor_exit, (dialog, which) -> {
					finish();
				})
				.setPositiveButton(R.string.str_btn_editor_continue, (dialog, which) -> {
					startFileRead();
				})
				.setCancelable(false)
				.show();

	}

	/**
	 * Resets the cancel flag and chunk offset so the read, and the chunk loop it starts, begin
	 * from scratch.
	 */
	private void startFileRead() {
		mIsCancel = false;
		mCurrentOffset = 0;

		MyProgressDialog progressDialog = new MyProgressDialog(this);
		progressDialog.setMessage(getString(R.string.str_btn_editor_read));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Cancel sets the shared flag and also tells the editor the read was cancelled before
		// closing the dialog.
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.str_btn_editor_cancel), (dialog, which) -> {
					mIsCancel = true;
					if (mMyEditorText != null) {
						mMyEditorText.setIsReadCancel(true);
					}
					dialog.dismiss();
				});
		progressDialog.setCancelable(false);
		// The dialog is shown only above 51,200 bytes; smaller files load without it, though its
		// progress is still updated.
		if ( mFileSizeInBytes > (50 * 1024)) {
			progressDialog.show();
		}
		progressDialog.setProgress(0);

		mDisposables.add(
				Single.fromCallable(() -> {
							if (mIsCancel) throw new InterruptedException("Cancelled");

							// 1. Detect Encoding
							File file = new File(m_szLocalfile);
							m_szEncoding = getDetectedEncoding(file);

							// 2. Read File
							String plainText = ReadTextFile(m_szLocalfile, m_szEncoding);

							if (mIsCancel) throw new InterruptedException("Cancelled");

							// 3. Highlighting (Converting to Editable)
							Editable text = Editable.Factory.getInstance().newEditable(plainText);
							// Highlighting runs here on the background thread, on an Editable not
							// yet attached to the view, and only for files under 51,200 bytes.
							if (mMyEditorText != null && mFileSizeInBytes < (50 * 1024)) {
								mMyEditorText.highlight(text, true);
							}
							return text;
						})
						.subscribeOn(Schedulers.io()) // Do work in background
						.observeOn(AndroidSchedulers.mainThread()) // Update UI on main thread
						.subscribe(
								(text) -> {
									// On the main thread a cancel that came during the read only
									// closes the dialog; otherwise the editor is prepared and
									// cleared before the chunked load starts. The encoding button
									// is updated in both cases.
									if (mIsCancel) {
										progressDialog.dismiss();
									} else {
										mMyEditorText.setupEditor();
										mMyEditorText.setText("");

										applyTextInChunks(text, progressDialog);
									}

									Button encButton = findViewById(R.id.button_editor_file_enc);
									if (encButton != null) { encButton.setText(m_szEncoding); }

								},
								(error) -> {
									progressDialog.dismiss();
									// An InterruptedException means the user cancelled, so it is
									// dropped silently; any other error is shown in a snackbar.
									if (!(error instanceof InterruptedException)) {
										Utils.ShowSnackbar("Error: " + error.getMessage(), 0);
									}
								}
						)
		);
	}

    /**
     * Chunk 방식으로 UI를 업데이트하는 헬퍼 메소드
     */
    private void applyTextInChunks(Editable fulltext, MyProgressDialog progressDialog) {
        // 종료 조건 및 취소
        if (mIsCancel) {
            // On cancel, the listener and line numbers are restored and the offset is reset,
            // leaving whatever chunks were already appended in the editor.
            mCurrentOffset = 0;
            mMyEditorText.enableTextChangedListener();
            mMyEditorText.refreshLineNumbers();
            if (progressDialog != null) progressDialog.dismiss();
            return;
        }

        // 초기화
        if (mCurrentOffset == 0) {
            // The text-changed listener stays off while chunks are appended, so per-change
            // handling does not run on every append. The completion branch below, or a cancel
            // above, turns it back on.
            mMyEditorText.disableTextChangedListener();
            // 대용량 초기 1회만 clear
            mMyEditorText.setText("");
        }

        int length = fulltext.length();
        // Example: length 25,000 and offset 20,000 give end 25,000, so the last piece is 5,000
        // chars.
        int end = Math.min(mCurrentOffset + CHUNK_SIZE, length);

        // 데이터 복사 (Append)
        mMyEditorText.append(fulltext.subSequence(mCurrentOffset, end));

        // 진행률 업데이트
        mCurrentOffset = end;
        // Example: 10,000 of 25,000 gives 40. For an empty text, 0/0 gives NaN, which casts to 0,
        // and the method finishes in a single call.
        float progress = (float) mCurrentOffset / length * 100;
        progressDialog.setProgress((int) progress);

        // 다음 루프 예약 (UI 응답성 확보)
        if (mCurrentOffset < length) {
            // post queues the next chunk behind pending UI work, so drawing and input are handled
            // between appends rather than blocked by one long setText.
            mMyEditorText.post(() -> applyTextInChunks(fulltext, progressDialog));
        } else {
            // 완료 처리
            mCurrentOffset = 0;
            // Completion restores the text-changed listener, recomputes line numbers once for the
            // whole text, and puts the caret at the start.
            mMyEditorText.enableTextChangedListener();
            mMyEditorText.refreshLineNumbers();
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            mMyEditorText.setSelection(0);
        }
    }

	/**
	 * A read error, or an encoding name the runtime does not support, is thrown on to the caller,
	 * whose error handler shows it; no partial text is returned. A cancel returns "".
	 */
	private String ReadTextFile(String filePathName, String detectedEncoding) throws IOException
	{
		StringBuilder fileData = new StringBuilder(); // 파일 데이타를 저장하는 문자열 선언
		File file = new File(filePathName);

		try
		{
			// 문자열 버퍼로 불러오기
			try (FileInputStream fileInputStream = new FileInputStream(file);
				 InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, detectedEncoding);
				 BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) 
			{
				// Reads 8,192 chars at a time, with the cancel flag checked between reads.
				char[] buf = new char[8192];
				int numRead;
				while ((numRead = bufferedReader.read(buf)) != -1) {
					if (mIsCancel) 
						return "";
					fileData.append(buf, 0, numRead);
				}
			}
		}
		catch (Exception e)
		{
			// Passed on to the read's error handler; partly read text is not returned.
			throw e;
		}

		// 문자열 불러오기 종료
		return  fileData.toString();
	}

	/**
	 * Saves the current editor text as UTF-8 whatever encoding the file was read with; exitafter
	 * finishes the activity only after a successful save.
	 */
	public void WriteTextFile(boolean exitafter)
	{
		if (mMyEditorText == null)
			return;

		mIsCancel = false;
        // The text is copied to a String on the UI thread before the background work starts, so
        // edits made during the save are not in the written file.
        String plainTextToSave = mMyEditorText.getText().toString();
		m_szEncoding = "UTF-8";

		final MyProgressDialog progressDialog = new MyProgressDialog(MyEditorActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getString(R.string.str_btn_editor_saving));
		// Cancel only sets the flag; the background loop notices it before the next chunk.
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.str_btn_editor_cancel), (dialog, which) -> {
			mIsCancel = true;
			dialog.dismiss();
		});
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.setProgress(0);

		mDisposables.add(
				Completable.fromAction(() -> {
							File file = new File(m_szLocalfile);
							File tempFile = new File(m_szLocalfile + ".tmp");

							try {
								try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(tempFile), StandardCharsets.UTF_8);
									 BufferedWriter bw = new BufferedWriter(osw)) {
									// Counts are in chars, not bytes, and only drive the
									// percentage.
									int dataSize = plainTextToSave.length();
									int writtenChars = 0;

									// Example: 25,000 chars are written at i = 0, 10,000 and
									// 20,000.
									for (int i = 0; i < dataSize; i += CHUNK_SIZE) {
										// 루프 중간에 취소 여부 체크
										if (mIsCancel) {
											throw new InterruptedException("Save Cancelled");
										}

										int end = Math.min(i + CHUNK_SIZE, dataSize);
										bw.write(plainTextToSave.substring(i, end));

										writtenChars += (end - i);
										float progress = (float) writtenChars / dataSize * 100;

	                                    progressDialog.setProgress((int) progress);
										Thread.yield();
									}

									bw.flush();
								}
							} catch (Exception e) {
								// 쓰기 실패 또는 취소 시 tmp파일 삭제
								if (tempFile.exists()) tempFile.delete();
								// The temp file is deleted and the error rethrown, so a failed or
								// cancelled write leaves the original file untouched.
								throw e;
							}

							// A cancel that arrives after the loop has finished is caught here,
							// before the original is touched.
							if (!mIsCancel) {
								// The original is deleted first and the temp file is then renamed
								// onto its path; either failure throws an IOException carrying a
								// localized message, which the error handler shows.
								if (file.exists() && !file.delete()) {
									throw new IOException(getString(R.string.str_editor_err_cannot_delete));
								}
								if (!tempFile.renameTo(file)) {
									throw new IOException(getString(R.string.str_editor_err_cannot_rename));
								}
							} else {
								// 저장 중 취소된 경우 tmp파일 삭제
								if (tempFile.exists()) tempFile.delete();
								throw new InterruptedException("Save Cancelled");
							}
						})
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(
								() -> { // Success
									// The encoding button shows UTF-8 after saving, because
									// m_szEncoding was set to it before the write.
									if (progressDialog.isShowing()) progressDialog.dismiss();
									Utils.ShowSnackbar(getString(R.string.str_btn_editor_save_ok), 0);

									// UI Update
									Button encButton = findViewById(R.id.button_editor_file_enc);
									if (encButton != null) encButton.setText(m_szEncoding);

									if (exitafter) {
										finish();
									}
								},
								// onError: 에러 발생 (IOException 등)
								(error) -> {
									if (progressDialog.isShowing()) progressDialog.dismiss();
									if (!(error instanceof InterruptedException)) {
										Utils.ShowSnackbar(getString(R.string.str_editor_err_save_failed) + error.getMessage(), 0);
									} else {
										Utils.ShowSnackbar(getString(R.string.str_editor_msg_save_cancelled), 0);
									}
									// After a failure or a cancel the activity stays open, so the
									// unsaved edits are not lost.
								}
						)
		);
    }
	
	private void confirmExit() 
	{
		// The dialog cannot be dismissed by tapping outside it; the user must pick save and exit,
		// exit without saving, or cancel.
		AlertDialog dialog = new MaterialAlertDialogBuilder(MyEditorActivity.this)
				.setTitle(R.string.str_editor_exit_confirm_title)
				.setMessage(R.string.str_editor_exit_confirm_message)
				.setPositiveButton(R.string.str_btn_save_and_exit,(setdialog, which) -> WriteTextFile(true))
				.setNegativeButton(R.string.str_btn_exit_without_saving, (setdialog, which) -> finish())
				.setNeutralButton(R.string.str_btn_editor_cancel, (setdialog, which) -> {})
				.setCancelable(false)
				.create();
		dialog.show();
		// The button is fetched only after show(), since the dialog creates its buttons when it is
		// first shown.
		Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		negativeButton.setTextColor(Color.parseColor("#D32F2F"));
	}

	/**
	 * Replaces the current selection with text, or inserts it at the caret when nothing is
	 * selected. min and max cover selections made backwards, whose start lies after their end; in
	 * view mode nothing happens.
	 */
	private void insertText(String text) 
	{
		if ( !m_isNoteMode ) 
			return;
			
		if ( mMyEditorText != null )
		{
			Editable editable = mMyEditorText.getText();
			if ( editable != null)
			{
				int start = mMyEditorText.getSelectionStart();
				int end = mMyEditorText.getSelectionEnd();
				editable.replace(Math.min(start, end), Math.max(start, end), text);
				mMyEditorText.requestFocus();
			}
		}
	}
	
	@Override
	public void onButtonAccessoryViewClicked(String itemid) 
	{
		// The accessory item's id string is itself the text inserted.
		insertText(itemid);
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) 
	{
		super.onConfigurationChanged(config);

		// screen rotating event process here make sensitive to landscape mode
		TextView tv = findViewById(R.id.tv_file_title);
		if ( tv != null )
		{
			// The file title is hidden in portrait and shown in any other orientation.
			if ( config.orientation == Configuration.ORIENTATION_PORTRAIT ) 
			{
				tv.setVisibility(View.GONE);
			}
			else 
			{
				tv.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Feeds the file to the detector in 4,096-byte blocks until it reports done or the file ends.
	 * Falls back to UTF-8 when no charset is detected or an IOException occurs.
	 */
	private String getDetectedEncoding(File file) 
	{
		String encoding = null;
        try (InputStream fis = new FileInputStream(file);
			 BufferedInputStream bis = new BufferedInputStream(fis)) 
		{
			UniversalDetector detector = new UniversalDetector(null);
			byte[] buf = new byte[4096];
			int nread;
			while ((nread = bis.read(buf)) > 0 && !detector.isDone()) {
				detector.handleData(buf, 0, nread);
			}
			detector.dataEnd();
			encoding = detector.getDetectedCharset();
			detector.reset();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return encoding != null ? encoding : "UTF-8";
	}

	public String getFileExtension() 
	{
		if (TextUtils.isEmpty(m_szLocalfile))
			return "";

		// Returns the extension in lower case, or "" when no local path is set.
		String fileExtension = Utils.getFileExtension(m_szLocalfile);
		return fileExtension.toLowerCase();
	}

    @Override
    public void rxHandleMessage(Message msg) {
		// nop.
    }
}
