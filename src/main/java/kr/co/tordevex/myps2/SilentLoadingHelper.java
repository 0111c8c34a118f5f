/*
 * Builds, without showing it, a cancelable dialog that holds only a centered indeterminate spinner
 * on a transparent background and closes itself after timeoutMs. The timer starts when the dialog
 * is shown and is removed on any dismissal, so a dialog closed early leaves no pending callback.
 * The caller must call show().
 */
package kr.co.tordevex.myps2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public class SilentLoadingHelper {

    public static AlertDialog createTransparent(Context context, long timeoutMs) {
        // 1. 로딩 휠 생성
        CircularProgressIndicator progress = new CircularProgressIndicator(context);
        progress.setIndeterminate(true);
        // Converts 48 dp to pixels (for example, 96 px at density 2.0) and uses it as both the
        // spinner's width and height.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);

        // 2. 중앙 배치용 팩
        FrameLayout box = new FrameLayout(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.CENTER;
        box.addView(progress, lp);

        // 3. 다이얼로그 생성
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setView(box)
                .setCancelable(true) // 뒤로가기 등으로 취소 가능
                .create();

        // 4. 투명 배경
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // 5. 자동 종료 로직 (지정 시간 후 자동으로 닫음)
        final Handler handler = new Handler(Looper.getMainLooper());
        // Dismisses only if the dialog is still showing, so a timer that fires after a manual
        // close does nothing.
        final Runnable killTask = () -> {
            if (dialog.isShowing())
                dialog.dismiss();
        };

        // 다이얼로그가 뜨면 타이머 시작
        dialog.setOnShowListener(d -> handler.postDelayed(killTask, timeoutMs));

        // 다이얼로그가 닫히면 예약 취소 (메모리 누수 방지)
        dialog.setOnDismissListener(d -> handler.removeCallbacks(killTask));

        return dialog;
    }
}
