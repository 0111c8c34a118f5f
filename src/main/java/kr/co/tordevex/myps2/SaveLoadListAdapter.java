/*
 * Adapter for the pause dialog's list of save-state slots, where row position p stands for native
 * slot p + 1 and the row count comes from contentSize() in ParentAdapter. Each bound row shows the
 * slot number, the last-modified time of the slot's file path and a screenshot read from native
 * bytes. The row's buttons save to or load from that slot. A successful save rebinds the row, and
 * a successful load resumes emulation and closes the pause dialog. Either failure shows a snackbar
 * naming the slot.
 */
package kr.co.tordevex.myps2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import kr.co.tordevex.myps2.utilsmy.Utils;

public class SaveLoadListAdapter extends ParentAdapter {

    /**
     * Screenshots are fitted inside the view and not stored in Glide's disk cache; the cross-fade
     * is shared by every load.
     */
    final private RequestOptions m_options = new RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE);
    final private TransitionOptions<DrawableTransitionOptions, Drawable> m_transitionOptions = DrawableTransitionOptions.withCrossFade();

    public <T> SaveLoadListAdapter(T data)
    {
        super(data);
    }

    @Override
    public int getItemCount()
    {
        return contentSize();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = R.layout.dialog_gamepause_item;
        View childView = createContentView(parent, viewType, layout);
        ViewHolder holder = new ViewHolder(childView);

        // Falls back to the current activity's application context when the parent has none; if
        // neither exists, context stays null.
        Context tmp = parent.getContext();
        if (tmp == null) {
            ParentActivity pa = (ParentActivity) AppApplication.getCurrentActivity();
            if (pa != null) {
                tmp = pa.getApplicationContext();
            }
        }
        final Context context = tmp;

        // Save slots are numbered from 1, list positions from 0
        holder.btn_pause_save.setOnClickListener(view -> {
            // Position is read when the button is clicked, not when the holder is created, because
            // a recycled holder may be bound to a different row; the third row, pos 2, saves to
            // slot 3.
            int pos = holder.getBindingAdapterPosition();
            final int slot = pos + 1;
            boolean ret = NativeApp.safeSaveStateToSlot(slot);
            if (ret) {
                // Rebinding the row refreshes its date and screenshot for the new save.
                notifyItemChanged(pos);
            }
            else {
                Utils.ShowSnackbar(String.format(context.getString(R.string.str_pause_save_failed),slot), 1);
            }
        });

        holder.btn_pause_load.setOnClickListener(view -> {
            // Same position-to-slot mapping as the save button.
            final int slot = holder.getBindingAdapterPosition() + 1;
            boolean ret = NativeApp.safeLoadStateFromSlot(slot);
            if (ret) {
                // Emulation resumes only after a successful load, and only a NativeActivity has
                // its pause dialog removed.
                NativeApp.safeResumeEmulation();
                ParentActivity pa = (ParentActivity) AppApplication.getCurrentActivity();
                if (pa != null &&  pa instanceof NativeActivity) {
                    ((NativeActivity)pa).removeViewDialogPause();
                }
            }
            else {
                Utils.ShowSnackbar(String.format(context.getString(R.string.str_pause_load_failed),slot), 1);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position)
    {
        // Holders of any other type are left untouched.
        ViewHolder holder = null;
        if (h instanceof ViewHolder) {
            holder = (ViewHolder)h;
        }

        if (holder != null) {
            // Any exception while binding is caught and ignored, leaving the row as far as it got.
            try {
                final int slot = position + 1;

                holder.tv_pause_no.setText(String.valueOf(slot));

                // The date is the file's last-modified time. An empty path or a missing file
                // clears the text so a recycled row does not keep another slot's date.
                String name = NativeApp.safeGetGamePathSlot(slot);
                if (!TextUtils.isEmpty(name)) {
                    File file = new File(name);
                    if (file.exists()) {
                        holder.tv_pause_date.setText( Utils.getDateTimeFormat(file.lastModified()));
                    }
                    else {
                        holder.tv_pause_date.setText("");
                    }
                }
                else {
                    holder.tv_pause_date.setText("");
                }

                setImageData(slot,holder.iv_pause_screenshot);
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * Loads the slot's screenshot bytes into the view through Glide. It uses the placeholder
     * drawable while loading and directly when there are no bytes or no context.
     */
    void setImageData(final int slot ,final ImageView imgSlot)
    {
        if (imgSlot == null) return;
        Context tmp = imgSlot.getContext();
        if (tmp == null) {
            ParentActivity pa = (ParentActivity) AppApplication.getCurrentActivity();
            if (pa != null) {
                tmp = pa.getApplicationContext();
            }
        }
        final Context context = tmp;

        byte[] img = NativeApp.safeGetImageSlot(slot);
        if (context != null && img != null) {
            Glide.with(context)
                    .load(img)
                    .apply(m_options)
                    .transition(m_transitionOptions)
                    .placeholder(R.drawable.button_ripple_pause).into(imgSlot);
        }
        else {
            imgSlot.setImageResource(R.drawable.button_ripple_pause);
        }
    }

    /**
     * Looks up the row's child views once so that binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView iv_pause_screenshot;
        final TextView tv_pause_no;
        final TextView tv_pause_date;
        final Button btn_pause_save;
        final Button btn_pause_load;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            iv_pause_screenshot = itemView.findViewById(R.id.iv_pause_screenshot);
            tv_pause_no = itemView.findViewById(R.id.tv_pause_no);
            tv_pause_date = itemView.findViewById(R.id.tv_pause_date);
            btn_pause_save = itemView.findViewById(R.id.btn_pause_save);
            btn_pause_load = itemView.findViewById(R.id.btn_pause_load);
        }
    }
}
