/*
 * Hosts the on-screen controller as a layer over the app: one button layer and two joystick views,
 * all sized to this view. When the view gets a usable size, the layout is restored from a JSON
 * file kept separately for portrait and landscape, or else a default layout is built, and saveData
 * writes the current geometry back to the same file. Touches go either to play handling or, while
 * the edit type is above zero, to move/resize, delete or toggle editing. Dialogs confirm deletes,
 * set toggle mode and pick new buttons from a palette; insertButton places the chosen button at
 * the centre.
 */
package kr.co.tordevex.myps2.controlsmy;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import kr.co.tordevex.myps2.AppApplication;
import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.controlsmy.control.ControlPalette;
import kr.co.tordevex.myps2.controlsmy.control.ControlViewAdapter;
import kr.co.tordevex.myps2.utilsmy.Utils;

/**
 * The three children are created once in myInit and never replaced. Every method reads
 * mWidth/mHeight and m_edit_type as shared state, so set the size and edit type before relying on
 * layout or touch behaviour.
 */
public class UserControls extends RelativeLayout {
  private UserJoystick m_joystick_L;
  private UserJoystick m_joystick_R;
  private UserButtons m_userButtons;
  /**
   * Only stored and returned here; touch routing looks at m_edit_type alone, so this flag changes
   * nothing in this class.
   */
  private boolean m_is_edit_mode;
  /**
   * Touch mode: 0 is play, 1 moves, 2 moves and resizes (scale detectors active), 3 deletes, 4
   * sets toggle. Any value above 4 makes every touch do nothing, because no case matches and the
   * release branch only runs for 0.
   */
  private int m_edit_type;
  /**
   * Layout size in pixels. It is passed to every child before positioning, checked against the
   * 100-pixel threshold by loadData and saveData, and written to the file as swidth/sheight.
   */
  private int mWidth;
  private int mHeight;

  /**
   * Each of the three constructors runs myInit, so the children exist whichever way the view is
   * inflated or created.
   */
  public UserControls(@NonNull Context context) {
    super(context);
    myInit();
  }

  public UserControls(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    myInit();
  }

  public UserControls(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    myInit();
  }

  /**
   * The size starts at 1 rather than 0, so the zero check in setPosition does not block. saveData
   * waits for the real size, which arrives through onSizeChanged.
   */
  private void myInit() {
    m_is_edit_mode = false;
    m_edit_type = 0;
    mWidth = mHeight = 1;
    m_userButtons = new UserButtons(getContext());
    m_joystick_L = new UserJoystick(getContext());
    m_joystick_R = new UserJoystick(getContext());

    m_joystick_L.ButtonDefine(110, 111, 112, 113);
    m_joystick_R.ButtonDefine(120, 121, 122, 123);

    // Views added later are drawn above earlier ones, so both joysticks draw over the button
    // layer.
    addView(m_userButtons);
    addView(m_joystick_L);
    addView(m_joystick_R);
  }

  /**
   * Called from onSizeChanged. It stores the size, then runs setPosition(false), which tries the
   * saved file first and builds defaults only if loading fails.
   */
  public void setViewSize(int w, int h) {
    mWidth = w;
    mHeight = h;
    setPosition(false);
  }

  public boolean isEditMode() {
    return m_is_edit_mode;
  }

  public void setEditMode(boolean edit) { m_is_edit_mode = edit; }

  /**
   * Read on each touch event, so a change applies from the next event. An edit gesture already
   * begun with onEditDown under type 1 or 2 gets no onEditUp if the type changes before release.
   */
  public void setEditType(int type) {
    m_edit_type = type;
  }

  public void setJoystickState_L(boolean left) {
    if (null != m_joystick_L) {
      m_joystick_L.setJoystickState(left);
    }
  }

  public void setJoystickState_R(boolean left) {
    if (null != m_joystick_R) {
      m_joystick_R.setJoystickState(left);
    }
  }

  public void setJoybuttonState(boolean left) {
    if (null != m_userButtons) {
      m_userButtons.setJoybuttonState(left);
    }
  }

  /**
   * Returns true only when the file for the current orientation exists and is not empty, holds a
   * saved size above 100 in both dimensions, and load_define accepts the button list. Joystick
   * geometry is restored only in that case. Any exception is swallowed and the value reached so
   * far is returned, so a missing or corrupt file simply makes setPosition fall back to defaults.
   */
  public boolean loadData() {
    boolean nRet = false;
    byte[] data = null;

    try {
      // Files sit in the Documents folder under the app's external files directory. The folder is
      // created here if missing so the later save has somewhere to write; the result of mkdirs is
      // not checked.
      String directory = String.format("%s/%s", getContext().getExternalFilesDir(null), Environment.DIRECTORY_DOCUMENTS);
      File fDirectory = new File(directory);
      if (!fDirectory.exists()) {
        fDirectory.mkdirs();
      }

      // Portrait and landscape keep separate files, so editing in one orientation leaves the other
      // orientation's layout untouched.
      boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
      File f = new File(String.format("%s/%s", directory, isPortrait ? "ps2_user_control_portrait.dat" : "ps2_user_control.dat"));
      // A missing file reports length 0, so it skips straight to returning false. The length is
      // cast to int to size the read buffer.
      int kb_size = (int) f.length();
      if (kb_size > 0) {
        data = new byte[kb_size];

        try (FileInputStream fin = new FileInputStream(f)) {
          fin.read(data);
        } catch (IOException e) {
          e.printStackTrace();
        }

        // Decoded with the platform default charset, the same one saveData uses through
        // getBytes(), so the two stay symmetric.
        String json = new String(data);
        if (!TextUtils.isEmpty(json)) {
          // Only fields marked with @Expose are read, matching the filter used when writing.
          UserSaveData saved_data = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, new TypeToken<UserSaveData>() {}.getType());

          int nWidth = saved_data.swidth;
          int nHeight = saved_data.sheight;
          // Same 100-pixel threshold as saveData, so a file written by saveData passes this check.
          // The saved size is only checked, not used for scaling: positions are restored as
          // absolute pixels even if the current size differs.
          if (nWidth > 100 && nHeight > 100) {
            if (null != m_userButtons) {
              // The button layer gets the current size before load_define rebuilds the buttons
              // from the saved list.
              m_userButtons.setViewSize(mWidth, mHeight);

              nRet = m_userButtons.load_define(saved_data.list_data);

              if (nRet) {
                if (null != m_joystick_L) {
                  m_joystick_L.setViewSize(mWidth, mHeight);

                  // Scale, size, hit rectangle and centre are copied straight into the joystick's
                  // fields, bypassing setRect, so the stored values are used exactly as saved.
                  m_joystick_L.m_scale_factor = saved_data.joyl_scale_factor;

                  m_joystick_L.m_width = saved_data.joyl_width;
                  m_joystick_L.m_height = saved_data.joyl_height;

                  m_joystick_L.m_rects.set(saved_data.joyl_left, saved_data.joyl_top, saved_data.joyl_right, saved_data.joyl_bottom);
                  m_joystick_L.mCenterX = saved_data.joyl_center_x;
                  m_joystick_L.mCenterY = saved_data.joyl_center_y;
                  // A stored radius of exactly 1.0f is replaced by getBackRadius(mWidth), computed
                  // from the current width; any other stored value is used unchanged. The move
                  // radius below follows the same rule.
                  if (saved_data.joyl_back_radius == 1.0f) {
                    m_joystick_L.mBackRadius = m_joystick_L.getBackRadius(mWidth);
                  } else {
                    m_joystick_L.mBackRadius = saved_data.joyl_back_radius;
                  }
                  if (saved_data.joyl_move_radius == 1.0f) {
                    m_joystick_L.mMoveRadius = m_joystick_L.getMoveRadius(mWidth);
                  } else {
                    m_joystick_L.mMoveRadius = saved_data.joyl_move_radius;
                  }
                  // Fields were set directly, so the view must be asked to redraw.
                  m_joystick_L.invalidate();
                }
                if (null != m_joystick_R) {
                  m_joystick_R.setViewSize(mWidth, mHeight);

                  m_joystick_R.m_scale_factor = saved_data.joyr_scale_factor;

                  m_joystick_R.m_width = saved_data.joyr_width;
                  m_joystick_R.m_height = saved_data.joyr_height;

                  m_joystick_R.m_rects.set(saved_data.joyr_left, saved_data.joyr_top, saved_data.joyr_right, saved_data.joyr_bottom);
                  m_joystick_R.mCenterX = saved_data.joyr_center_x;
                  m_joystick_R.mCenterY = saved_data.joyr_center_y;
                  if (saved_data.joyr_back_radius == 1.0f) {
                    m_joystick_R.mBackRadius = m_joystick_R.getBackRadius(mWidth);
                  } else {
                    m_joystick_R.mBackRadius = saved_data.joyr_back_radius;
                  }
                  if (saved_data.joyr_move_radius == 1.0f) {
                    m_joystick_R.mMoveRadius = m_joystick_R.getMoveRadius(mWidth);
                  } else {
                    m_joystick_R.mMoveRadius = saved_data.joyr_move_radius;
                  }
                  m_joystick_R.invalidate();
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      /* pass */
    }
    return nRet;
  }

  /**
   * Writes only when both dimensions exceed 100, so the 1×1 placeholder from myInit never produces
   * a file. It snapshots the button definitions, both joysticks' geometry and the current size,
   * then writes the JSON to the current orientation's file. Exceptions are swallowed, so a failed
   * write leaves the old file, or a partly written one, with no signal to the caller.
   */
  public void saveData() {
    if (mWidth > 100 && mHeight > 100) {
      try {
        if (null != m_userButtons) {
          UserSaveData saved_data = new UserSaveData();

          // save_define fills saved_data.list_data in place; that list is what loadData later
          // hands to load_define.
          m_userButtons.save_define(saved_data.list_data);
          saved_data.swidth = mWidth;
          saved_data.sheight = mHeight;
          if (null != m_joystick_L) {
            saved_data.joyl_scale_factor = m_joystick_L.m_scale_factor;
            saved_data.joyl_width = m_joystick_L.m_width;
            saved_data.joyl_height = m_joystick_L.m_height;
            saved_data.joyl_left = m_joystick_L.m_rects.left;
            saved_data.joyl_top = m_joystick_L.m_rects.top;
            saved_data.joyl_right = m_joystick_L.m_rects.right;
            saved_data.joyl_bottom = m_joystick_L.m_rects.bottom;
            saved_data.joyl_center_x = m_joystick_L.mCenterX;
            saved_data.joyl_center_y = m_joystick_L.mCenterY;
            saved_data.joyl_back_radius = m_joystick_L.mBackRadius;
            saved_data.joyl_move_radius = m_joystick_L.mMoveRadius;
          }
          if (null != m_joystick_R) {
            saved_data.joyr_scale_factor = m_joystick_R.m_scale_factor;
            saved_data.joyr_width = m_joystick_R.m_width;
            saved_data.joyr_height = m_joystick_R.m_height;
            saved_data.joyr_left = m_joystick_R.m_rects.left;
            saved_data.joyr_top = m_joystick_R.m_rects.top;
            saved_data.joyr_right = m_joystick_R.m_rects.right;
            saved_data.joyr_bottom = m_joystick_R.m_rects.bottom;
            saved_data.joyr_center_x = m_joystick_R.mCenterX;
            saved_data.joyr_center_y = m_joystick_R.mCenterY;
            saved_data.joyr_back_radius = m_joystick_R.mBackRadius;
            saved_data.joyr_move_radius = m_joystick_R.mMoveRadius;
          }
          // Same @Expose-only filter as loadData, so only annotated fields of UserSaveData reach
          // the file.
          String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(saved_data);

          String directory = String.format("%s/%s", getContext().getExternalFilesDir(null), Environment.DIRECTORY_DOCUMENTS);
          File fDirectory = new File(directory);
          if (!fDirectory.exists()) {
            fDirectory.mkdirs();
          }

          // The file is chosen by the orientation at save time, so it must match the orientation
          // the current layout was built for.
          boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
          File f = new File(String.format("%s/%s", directory, isPortrait ? "ps2_user_control_portrait.dat" : "ps2_user_control.dat"));

          // FileOutputStream replaces the existing file's contents, and try-with-resources closes
          // the stream even if the write throws.
          try (FileOutputStream stream = new FileOutputStream(f)) {
            stream.write(json.getBytes());
            stream.flush();
          }
        }
      } catch (Exception e) {
        /* pass */
      }
    }
  }

  /**
   * With force false, a successful loadData ends the call. With force true, or when loading fails,
   * every button is removed and the default layout is rebuilt. The default layout is a grid of
   * 60dp cells anchored at the bottom-right corner, plus a D-pad and two joysticks along the
   * bottom edge. Exceptions are swallowed, which can leave the layout partly built.
   */
  public void setPosition(boolean force) {
    if (0 == mWidth || 0 == mHeight) {
      return;
    }

    if (!force) {
      // Loading fails for a missing or empty file, a saved size of 100 or less, a parse error, or
      // load_define returning false; in all these cases the defaults below are used.
      if (loadData()) {
        return;
      }
    }

    try {
      if (null != m_userButtons) {
        // Clearing first keeps a rebuild, for example after another size change, from duplicating
        // buttons.
        m_userButtons.removeAllButtons();
        m_userButtons.setViewSize(mWidth, mHeight);
        int nSideSize60 = Utils.getDpToPixel(60);
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait) {
          // Offsets are whole multiples of the 60dp side from the right and bottom edges. Example:
          // if getDpToPixel(60) returns 180 on a 1920×1080 view, circle gets (1740, 900), cross
          // (1560, 900), triangle (1740, 720) and square (1560, 720).
          m_userButtons.addButton(mWidth - nSideSize60, mHeight - nSideSize60, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_B, R.drawable.vector_ps_circle);
          m_userButtons.addButton(mWidth - nSideSize60 * 2, mHeight - nSideSize60, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_A, R.drawable.vector_ps_cross);
          m_userButtons.addButton(mWidth - nSideSize60, mHeight - nSideSize60 * 2, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_Y, R.drawable.vector_ps_triangle);
          m_userButtons.addButton(mWidth - nSideSize60 * 2, mHeight - nSideSize60 * 2, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_X, R.drawable.vector_ps_square);

          m_userButtons.addButton(mWidth - nSideSize60, mHeight - nSideSize60 * 3, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_R1, R.drawable.vector_ps_alphabet_r1);
          m_userButtons.addButton(mWidth - nSideSize60 * 2, mHeight - nSideSize60 * 3, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_L1, R.drawable.vector_ps_alphabet_l1);
          m_userButtons.addButton(mWidth - nSideSize60, mHeight - nSideSize60 * 4, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_R2, R.drawable.vector_ps_alphabet_r2);
          m_userButtons.addButton(mWidth - nSideSize60 * 2, mHeight - nSideSize60 * 4, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_L2, R.drawable.vector_ps_alphabet_l2);

          m_userButtons.addButton(mWidth - nSideSize60 * 3, mHeight - nSideSize60, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_THUMBL, R.drawable.vector_ps_alphabet_l3);
          m_userButtons.addButton(mWidth - nSideSize60 * 3, mHeight - nSideSize60 * 2, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_THUMBR, R.drawable.vector_ps_alphabet_r3);

          // The raw codes 8 and 9 are passed unchanged, the same values the add palette offers for
          // these two drawables.
          m_userButtons.addButton(mWidth - nSideSize60 * 3, mHeight - nSideSize60 * 3, nSideSize60, nSideSize60, 8, R.drawable.vector_ps_alphabet_lr1);
          m_userButtons.addButton(mWidth - nSideSize60 * 3, mHeight - nSideSize60 * 4, nSideSize60, nSideSize60, 9, R.drawable.vector_ps_alphabet_lr2);

          int nRectHeight = Utils.getDpToPixel(42);
          // START and SELECT use a 42dp-high rectangle in the fifth row from the bottom, above the
          // four rows of square buttons.
          m_userButtons.addButton(mWidth - (int) (nSideSize60 * 2.5f), mHeight - nSideSize60 * 5, nSideSize60, nRectHeight, KeyEvent.KEYCODE_BUTTON_SELECT, R.drawable.vector_ps_select);
          m_userButtons.addButton(mWidth - nSideSize60, mHeight - nSideSize60 * 5, nSideSize60, nRectHeight, KeyEvent.KEYCODE_BUTTON_START, R.drawable.vector_ps_start);

          int nButtonMargin = Utils.getDpToPixel(140);
          // The portrait D-pad starts 340dp above the bottom. With up at that top, down 75dp lower
          // and about 63dp tall (140dp / 2.2), the pad ends about 202dp above the bottom, clear of
          // the left joystick's 150dp box.
          int nTopPosition = mHeight - Utils.getDpToPixel(340);

          int nPadSize = (int) (nButtonMargin / 2.2f);
          int nPadButtonSize = Utils.getDpToPixel(45);
          int nPadOffset = Utils.getDpToPixel(75);
          // The D-pad pieces form a cross: left at x 0 and right at the pad offset share the
          // middle row, while up and down share the column at nPadButtonSize.
          m_userButtons.addButton(0, nTopPosition + nPadButtonSize, nPadSize, nPadButtonSize, KeyEvent.KEYCODE_DPAD_LEFT, R.drawable.vector_ps_pad_left);
          m_userButtons.addButton(nPadOffset, nTopPosition + nPadButtonSize, nPadSize, nPadButtonSize, KeyEvent.KEYCODE_DPAD_RIGHT, R.drawable.vector_ps_pad_right);
          m_userButtons.addButton(nPadButtonSize, nTopPosition, nPadButtonSize, nPadSize, KeyEvent.KEYCODE_DPAD_UP, R.drawable.vector_ps_pad_top);
          m_userButtons.addButton(nPadButtonSize, nTopPosition + nPadOffset, nPadButtonSize, nPadSize, KeyEvent.KEYCODE_DPAD_DOWN, R.drawable.vector_ps_pad_bottom);
        } else {
          m_userButtons.addButton(mWidth - nSideSize60, mHeight - nSideSize60, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_B, R.drawable.vector_ps_circle);
          m_userButtons.addButton(mWidth - nSideSize60 * 2, mHeight - nSideSize60, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_A, R.drawable.vector_ps_cross);
          m_userButtons.addButton(mWidth - nSideSize60, mHeight - nSideSize60 * 2, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_Y, R.drawable.vector_ps_triangle);
          m_userButtons.addButton(mWidth - nSideSize60 * 2, mHeight - nSideSize60 * 2, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_X, R.drawable.vector_ps_square);

          m_userButtons.addButton(mWidth - nSideSize60, mHeight - nSideSize60 * 3, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_R1, R.drawable.vector_ps_alphabet_r1);
          m_userButtons.addButton(mWidth - nSideSize60 * 2, mHeight - nSideSize60 * 3, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_L1, R.drawable.vector_ps_alphabet_l1);
          m_userButtons.addButton(mWidth - nSideSize60, mHeight - nSideSize60 * 4, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_R2, R.drawable.vector_ps_alphabet_r2);
          m_userButtons.addButton(mWidth - nSideSize60 * 2, mHeight - nSideSize60 * 4, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_L2, R.drawable.vector_ps_alphabet_l2);

          m_userButtons.addButton(mWidth - nSideSize60 * 3, mHeight - nSideSize60, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_THUMBL, R.drawable.vector_ps_alphabet_l3);
          m_userButtons.addButton(mWidth - nSideSize60 * 3, mHeight - nSideSize60 * 2, nSideSize60, nSideSize60, KeyEvent.KEYCODE_BUTTON_THUMBR, R.drawable.vector_ps_alphabet_r3);

          m_userButtons.addButton(mWidth - nSideSize60 * 3, mHeight - nSideSize60 * 3, nSideSize60, nSideSize60, 8, R.drawable.vector_ps_alphabet_lr1);
          m_userButtons.addButton(mWidth - nSideSize60 * 3, mHeight - nSideSize60 * 4, nSideSize60, nSideSize60, 9, R.drawable.vector_ps_alphabet_lr2);

          int nJoySize = Utils.getDpToPixel(200);
          int nButtonMargin = Utils.getDpToPixel(150);
          // min(200dp, 150dp) is 150dp, so the pad top is 300dp above the bottom. Down sits 80dp
          // lower and is about 68dp tall (150dp / 2.2), ending about 152dp above the bottom, just
          // above the 150dp joystick box.
          int nTopPosition = mHeight - nButtonMargin - Math.min(nJoySize, nButtonMargin);

          int nPadSize = (int) (Utils.getDpToPixel(150) / 2.2f);
          int nPadButtonSize = Utils.getDpToPixel(50);
          int nPadOffset = Utils.getDpToPixel(80);
          m_userButtons.addButton(0, nTopPosition + nPadButtonSize, nPadSize, nPadButtonSize, KeyEvent.KEYCODE_DPAD_LEFT, R.drawable.vector_ps_pad_left);
          m_userButtons.addButton(nPadOffset, nTopPosition + nPadButtonSize, nPadSize, nPadButtonSize, KeyEvent.KEYCODE_DPAD_RIGHT, R.drawable.vector_ps_pad_right);
          m_userButtons.addButton(nPadButtonSize, nTopPosition, nPadButtonSize, nPadSize, KeyEvent.KEYCODE_DPAD_UP, R.drawable.vector_ps_pad_top);
          m_userButtons.addButton(nPadButtonSize, nTopPosition + nPadOffset, nPadButtonSize, nPadSize, KeyEvent.KEYCODE_DPAD_DOWN, R.drawable.vector_ps_pad_bottom);

          int nRectHeight = Utils.getDpToPixel(42);
          // The 4.85 factor puts START and SELECT slightly below the fifth row used in portrait.
          m_userButtons.addButton(mWidth - nSideSize60, (int) (mHeight - nSideSize60 * 4.85f), nSideSize60, nRectHeight, KeyEvent.KEYCODE_BUTTON_START, R.drawable.vector_ps_start);
          m_userButtons.addButton((int) (mWidth - nSideSize60 * 2.5f), (int) (mHeight - nSideSize60 * 4.85f), nSideSize60, nRectHeight, KeyEvent.KEYCODE_BUTTON_SELECT, R.drawable.vector_ps_select);
        }
        m_userButtons.invalidate();

        int nJoySize = Utils.getDpToPixel(200);
        int nButtonMargin = Utils.getDpToPixel(150);
        // The joystick box is min(200dp, 150dp) = 150dp square, and its top is 150dp above the
        // bottom, so the box rests on the bottom edge.
        int nTopPosition = mHeight - nButtonMargin;
        int nSideSize = Math.min(nJoySize, nButtonMargin);

        if (null != m_joystick_L) {
          m_joystick_L.setViewSize(mWidth, mHeight);
          m_joystick_L.setRect(0, nTopPosition, nSideSize, nSideSize);
          m_joystick_L.invalidate();
        }
        if (null != m_joystick_R) {
          m_joystick_R.setViewSize(mWidth, mHeight);

          int nRightPosition;
          if (isPortrait) {
            nRightPosition = mWidth - nSideSize;
          } else {
            // In landscape the right stick spans from 360dp to 210dp left of the right edge,
            // leaving about 30dp before the three 60dp button columns that begin 180dp from the
            // edge.
            nRightPosition = mWidth - Utils.getDpToPixel(360);
          }

          m_joystick_R.setRect(nRightPosition, nTopPosition, nSideSize, nSideSize);
          m_joystick_R.invalidate();
        }
      }
    } catch (Exception e) {
      /* pass */
    }
  }

  /**
   * Adds one button centred in the view and sized by its drawable: horizontal pad pieces are wide,
   * vertical pad pieces are tall, START/SELECT are 60×42dp, and everything else is a 60dp square.
   * Only these exact drawable ids are matched, so the pad_start, pad_select and arrow drawables
   * get the square size. The button lives only in the button layer until saveData runs.
   */
  private void insertButton(int key, int id) {
    try {
      if (null != m_userButtons) {
        int nSideSize = Utils.getDpToPixel(60);
        // Half the side, used to centre the square. Example: a 1920-pixel width and a 180-pixel
        // side give x = 960 − 90 = 870.
        int nSideSizeHalf = nSideSize >> 1;

        if (id == R.drawable.vector_ps_pad_left || id == R.drawable.vector_ps_pad_right) {
          int nPadSize = (int) (Utils.getDpToPixel(150) / 2.2f);
          int nPadButtonSize = Utils.getDpToPixel(50);
          m_userButtons.addButton((mWidth >> 1) - (nPadSize >> 1), (mHeight >> 1) - (nPadButtonSize >> 1), nPadSize, nPadButtonSize, key, id);
        } else if (id == R.drawable.vector_ps_pad_top || id == R.drawable.vector_ps_pad_bottom) {
          int nPadSize = (int) (Utils.getDpToPixel(150) / 2.2f);
          int nPadButtonSize = Utils.getDpToPixel(50);
          m_userButtons.addButton((mWidth >> 1) - (nPadButtonSize >> 1), (mHeight >> 1) - (nPadSize >> 1), nPadButtonSize, nPadSize, key, id);
        } else if (id == R.drawable.vector_ps_start || id == R.drawable.vector_ps_select) {
          int nRectWidth = Utils.getDpToPixel(60);
          int nRectHeight = Utils.getDpToPixel(42);
          m_userButtons.addButton((mWidth >> 1) - (nRectWidth >> 1), (mHeight >> 1) - (nRectHeight >> 1), nRectWidth, nRectHeight, key, id);
        } else {
          m_userButtons.addButton((mWidth >> 1) - nSideSizeHalf, (mHeight >> 1) - nSideSizeHalf, nSideSize, nSideSize, key, id);
        }
        m_userButtons.invalidate();
      }
    } catch (Exception e) {
      /* pass */
    }
  }

  public void resetToggleButton() {
    if (null != m_userButtons) {
      m_userButtons.resetToggleButton();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    if (w > 100 && h > 100) {
      setViewSize(w, h);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int x = (int) event.getX();
    int y = (int) event.getY();

    // Under type 2 all three scale detectors see every event, before the action switch, so pinch
    // gestures reach them whichever action this is.
    if (m_edit_type == 2) {
      m_joystick_L.mScaleDetector.onTouchEvent(event);
      m_joystick_R.mScaleDetector.onTouchEvent(event);
      m_userButtons.mScaleDetector.onTouchEvent(event);
    }

    try {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          if (m_edit_type > 0) {
            switch (m_edit_type) {
              case 1: // change position
              case 2: { // change position & size
                m_joystick_L.onEditDown(m_edit_type, x, y);
                m_joystick_R.onEditDown(m_edit_type, x, y);
                m_userButtons.onEditDown(m_edit_type, x, y);
              } break;
              case 3: { // delete
                // Types 3 and 4 both use onEditDel only to find the button under the touch. No
                // button found means a null result, and the dialog methods then return without
                // showing anything.
                UserButtonDefine def = m_userButtons.onEditDel(x, y);
                showUserDel(def);
              } break;
              case 4: { // set toggle
                UserButtonDefine def = m_userButtons.onEditDel(x, y);
                showUserToggle(def);
              } break;
              default: break;
            }
          }
          // fall through: the first touch is also handled as a move
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_MOVE: {
          if (m_edit_type > 0) {
            switch (m_edit_type) {
              case 1: // change position
              case 2: { // change position & size
                m_joystick_L.onEditMove(m_edit_type, x, y);
                m_joystick_R.onEditMove(m_edit_type, x, y);
                m_userButtons.onEditMove(m_edit_type, x, y);
              } break;
              case 0:
              default:break;
            }
          } else {
            // Each pointer is reported to both joysticks on every event, as a down when inside
            // that stick's rectangle and as a move otherwise, tagged with its pointer id. The
            // button layer receives every pointer as a down.
            for (int i = 0, j = event.getPointerCount(); i < j; i++) {
              int nId = event.getPointerId(i);
              int tx = (int) event.getX(i);
              int ty = (int) event.getY(i);

              if (m_joystick_L.m_rects.contains(tx, ty)) {
                m_joystick_L.onTouchEventDown(tx, ty, nId);
              } else {
                m_joystick_L.onTouchEventMove(tx, ty, nId);
              }
              if (m_joystick_R.m_rects.contains(tx, ty)) {
                m_joystick_R.onTouchEventDown(tx, ty, nId);
              } else {
                m_joystick_R.onTouchEventMove(tx, ty, nId);
              }
              m_userButtons.onTouchEventDown(tx, ty, nId);
            }
            m_joystick_L.invalidate();
            m_joystick_R.invalidate();
          }
        } break;
        case MotionEvent.ACTION_UP:
          // Ends the move/resize gesture on all three children. The fall-through does nothing more
          // in edit modes because that branch runs only for type 0.
          if (m_edit_type > 0) {
            switch (m_edit_type) {
              case 1: // change position
              case 2: { // change position & size
                m_joystick_L.onEditUp();
                m_joystick_R.onEditUp();
                m_userButtons.onEditUp();
              } break;
              case 0:
              default:break;
            }
          }
          // fall through
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL: {
          // Default mode...
          if (m_edit_type == 0) {
            // The pointer index bits select the finger that changed. For ACTION_UP and
            // ACTION_CANCEL they are 0, giving the first pointer; for ACTION_POINTER_UP they give
            // the finger being lifted.
            int nId = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);

            m_joystick_L.onTouchEventUp(nId);
            m_joystick_R.onTouchEventUp(nId);
            // Every remaining pointer's position is passed to the button layer with that single
            // released id.
            for (int i = 0, j = event.getPointerCount(); i < j; i++) {
              m_userButtons.onTouchEventUp((int)event.getX(i), (int)event.getY(i), nId);
            }
          }
        } break;
        default: break;
      }
    } catch (Exception e) {
      /* pass */
    }
    return true;
  }

  /**
   * The dialog is shown first, then its window is made 75% opaque with dimming removed, so the
   * control layout stays visible behind it.
   */
  private void showAlertAlpha(AlertDialog alert) {
    if (null != alert) {
      alert.show();
      Window w = alert.getWindow();
      if (null != w) {
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.getDecorView().setAlpha(0.75f);
      }
    }
  }

  /**
   * Not cancelable, so back and outside taps do not close it. Confirming removes the definition
   * returned by onEditDel; the neutral button only restores the button tints.
   */
  private void showUserDel(final UserButtonDefine def) {
    if (null == def) {
      return;
    }

    AlertDialog alert = new MaterialAlertDialogBuilder(getContext())
      .setCancelable(false)
      .setTitle(R.string.str_game_button_del_title)
      .setMessage(R.string.str_game_button_del_text)
      .setPositiveButton(R.string.str_game_button_del_ok, (dialog, which) -> {
        if (null != m_userButtons) {
          m_userButtons.removeButton(def);
        }
      })
      .setNeutralButton(R.string.str_popup_cancel2, (dialog, which) -> {
        if (null != m_userButtons) {
          m_userButtons.resetAllButtonTint();
        }
      })
      .setOnCancelListener(dialog -> {
        if (null != m_userButtons) {
          m_userButtons.resetAllButtonTint();
        }
      }).create();
    showAlertAlpha(alert);
  }

  /**
   * Enable and disable write m_toggle directly on the definition found under the touch, so the
   * change applies to that button in place. All three choices restore the tints.
   */
  private void showUserToggle(final UserButtonDefine def) {
    if (null == def) {
      return;
    }

    AlertDialog alert = new MaterialAlertDialogBuilder(getContext())
      .setCancelable(false)
      .setTitle(R.string.str_game_button_toggle_title)
      .setMessage(R.string.str_game_button_toggle_text)
      .setPositiveButton(R.string.str_game_button_toggle_enable, (dialog, which) -> {
        def.m_toggle = true;
        if (null != m_userButtons) {
          m_userButtons.resetAllButtonTint();
        }
      })
      .setNegativeButton(R.string.str_game_button_toggle_disable, (dialog, which) -> {
        def.m_toggle = false;
        if (null != m_userButtons) {
          m_userButtons.resetAllButtonTint();
        }
      })
      .setNeutralButton(R.string.str_game_button_toggle_cancel, (dialog, which) -> {
        if (null != m_userButtons) {
          m_userButtons.resetAllButtonTint();
        }
      })
      .setOnCancelListener(dialog -> {
        if (null != m_userButtons) {
          m_userButtons.resetAllButtonTint();
        }
      }).create();
    showAlertAlpha(alert);
  }

  /**
   * Needs the current activity from AppApplication and returns silently without one. It fills a
   * five-column palette of (key, drawable) entries. On confirm, insertButton receives the selected
   * key and drawable, so size and placement follow the drawable chosen.
   */
  public void showUserAdd() {
    Activity activity = AppApplication.getCurrentActivity();
    if (null == activity) {
      return;
    }

    View view_layout = activity.getLayoutInflater().inflate(R.layout.color_palette_layout, null);
    if (null != view_layout) {
      final RecyclerView recyclerView = view_layout.findViewById(R.id.rv_color_palette);
      if (null != recyclerView) {
        recyclerView.setLayoutManager(new GridLayoutManager(activity.getApplicationContext(), 5));

        final ArrayList<ControlPalette> list = new ArrayList<>();
        list.add(new ControlPalette(KeyEvent.KEYCODE_BUTTON_X, R.drawable.vector_ps_square));
        list.add(new ControlPalette(KeyEvent.KEYCODE_BUTTON_Y, R.drawable.vector_ps_triangle));
        list.add(new ControlPalette(KeyEvent.KEYCODE_BUTTON_A, R.drawable.vector_ps_cross));
        list.add(new ControlPalette(KeyEvent.KEYCODE_BUTTON_B, R.drawable.vector_ps_circle));

        // Several entries share a key with different drawables, such as START and SELECT here and
        // the D-pad keys for pad and arrows. They send the same input but look and size differently.
        list.add(new ControlPalette(KeyEvent.KEYCODE_BUTTON_START, R.drawable.vector_ps_pad_start));
        list.add(new ControlPalette(KeyEvent.KEYCODE_BUTTON_SELECT, R.drawable.vector_ps_pad_select));
        list.add(new ControlPalette(KeyEvent.KEYCODE_BUTTON_START, R.drawable.vector_ps_start));
        list.add(new ControlPalette(KeyEvent.KEYCODE_BUTTON_SELECT, R.drawable.vector_ps_select));

        list.add(new ControlPalette(KeyEvent.KEYCODE_BUTTON_L1, R.drawable.vector_ps_alphabet_l1));
        list.add(new ControlPalette(KeyEvent.KEYCODE_BUTTON_R1, R.drawable.vector_ps_alphabet_r1));
        list.add(new ControlPalette(KeyEvent.KEYCODE_BUTTON_L2, R.drawable.vector_ps_alphabet_l2));
        list.add(new ControlPalette(KeyEvent.KEYCODE_BUTTON_R2, R.drawable.vector_ps_alphabet_r2));
        list.add(new ControlPalette(KeyEvent.KEYCODE_BUTTON_THUMBL, R.drawable.vector_ps_alphabet_l3));
        list.add(new ControlPalette(KeyEvent.KEYCODE_BUTTON_THUMBR, R.drawable.vector_ps_alphabet_r3));

        // The raw numeric codes here and below are passed unchanged through the adapter to
        // insertButton and addButton.
        list.add(new ControlPalette(8, R.drawable.vector_ps_alphabet_lr1));
        list.add(new ControlPalette(9, R.drawable.vector_ps_alphabet_lr2));
        list.add(new ControlPalette(10, R.drawable.vector_ps_alphabet_lr3));

        list.add(new ControlPalette(KeyEvent.KEYCODE_DPAD_LEFT, R.drawable.vector_ps_pad_left));
        list.add(new ControlPalette(KeyEvent.KEYCODE_DPAD_UP, R.drawable.vector_ps_pad_top));
        list.add(new ControlPalette(KeyEvent.KEYCODE_DPAD_RIGHT, R.drawable.vector_ps_pad_right));
        list.add(new ControlPalette(KeyEvent.KEYCODE_DPAD_DOWN, R.drawable.vector_ps_pad_bottom));

        list.add(new ControlPalette(KeyEvent.KEYCODE_DPAD_LEFT, R.drawable.vector_ps_arrow_left));
        list.add(new ControlPalette(KeyEvent.KEYCODE_DPAD_UP, R.drawable.vector_ps_arrow_up));
        list.add(new ControlPalette(KeyEvent.KEYCODE_DPAD_RIGHT, R.drawable.vector_ps_arrow_right));
        list.add(new ControlPalette(KeyEvent.KEYCODE_DPAD_DOWN, R.drawable.vector_ps_arrow_down));

        list.add(new ControlPalette(29, R.drawable.vector_ps_alphabet_ab));
        list.add(new ControlPalette(30, R.drawable.vector_ps_alphabet_ax));
        list.add(new ControlPalette(31, R.drawable.vector_ps_alphabet_ay));
        list.add(new ControlPalette(32, R.drawable.vector_ps_alphabet_bx));
        list.add(new ControlPalette(33, R.drawable.vector_ps_alphabet_by));
        list.add(new ControlPalette(34, R.drawable.vector_ps_alphabet_xy));
        list.add(new ControlPalette(35, R.drawable.vector_ps_alphabet_abx));
        list.add(new ControlPalette(36, R.drawable.vector_ps_alphabet_aby));
        list.add(new ControlPalette(37, R.drawable.vector_ps_alphabet_axy));
        list.add(new ControlPalette(38, R.drawable.vector_ps_alphabet_bxy));
        list.add(new ControlPalette(39, R.drawable.vector_ps_alphabet_abxy));
        list.add(new ControlPalette(40, R.drawable.vector_ps_alphabet_l1a));
        list.add(new ControlPalette(41, R.drawable.vector_ps_alphabet_l1b));
        list.add(new ControlPalette(42, R.drawable.vector_ps_alphabet_l1x));
        list.add(new ControlPalette(43, R.drawable.vector_ps_alphabet_l1y));
        list.add(new ControlPalette(44, R.drawable.vector_ps_alphabet_r1a));
        list.add(new ControlPalette(45, R.drawable.vector_ps_alphabet_r1b));
        list.add(new ControlPalette(46, R.drawable.vector_ps_alphabet_r1x));
        list.add(new ControlPalette(47, R.drawable.vector_ps_alphabet_r1y));
        list.add(new ControlPalette(48, R.drawable.vector_ps_alphabet_l1ab));
        list.add(new ControlPalette(49, R.drawable.vector_ps_alphabet_l1ax));
        list.add(new ControlPalette(50, R.drawable.vector_ps_alphabet_l1ay));
        list.add(new ControlPalette(51, R.drawable.vector_ps_alphabet_l1bx));
        list.add(new ControlPalette(52, R.drawable.vector_ps_alphabet_l1by));
        list.add(new ControlPalette(53, R.drawable.vector_ps_alphabet_l1xy));
        list.add(new ControlPalette(11, R.drawable.vector_ps_alphabet_r1ab));
        list.add(new ControlPalette(12, R.drawable.vector_ps_alphabet_r1ax));
        list.add(new ControlPalette(13, R.drawable.vector_ps_alphabet_r1ay));
        list.add(new ControlPalette(14, R.drawable.vector_ps_alphabet_r1bx));
        list.add(new ControlPalette(15, R.drawable.vector_ps_alphabet_r1by));
        list.add(new ControlPalette(16, R.drawable.vector_ps_alphabet_r1xy));

        recyclerView.setAdapter(new ControlViewAdapter(list));
      }

      new MaterialAlertDialogBuilder(activity)
        .setTitle(R.string.str_game_button_add_title)
        .setView(view_layout)
        .setPositiveButton(R.string.str_game_button_add_ok, (dialog, id) -> {
          if (null != recyclerView) {
            ControlViewAdapter adapter = (ControlViewAdapter) recyclerView.getAdapter();
            // A colour position of -1 is treated as no selection and shows a snackbar instead of
            // adding a button. If the RecyclerView was not found, confirming does nothing.
            if (null != adapter && adapter.getColorPosition() > -1) {
              insertButton(adapter.getSelectedKeyId(), adapter.getSelectedResId());
            } else {
              Utils.ShowSnackbar(R.string.str_game_button_add_no_select, 1);
            }
          }
        })
        .setNeutralButton(R.string.str_game_button_add_notnow, (dialog, id) -> dialog.dismiss())
        .setCancelable(false)
        .show();
    }
  }
}
