package kr.co.tordevex.myps2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView drawn as outlined text that can optionally act as a toggle whose checked state is shown
 * by text color.
 */
public class StrokeTextView extends AppCompatTextView {
    // 인터페이스 선언
    public interface OnToggleListener {
        void onToggled(StrokeTextView view, boolean checked);
    }

    private OnToggleListener toggleListener;
    private boolean isToggleButton = false; // 토글 버튼 여부
    private boolean isChecked = false; // 토글 버튼 상태 (선택 여부)

    private final int strokeColor;

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Outline color: black at about 50% alpha.
        this.strokeColor = Color.parseColor("#80000000");

        // 클릭과 포커스를 받을 수 있도록 설정
        setClickable(true);
        setFocusable(true);
        setGravity(Gravity.CENTER);

        // 1. 글자 사이 간격을 살짝 벌려주면(0.05 등) 가독성이 훨씬 올라갑니다. (선택사항)
        setLetterSpacing(0.05f);
        // 2. 초기 알파값을 1.0으로 설정
        setAlpha(1.0f);
    }

    public void setOnToggleListener(OnToggleListener listener) {
        this.toggleListener = listener;
    }

    public boolean isChecked() {
        return isChecked;
    }

    // 토글 모드 설정 (isToggleButton = true 일 때만 상태 유지 및 색상 변경)
    public void setToggleButton(boolean isToggle) {
        this.isToggleButton = isToggle;
        updateAppearance();
    }

    @Override
    public boolean performClick() {
        // 토글 모드일 때만 상태를 반전시키고 리스너를 호출합니다.
        if (isToggleButton) {
            // State flips before super.performClick, so both the toggle listener and any
            // OnClickListener see the new value.
            this.isChecked = !this.isChecked; // 상태 뒤집기 (OFF <-> ON)
            updateAppearance(); // 색상 변경

            if (toggleListener != null) {
                toggleListener.onToggled(this, isChecked);
            }
        }
        return super.performClick();
    }

    public void updateAppearance() {
        if (isToggleButton) {
            // [토글 모드]
            if (isChecked) {
                setTextColor(Color.GREEN);
            }
            else {
                setTextColor(Color.WHITE);
            }
        }
        else {
            // [일반 버튼 모드] 항상 흰색
            setTextColor(Color.WHITE);
        }
    }

    // 외부에서 강제로 상태를 바꿀 때 (예: 초기화, 코드로 변경) 사용
    public void setChecked(boolean checked) {
        // Ignored when not in toggle mode, and never calls the toggle listener.
        if (isToggleButton) {
            this.isChecked = checked;
            updateAppearance();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        // Read before the stroke pass overwrites the text color, so the fill pass can restore it.
        int currentTextColor = getCurrentTextColor();

        paint.setStyle(Paint.Style.STROKE);
        // Width is in pixels, not dp. The bold typeface is forced on every draw and replaces any
        // typeface set elsewhere.
        paint.setStrokeWidth(6);
        // 글자를 볼드체로 만들어서 굵기를 추가합니다
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        super.setTextColor(strokeColor);
        super.onDraw(canvas);

        // The second pass fills the glyphs on top of the outline, so only the outer 3 px of the
        // stroke stays visible.
        paint.setStyle(Paint.Style.FILL);
        super.setTextColor(currentTextColor);
        super.onDraw(canvas);
    }
}
