/*
 * Shows one grid cell per save-state slot, each with a screenshot, a slot number, a relative save
 * time and Save and Load buttons, and wires these to the NativeApp slot functions. The constructor
 * snapshots each slot file's modification time into clsSaveLoadData entries. onBindViewHolder
 * renders those entries, fetches screenshot bytes through a native task and installs D-pad key
 * handling. onCreateViewHolder attaches the click handlers that save or load. The slot number is
 * always the adapter position plus one, and focus leaves the grid through focusSideMenu or moves
 * between cells through forceFocus.
 */
package kr.co.tordevex.myps2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.tordevex.myps2.utilsmy.Utils;

public class SaveLoadAdapter extends RecyclerView.Adapter<SaveLoadAdapter.ViewHolder> {

    /**
     * Shared Glide options for every screenshot: center-cropped, sized to 320x240 and not stored
     * in Glide's disk cache.
     */
    private final RequestOptions m_options;
    private final TransitionOptions<DrawableTransitionOptions, Drawable> m_transitionOptions;

    /**
     * One entry per slot, indexed by adapter position; a successful save updates its entry in
     * place and then rebinds that position.
     */
    private final ArrayList<clsSaveLoadData> m_assetsFiles = new ArrayList<>();
    // 스팬 수 확인용 GridLayoutManager
    private final GridLayoutManager mLayoutManager;

    /**
     * Only the size of stateSaveSlots is used, not its values: for n elements, native slots 1 to n
     * are probed. A slot whose path is empty or whose file does not exist gets timestamp 0 and an
     * empty date string, which onBindViewHolder shows as an empty slot with Load disabled.
     */
    public SaveLoadAdapter(List<Integer> stateSaveSlots, GridLayoutManager layoutManager) {
        this.m_options = new RequestOptions()
                .centerCrop()
                .override(320, 240)
                .diskCacheStrategy(DiskCacheStrategy.NONE);

        this.m_transitionOptions = DrawableTransitionOptions.withCrossFade();
        this.mLayoutManager = layoutManager;
        String filePath;
        long modified = 0;
        String lastModified;
        File saveFile;

        for (int i=0;i<stateSaveSlots.size();i++) {
            // Reset on each pass so a missing file does not inherit the previous slot's timestamp.
            modified = 0;
            // Index i maps to native slot i + 1; for example, the third cell (i = 2) reads slot 3.
            filePath = NativeApp.safeGetGamePathSlot(i + 1);

            if(!TextUtils.isEmpty(filePath)) {
                saveFile = new File(filePath);

                if(saveFile.exists()) {
                    modified = saveFile.lastModified();
                    lastModified = Utils.getDateTimeFormat(modified);
                }
                else
                    lastModified = "";
            }
            else
                lastModified = "";

            m_assetsFiles.add(new clsSaveLoadData(i, lastModified, modified));
        }
    }

    @Override
    public int getItemCount() {
        return m_assetsFiles.size();
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears any pending or finished Glide load on the recycled screenshot view, so a late
        // image cannot land on a cell that now shows another slot.
        Glide.with(holder.itemView.getContext()).clear(holder.iv_screenshot);
    }

    /**
     * Click handlers are attached once per holder here, not on every bind, and they read the
     * holder's position when clicked, so they follow the slot the holder currently shows.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialog_gamepause_item, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);

        // Save flow: lock the holder, show a confirmation dialog with the slot's thumbnail and
        // date, and on confirm save natively, refresh the entry's time and rebind it. The lock is
        // released by the Cancel button, by cancelling the dialog, or after the save attempt.
        viewHolder.btn_pause_save.setOnClickListener(v -> {
            // 1. 중복 클릭 방지 핵심 로직: 즉시 버튼 비활성화 (시각적 피드백 + 클릭 차단)
            if (viewHolder.isProcessing)
                return;

            viewHolder.isProcessing = true;
            v.setEnabled(false); // 시스템 레벨에서 클릭 무시하도록 설정

            // The position is captured when the button is pressed and reused inside the positive
            // callback, so the result is written to the entry of the cell that was clicked.
            final int bindingAdapterPosition = viewHolder.getBindingAdapterPosition();
            final int slot = bindingAdapterPosition + 1;

            // 2. 뷰 초기화
            LayoutInflater inflater = LayoutInflater.from(v.getContext());
            View viewRoot = inflater.inflate(R.layout.dialog_save_slot, null);
            ImageView ivSlot = viewRoot.findViewById(R.id.iv_thumbnail);
            TextView tvTitle = viewRoot.findViewById(R.id.tv_title_msg);
            TextView tvMessage = viewRoot.findViewById(R.id.tv_sub_msg);
            // The dialog's subtitle copies the date text the cell shows at that moment, either a
            // relative time or the empty-slot string.
            tvMessage.setText(viewHolder.tv_pause_date.getText());

            // 3. 썸네일 로딩 (SafeGet* 함수 사용)
            byte[] imageBytes = NativeApp.safeGetImageSlot(slot);

            // Unlike onBindViewHolder, the bytes are fetched directly in the click handler; Glide
            // decodes them into the dialog thumbnail in a posted task, and a null result shows the
            // empty-slot drawable.
            if (imageBytes != null) {
                ivSlot.post(() -> Glide.with(ivSlot.getContext())
                        .load(imageBytes)
                        .apply(m_options)
                        .transition(m_transitionOptions)
                        .into(ivSlot));
            }
            else {
                ivSlot.setImageResource(R.drawable.bg_empty_slot);
            }

            // The slot number is formatted into an HTML string resource and parsed in legacy mode,
            // so markup in the resource renders styled.
            tvTitle.setText(Html.fromHtml(v.getContext().getString(R.string.str_pause_save_popup_message, slot), Html.FROM_HTML_MODE_LEGACY));

            // 4. 다이얼로그 생성 및 설정
            AlertDialog dialog = new MaterialAlertDialogBuilder(v.getContext())
                    .setTitle(R.string.str_pause_save_popup_title)
                    .setView(viewRoot)
                    .setNeutralButton(R.string.str_popup_cancel2, // 2. 왼쪽: 취소 (Neutral 버튼 사용 시)
                            (dialog1, which) -> {
                                // 취소 버튼 눌렀을 때 처리
                                viewHolder.isProcessing = false;
                                v.setEnabled(true);
                            })
                    .setOnCancelListener(dialog2 -> {
                        // 외부 터치 등으로 닫혔을 때 처리
                        viewHolder.isProcessing = false;
                        v.setEnabled(true);
                    })
                    .setPositiveButton(R.string.str_pause_save_popup_ok, (dialog1, which) -> {
                        // Runs the native save for this slot; on true, the slot's file is read
                        // again to get its new modification time.
                        boolean result = NativeApp.safeSaveStateToSlot(slot);

                        try {
                            if (result) {
                                String lastModified = "";
                                String gameSerialPath = NativeApp.safeGetGamePathSlot(slot);
                                if(!gameSerialPath.isEmpty()) {
                                    File file = new File(gameSerialPath);
                                    if (file.exists()) {
                                        // The timestamp changes only when the file exists; with an
                                        // empty path or a missing file, the old timestamp stays
                                        // while lastModified becomes an empty string.
                                        m_assetsFiles.get(bindingAdapterPosition).timestamp = file.lastModified();
                                        lastModified = Utils.getDateTimeFormat(file.lastModified());
                                    }
                                }

                                m_assetsFiles.get(bindingAdapterPosition).lastModified = lastModified;
                                // Rebinding this position redraws the relative date, enables Load
                                // when the timestamp is positive and reloads the screenshot.
                                notifyItemChanged(bindingAdapterPosition);

                                RecyclerView recyclerView = (RecyclerView) viewHolder.itemView.getParent();
                                if (recyclerView != null) {
                                    // After a successful save, focus moves to the pause menu's
                                    // continue button, or to the exit button if continue is
                                    // disabled.
                                    focusSideMenu(v, R.id.btn_pause_continue);
                                }
                            }
                            else {
                                // On failure, a snackbar shows the slot number formatted into the
                                // message, and the cell's data is left unchanged.
                                Utils.ShowSnackbar(String.format(v.getContext().getString(R.string.str_pause_save_failed), slot), 1);
                            }
                        }
                        finally {
                            // 저장 작업 종료 후 플래그 해제
                            viewHolder.isProcessing = false;
                            // 저장 작업 종료 후 버튼 다시 활성화
                            v.setEnabled(true);
                        }
                    })
                    .create();

            // 다이얼로그 표시 직후 실행되는 리스너
            dialog.setOnShowListener(dialogInterface -> {
                // 1. 포커스를 줄 버튼(PositiveButton) 가져오기
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                // The positive button is made focusable even in touch mode so it keeps the initial
                // focus for D-pad users after recent touch input.
                if (positiveButton != null) {
                    // 화면 터치가 있어도 시스템이 포커스를 빼앗지 못하게 함
                    positiveButton.setFocusable(true);
                    positiveButton.setFocusableInTouchMode(true);

                    // 2. 맨 처음 포커스 강제 설정
                    positiveButton.requestFocus();
                }
            });

            dialog.show();
        });

        // Load flow: it uses the same per-holder lock as Save but has no confirmation step; the
        // native load runs directly on the click.
        viewHolder.btn_pause_load.setOnClickListener(v -> {
            if (viewHolder.isProcessing)
                return;

            viewHolder.isProcessing = true;
            v.setEnabled(false);

            Activity activity;
            final int bindingAdapterPosition = viewHolder.getBindingAdapterPosition();
            // Loads native slot position + 1; onBindViewHolder disables this button when the
            // entry's timestamp is 0.
            boolean result = NativeApp.safeLoadStateFromSlot(bindingAdapterPosition + 1);

            try {
                if (result) {
                    // On success, the pause dialog is closed through the current activity, but
                    // only when that activity is a NativeActivity.
                    activity = AppApplication.getCurrentActivity();

                    if (activity != null && activity instanceof NativeActivity) {
                        ((NativeActivity) activity).removeViewDialogPause();
                    }
                }
                else {
                    int slot = bindingAdapterPosition + 1;
                    Utils.ShowSnackbar(String.format(v.getContext().getString(R.string.str_pause_load_failed), slot), 1);
                }
            }
            finally {
                // The finally block releases the lock whether loading succeeded, failed or threw.
                viewHolder.isProcessing = false;
                // 불러오기 작업 종료 후 버튼 다시 활성화
                v.setEnabled(true);
            }
        });

        return viewHolder;
    }

    /**
     * Binds slot data and installs new focus and key listeners on every bind. The listeners
     * capture the position and span count at bind time, so their navigation is correct only while
     * this holder stays at that position.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // 현재 아이템 위치 확보 (삭제 등으로 ViewHolder가 재사용될 때 정확한 위치 추적용)
        final int bindingAdapterPosition = holder.getBindingAdapterPosition();

        // A holder without a current adapter position is skipped entirely, so its text and
        // listeners are left as they were.
        if (bindingAdapterPosition == RecyclerView.NO_POSITION)
            return;

        // 그리드의 컬럼 수 확보
        final int spanCount = mLayoutManager.getSpanCount();

        // 1. 포커스 리스너: 시각적 피드백(애니메이션)과 스크롤 제어
        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            if (hasFocus) {
                // A focused button grows from 0.9 to full size over 150 ms; losing focus shrinks
                // it back to the 0.9 default set below.
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).setInterpolator(new DecelerateInterpolator()).start();

                // 첫 번째 줄 포커스 시 맨 위로 스크롤
                RecyclerView parent = (RecyclerView) holder.itemView.getParent();
                if (parent != null) {
                    // A cell in the first row scrolls the list to the very top, so the top of the
                    // grid shows rather than only the focused cell; other cells scroll themselves
                    // into view.
                    if (bindingAdapterPosition < spanCount) {
                        parent.scrollToPosition(0);
                    }
                    else {
                        parent.scrollToPosition(bindingAdapterPosition);
                    }
                }
            }
            else {
                v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(150).start();
            }
        };

        // 2. TV 포커스 초기 설정
        holder.btn_pause_save.setOnFocusChangeListener(focusListener);
        holder.btn_pause_load.setOnFocusChangeListener(focusListener);
        // 포커스가 없을 때의 기본 크기 (0.9 = 90%)
        holder.btn_pause_save.setScaleX(0.9f); holder.btn_pause_save.setScaleY(0.9f);
        holder.btn_pause_load.setScaleX(0.9f); holder.btn_pause_load.setScaleY(0.9f);

        // 3. 방향키 네비게이션 처리
        View.OnKeyListener keyListener = (v, keyCode, event) -> {
            // Only key-down events are handled; key-up events and keys other than the four D-pad
            // directions return false, so default handling still runs.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                RecyclerView parent = (RecyclerView) holder.itemView.getParent();
                if (parent == null)
                    return false;

                int viewId = v.getId();
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // Moves up one row by subtracting spanCount; with 3 columns, position 4
                        // goes to position 1, while positions 0 to 2 leave the grid for the side
                        // menu.
                        if (bindingAdapterPosition >= spanCount) {
                            // 이전 줄(위쪽)로 포커스 이동
                            forceFocus(parent, bindingAdapterPosition - spanCount, viewId);
                        }
                        else {
                            // 첫 줄(가장 위)에서는 명확히 '재생' 탭으로 보냄
                            focusSideMenu(v, R.id.btn_pause_continue);
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // Moves down one row only if that position exists: with 3 columns and 8
                        // slots, position 4 goes to 7, but position 5 (5 + 3 = 8) goes to the side
                        // menu.
                        if (bindingAdapterPosition + spanCount < getItemCount()) {
                            // 다음 줄(아래쪽)로 포커스 이동
                            forceFocus(parent, bindingAdapterPosition + spanCount, viewId);
                        }
                        else {
                            // 마지막 줄에서 아래로 누르면 '재생' 탭으로 이동
                            focusSideMenu(v, R.id.btn_pause_continue);
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // Inside a cell, Left goes from Load to Save. From Save it goes to the
                        // previous cell's Load, and forceFocus swaps that to Save if Load is
                        // disabled.
                        if (viewId == R.id.btn_pause_load) {
                            // 불러오기 -> 저장하기 포커스 이동
                            holder.btn_pause_save.requestFocus();
                        }
                        else {
                            // 저장하기 -> 이전 아이템의 불러오기 버튼으로 이동
                            if (bindingAdapterPosition > 0) {
                                forceFocus(parent, bindingAdapterPosition - 1, R.id.btn_pause_load);
                            }
                            else {
                                // 첫 번째 아이템이면 '재생' 탭으로 보냄 (예외 처리)
                                focusSideMenu(v, R.id.btn_pause_continue);
                            }
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // Right from Save goes to this cell's Load when it is enabled. Otherwise,
                        // as with Right from Load, it goes to the next cell's Save, or to the side
                        // menu when the cell is in the last column (position % spanCount ==
                        // spanCount - 1, for example position 2 with 3 columns).
                        if (viewId == R.id.btn_pause_save) {
                            // 저장하기 -> 같은 아이템의 불러오기 버튼으로 이동
                            // 만약 불러오기 버튼이 비활성화(데이터 없음) 상태라면, 다음 아이템의 저장하기 버튼으로
                            if (holder.btn_pause_load.isEnabled()) {
                                holder.btn_pause_load.requestFocus();
                            }
                            else {
                                // 불러오기가 없는 경우(빈 슬롯)는 바로 다음 아이템 저장하기로 이동
                                if ((bindingAdapterPosition % spanCount) == spanCount - 1) {
                                    focusSideMenu(v, R.id.btn_pause_continue);
                                }
                                else if (bindingAdapterPosition < getItemCount() - 1) {
                                    forceFocus(parent, bindingAdapterPosition + 1, R.id.btn_pause_save);
                                }
                            }
                        }
                        else {
                            // 불러오기(또는 빈슬롯) -> 다음 아이템의 저장하기 버튼으로 이동
                            // 줄의 마지막 아이템이면 '재생' 탭으로 보냄
                            if ((bindingAdapterPosition % spanCount) == spanCount - 1) {
                                focusSideMenu(v, R.id.btn_pause_continue);
                            }
                            else if (bindingAdapterPosition < getItemCount() - 1) {
                                forceFocus(parent, bindingAdapterPosition + 1, R.id.btn_pause_save);
                            }
                        }
                        // All four D-pad directions are consumed even when focus does not move,
                        // for example Right on the final slot when it is not in the last column,
                        // so the system's own focus search never runs.
                        return true;
                }
            }

            return false;
        };

        holder.btn_pause_save.setOnKeyListener(keyListener);
        holder.btn_pause_load.setOnKeyListener(keyListener);

        // The entry is read by the holder's current adapter position rather than by the position
        // parameter.
        clsSaveLoadData item = m_assetsFiles.get(bindingAdapterPosition);

        if (item != null) {
            int slot = bindingAdapterPosition + 1;
            holder.tv_pause_no.setText(String.valueOf(slot));

            // A positive timestamp marks a slot with a save file. The time is shown relative to
            // now, at minute granularity and abbreviated, and Load is enabled.
            if(item.timestamp > 0) {
                // 예: "2시간 전", "어제" 처럼 보기 좋게 바뀝니다.
                CharSequence niceDate = DateUtils.getRelativeTimeSpanString(
                        item.timestamp,
                        System.currentTimeMillis(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE // 약어 사용 (예: 1분 전)
                );

                holder.tv_pause_date.setText(niceDate);

                holder.tv_pause_date.setAlpha(1.0f);
                holder.btn_pause_load.setEnabled(true);
            }
            else {
                holder.tv_pause_date.setText(R.string.str_empty_slot);
                holder.tv_pause_date.setAlpha(0.5f); // 흐리게
                // An empty slot dims its placeholder text to half alpha and disables Load, which
                // also changes where Right from Save leads.
                holder.btn_pause_load.setEnabled(false); // 로드 비활성화
            }

            // 정지화면 불러오기 세이브 슬롯은 1번부터
            NativeApp.runAnyNdkTask(
                    () -> NativeApp.safeGetImageSlot(slot),
                    bytes -> {
                        // The native screenshot fetch runs through runAnyNdkTask, and its result
                        // is posted to the screenshot view so Glide runs on the UI thread. If the
                        // holder's position no longer equals the bound position, the result is
                        // dropped as belonging to another slot.
                        holder.iv_screenshot.post(() -> {
                            // 이미지를 가져오는 데 시간이 걸립니다.
                            // 그 사이에 ViewHolder가 다른 아이템에 재사용되었을 수 있습니다.
                            // 따라서 "이 ViewHolder가 여전히 내 이미지를 원하는지" 확인해야 합니다.
                            if (holder.getBindingAdapterPosition() != position) {
                              return; // 이미 재탕된 아이템이면 무시합니다.
                            }

                            // Null bytes show the empty-slot drawable instead of starting a Glide
                            // load.
                            if (bytes != null) {
                                Glide.with(holder.iv_screenshot.getContext())
                                        .load(bytes)
                                        .apply(m_options)
                                        .transition(m_transitionOptions)
                                        .into(holder.iv_screenshot);
                            }
                            else {
                                holder.iv_screenshot.setImageResource(R.drawable.bg_empty_slot);
                            }
                        });
                    }
            );
        }
    }

    /**
     * Holds the cell's views plus isProcessing, a per-cell lock shared by Save and Load, so an
     * open Save dialog also blocks Load on the same cell.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView iv_screenshot;
        final TextView tv_pause_no;
        final TextView tv_pause_date;
        final Button btn_pause_save;
        final Button btn_pause_load;
        // ✅ 중복 클릭 방지 플래그
        boolean isProcessing = false;

        public ViewHolder(View v) {
            super(v);
            iv_screenshot = v.findViewById(R.id.iv_pause_screenshot);
            tv_pause_no = v.findViewById(R.id.tv_pause_no);
            tv_pause_date = v.findViewById(R.id.tv_pause_date);
            btn_pause_save = v.findViewById(R.id.btn_pause_save);
            btn_pause_load = v.findViewById(R.id.btn_pause_load);
            isProcessing = false;
        }
    }

    // 좌측 메뉴 포커스 유틸리티
    private void focusSideMenu(View current, int targetId) {
        // Looks up the target in the whole window's view tree. If it is disabled, the method falls
        // back to btn_pause_exit, and if that is missing or disabled too, focus does not move.
        View root = current.getRootView();

        if (root != null) {
            View target = root.findViewById(targetId);

            // 만약 원하는 탭이 꺼져 있으면 하위(맨아래) 버튼으로 유도
            if (target != null && !target.isEnabled()) {
                target = root.findViewById(R.id.btn_pause_exit);
            }

            if (target != null && target.isEnabled()) {
                target.requestFocus();
            }
        }
    }

    /**
     * 대상 위치로 스크롤한 뒤 포커스를 강제로 잡는 함수
     */
    private void forceFocus(RecyclerView parent, int targetPosition, int targetButtonId) {
        // 0. 스크롤 요청
        parent.scrollToPosition(targetPosition);

        // 1. 레이아웃 업데이트 후 실행되도록 post 사용
        parent.post(() -> {
            // 2. 포커스를 받고 싶은 아이템의 뷰 홀더 찾기
            RecyclerView.ViewHolder targetHolder = parent.findViewHolderForAdapterPosition(targetPosition);

            // The scroll is requested first and the lookup is posted, so a holder is found only if
            // the target position has been laid out by the time the task runs; otherwise nothing
            // gains focus.
            if (targetHolder != null) {
                // ✅ 3. 조건: 찾은 뷰가 활성화 상태인지 확인 (Enabled)
                View targetView = targetHolder.itemView.findViewById(targetButtonId);

                // 만약 특정 버튼을 찾았는데 그게 비활성화 상태라면? -> 다른 쪽(저장/불러오기) 버튼을 찾음
                if (targetView != null && !targetView.isEnabled()) {
                    // A disabled target button is swapped for its sibling in the same cell; for
                    // example, an empty slot's Load becomes its Save.
                    if (targetButtonId == R.id.btn_pause_load) {
                        targetView = targetHolder.itemView.findViewById(R.id.btn_pause_save);
                    }
                    else if (targetButtonId == R.id.btn_pause_save) {
                        targetView = targetHolder.itemView.findViewById(R.id.btn_pause_load);
                    }
                }

                // 4. 그래도 포커스를 줄 버튼이 마땅치 않으면 아이템 전체(root) 포커스
                if (targetView == null || !targetView.isEnabled()) {
                    // If neither button is usable, the whole cell view takes focus instead.
                    targetView = targetHolder.itemView;
                }

                // 5. 확정: 포커스 강제 실행
                if (targetView != null) {
                    // The view is made focusable first so that requestFocus can succeed even on
                    // the cell's root view.
                    targetView.setFocusable(true);
                    targetView.requestFocus();
                }
            }
        });
    }
}
