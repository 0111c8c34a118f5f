/*
 * Shows a remote folder listing in a RecyclerView and turns row gestures into result codes sent
 * through a ServerMuxingResultReceiver. Binding reads each classExplorer item from the parent
 * adapter's content and fills in the name, date, size and icon. It also stores the item as a tag
 * on the row and its buttons, so the listeners made once per holder can find it. Two shared
 * indexes track the highlighted row and the one row whose edit controls are open; each change goes
 * through notifyItemChanged so the next bind redraws it. Delete and rename ask for confirmation in
 * a dialog on the current activity before sending, while transfer and opening a directory send at
 * once.
 */
package kr.co.tordevex.myps2.ftp.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.NumberFormat;

import kr.co.tordevex.myps2.AppApplication;
import kr.co.tordevex.myps2.ParentAdapter;
import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.ftp.MyFtpUtils;
import kr.co.tordevex.myps2.ftp.ServerMuxingResultReceiver;
import kr.co.tordevex.myps2.ftp.classExplorer;
import kr.co.tordevex.myps2.utilsmy.Utils;

public class RemoteFolderListAdapter extends ParentAdapter {
    /**
     * Receives each action as a result code with a Bundle holding the item name; when it is null,
     * actions are dropped.
     */
    private final ServerMuxingResultReceiver m_resultReceiver;
    /**
     * Position of the highlighted row, or -1 for none; bind paints this row light blue and marks
     * it selected.
     */
    private int m_rowindex_click = -1;
    /**
     * Position of the single row whose edit controls are shown, or -1 when all are hidden.
     */
    private int m_rowindex_longclick = -1;
    /**
     * Edit controls are never opened for the row at this position.
     */
    private static final int INDEX_PARENT_FOLDER = 0;
    /**
     * Set on attach and cleared on detach, so the delayed scroll in toggleEditMenu and callers of
     * getRecyclerView must allow null.
     */
    private RecyclerView m_recyclerView;

    public <T> RemoteFolderListAdapter(@NonNull T content, ServerMuxingResultReceiver m_resultReceiver) {
        super(content);
        this.m_resultReceiver = m_resultReceiver;
        // Stable ids let RecyclerView keep row views across content changes, which requires
        // getItemId to give each item a fixed id.
        setHasStableIds(true);
    }

    public RecyclerView getRecyclerView() {
        return m_recyclerView;
    }

    @Override
    public long getItemId(int position) {
        classExplorer folder = (classExplorer) contentItem(position);
        // A missing item reports NO_ID instead of an id.
        if (folder == null)
            return RecyclerView.NO_ID;
        return folder.getStableId();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.m_recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.m_recyclerView = null;
    }

    @Override
    public int getItemCount() {
        return contentSize();
    }

    /**
     * Clears both the highlight and the open edit controls, refreshing only rows that were marked;
     * a row that was both is refreshed once.
     */
    public void resetRowIndex() {
        int oldClickIndex = m_rowindex_click;
        int oldLongClickIndex = m_rowindex_longclick;
        m_rowindex_click = m_rowindex_longclick = -1;
        if (oldClickIndex != -1)
            notifyItemChanged(oldClickIndex);
        if (oldLongClickIndex != -1 && oldLongClickIndex != oldClickIndex)
            notifyItemChanged(oldLongClickIndex);
    }

    /**
     * Opens edit controls on the given row, or closes them if that row already has them, and moves
     * the highlight to it. The old rows and the new one are refreshed so bind redraws them, and a
     * row may be notified more than once. Example: with nothing open, long-clicking row 3 sets
     * both indexes to 3. Doing it again sets the long-click index back to -1 and returns before
     * scrolling, leaving row 3 highlighted.
     */
    private void toggleEditMenu(@NonNull ViewHolder holder) {
        int position = holder.getBindingAdapterPosition();
        // NO_POSITION means the holder has no current binding, so there is nothing to toggle.
        if (position == RecyclerView.NO_POSITION || position == INDEX_PARENT_FOLDER)
            return;

        int oldLongClickIndex = m_rowindex_longclick;
        int oldClickIndex = m_rowindex_click;
        m_rowindex_longclick = (oldLongClickIndex == position) ? -1 : position;
        m_rowindex_click = position;
        if (oldLongClickIndex != -1)
            notifyItemChanged(oldLongClickIndex);
        if (oldClickIndex != -1)
            notifyItemChanged(oldClickIndex);
        notifyItemChanged(position);
        if (m_rowindex_longclick == -1)
            return;

        // Once the row is laid out, scroll so its edit controls are fully visible
        holder.itemView.postDelayed(() -> {
            if (m_recyclerView == null)
                return;
            RecyclerView.ViewHolder vh = m_recyclerView.findViewHolderForAdapterPosition(position);
            if (!(vh instanceof ViewHolder))
                return;
            final ViewHolder holder2 = (ViewHolder) vh;
            final Rect rect = new Rect(0, 0, holder2.itemView.getWidth(), holder2.itemView.getHeight());
            // First asks the list to bring the whole row on screen, then measures the controls
            // after another posted pass.
            m_recyclerView.requestChildRectangleOnScreen(holder2.itemView, rect, false);
            holder2.ll_controls.post(() -> {
                final Rect controlsRect = new Rect();
                holder2.ll_controls.getGlobalVisibleRect(controlsRect);
                final Rect listRect = new Rect();
                m_recyclerView.getGlobalVisibleRect(listRect);
                // Controls count as hidden when their bottom is below the list's visible bottom or
                // at or above the top, and as clipped when less than their full height is visible.
                final boolean isNotFullyVisible = controlsRect.bottom > listRect.bottom || controlsRect.bottom <= 0;
                final boolean isClipped = controlsRect.height() < holder2.ll_controls.getHeight();
                if (isNotFullyVisible || isClipped) {
                    // A positive distance means the controls end below the list, so it scrolls
                    // that far plus 150 px: a bottom of 1900 against 1800 scrolls 250. Otherwise
                    // it scrolls by the controls' height plus 100, e.g. 220 for a 120 px strip.
                    int scrollDistance = controlsRect.bottom - listRect.bottom;
                    if (scrollDistance > 0)
                        scrollDistance += 150;
                    else
                        scrollDistance = 100 + holder2.ll_controls.getHeight();
                    m_recyclerView.smoothScrollBy(0, scrollDistance);
                }
            });
        }, 250);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = createContentView(parent, viewType, R.layout.server_ftp_remote_item);
        ViewHolder holder = new ViewHolder(itemView);
        // One listener per holder serves all three buttons, reading the item from the tag set in
        // bind, so it acts on the row's current item.
        View.OnClickListener onChildViewClickListener = view -> {
            final classExplorer folder = (classExplorer) view.getTag();
            if (folder == null)
                return;
            final int id = view.getId();
            if (id == R.id.btn_delete) {
                alertDelete(folder.isDirectory, folder.name);
            } else if (id == R.id.btn_modify) {
                alertRename(folder.isDirectory, folder.name);
            } else if (id == R.id.btn_transfer) {
                // Transfer shows no dialog and sends code 103 at once.
                sendBundle(103, folder.isDirectory, folder.name);
            }
        };
        holder.btn_delete.setOnClickListener(onChildViewClickListener);
        holder.btn_modify.setOnClickListener(onChildViewClickListener);
        holder.btn_transfer.setOnClickListener(onChildViewClickListener);
        holder.iv_menu.setOnClickListener(v -> {
            toggleEditMenu(holder);
        });
        // Long-click and the menu icon share toggleEditMenu; returning true keeps the long press
        // from also firing a click.
        holder.ll_folder.setOnLongClickListener(v -> {
            toggleEditMenu(holder);
            return true;
        });
        holder.ll_folder.setOnClickListener(v -> {
            // While any row's controls are open, a tap only closes them and returns, even when the
            // tap lands on another row.
            int index = m_rowindex_longclick;
            if (index != -1) {
                m_rowindex_longclick = -1;
                notifyItemChanged(index);
                return;
            }
            index = holder.getBindingAdapterPosition();
            final classExplorer folder = (classExplorer) v.getTag();
            if (folder == null || index == RecyclerView.NO_POSITION)
                return;
            // Only directories react to a plain tap, sending code 100 with the folder name;
            // tapping a file does nothing.
            if (folder.isDirectory) {
                if (m_resultReceiver != null) {
                    sendBundle(100, true, folder.name);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int index) {
        // The position comes from the holder, not the index argument, and a holder with no binding
        // position is left unchanged.
        final int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION)
            return;
        if (holder instanceof ViewHolder) {
            ViewHolder holder2 = (ViewHolder) holder;
            final classExplorer folder = (classExplorer) contentItem(position);
            if (folder == null)
                return;
            // Tags are set on each bind because the listeners made in onCreateViewHolder read the
            // item from them.
            holder2.setAllTags(folder);
            holder2.tv_name.setText(folder.name);
            holder2.tv_date.setText(MyFtpUtils.getDateTimeToString(folder.date));
            updateThumbnailAndSize(holder2, folder);
            holder2.ll_folder.setSelected(m_rowindex_click == position);
            holder2.ll_folder.setBackgroundColor(m_rowindex_click == position ? 0xffe3f2fd : Color.TRANSPARENT);
            // Only the row matching m_rowindex_longclick shows its controls; all others collapse
            // to GONE, so a recycled view does not keep another row's open controls.
            holder2.ll_controls.setVisibility(m_rowindex_longclick != position ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Picks the icon and the size line. Parent entries hide the size, other folders show an item
     * count or an empty label, and files show a readable byte size with a zip or plain file icon.
     */
    private void updateThumbnailAndSize(@NonNull ViewHolder holder, @NonNull classExplorer folder) {
        Context ctx = holder.tv_size.getContext();
        if (folder.isDirectory) {
            if (folder.isParent) {
                holder.tv_size.setVisibility(View.GONE);
                holder.tv_devide.setVisibility(View.GONE);
                holder.iv_thumb.setBackgroundResource(R.drawable.button_ftp_folder_parent);
            } else {
                if (folder.count <= 0) {
                    holder.tv_size.setText(ctx.getString(R.string.str_folder_empty));
                } else {
                    // Formatted for the locale with grouping, so in an English locale a count of
                    // 12345 shows as "12,345".
                    final String str = NumberFormat.getInstance().format(folder.count);
                    holder.tv_size.setText(holder.tv_size.getContext().getString(R.string.str_items_count, str));
                    holder.tv_devide.setVisibility(View.VISIBLE);
                }
                holder.tv_size.setVisibility(View.VISIBLE);
                holder.iv_thumb.setBackgroundResource(R.drawable.button_ftp_folder_server);
            }
        } else {
            // formatFileSize turns a byte count into units, e.g. 1536 becomes about "1.5 kB".
            holder.tv_size.setText(Formatter.formatFileSize(ctx, folder.fileSize));
            holder.iv_thumb.setBackgroundResource(folder.isZip ? R.drawable.button_ftp_zip_server : R.drawable.button_ftp_file_server);
        }
    }

    /**
     * Shared by transfer and by opening a folder; the Bundle carries the item kind under "type"
     * and its name under "name".
     */
    private void sendBundle(final int resultCode, boolean isDir, @NonNull final String filename) {
        if (m_resultReceiver != null) {
            final Bundle b = new Bundle();
            b.putBoolean("type", isDir);
            b.putString("name", filename);
            m_resultReceiver.send(resultCode, b);
        }
    }

    private void alertRename(final boolean isDirectory, @NonNull final String oldFilename) {
        // The dialog needs the current activity; when there is none, nothing is shown.
        final Activity activity = AppApplication.getCurrentActivity();
        if (activity == null)
            return;
        final View uiView = activity.getLayoutInflater().inflate(R.layout.server_ftp_rename_dialog, null);
        EditText et_ftp_name = uiView.findViewById(R.id.et_ftp_name);
        if (et_ftp_name != null) {
            et_ftp_name.setText(oldFilename);
            final String str = et_ftp_name.getText().toString();
            final int index = str.lastIndexOf(".");
            // For files, only the part before the last dot is preselected, so "game.iso" selects
            // "game". A name whose only dot is at the start, and any folder name, put the cursor
            // at the end instead.
            if (index > 0 && !isDirectory)
                et_ftp_name.setSelection(0, index);
            else
                et_ftp_name.setSelection(str.length());
            et_ftp_name.setImeOptions(EditorInfo.IME_ACTION_DONE);
            et_ftp_name.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Utils.HideKeyboard(v);
                    return true;
                }
                return false;
            });
        }
        // With setCancelable(false), the dialog closes only through its buttons.
        new MaterialAlertDialogBuilder(activity)
                .setTitle(isDirectory ? R.string.str_title_server_rename_folder : R.string.str_title_server_rename_file)
                .setView(uiView)
                .setCancelable(false)
                .setNeutralButton(R.string.str_btn_cancel, (dialog, which) -> {
                    dialog.dismiss();
                })
                .setPositiveButton(R.string.str_btn_rename, (dialog, which) -> {
                    // Without the field there is no new name to read, so the dialog just closes.
                    if (et_ftp_name == null) {
                        dialog.dismiss();
                        return;
                    }
                    final String newFilename = et_ftp_name.getText().toString().trim();
                    // A blank or unchanged name after trimming sends nothing; the code-102 Bundle
                    // holds the old and new names but no type flag.
                    if (!newFilename.isEmpty() && !newFilename.equals(oldFilename)) {
                        final Bundle b = new Bundle();
                        b.putString("name", oldFilename);
                        b.putString("name_new", newFilename);
                        if (m_resultReceiver != null)
                            m_resultReceiver.send(102, b);
                    }
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Builds the message from the confirm text, the quoted name and, for folders, an extra warning
     * paragraph, then sends code 101 only when the delete button is pressed.
     */
    private void alertDelete(boolean isDirectory, @NonNull final String filename) {
        final Activity activity = AppApplication.getCurrentActivity();
        if (activity == null)
            return;
        StringBuilder text = new StringBuilder();
        text.append(activity.getString(R.string.str_msg_server_delete_confirm)).append("\n\n\"").append(filename).append("\"");
        if (isDirectory)
            text.append("\n\n").append(activity.getString(R.string.str_msg_server_delete_warn));
        new MaterialAlertDialogBuilder(activity)
                .setTitle(isDirectory ? R.string.str_title_server_delete_folder : R.string.str_title_server_delete_file)
                .setMessage(text.toString())
                .setCancelable(false)
                .setNeutralButton(R.string.str_btn_cancel, (dialog, which) -> {
                    dialog.dismiss();
                })
                .setPositiveButton(R.string.str_btn_delete, (dialog, which) -> {
                    final Bundle b = new Bundle();
                    b.putBoolean("type", isDirectory);
                    b.putString("name", filename);
                    if (m_resultReceiver != null)
                        m_resultReceiver.send(101, b);
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Holds the row views, looked up once for each inflated item.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_thumb, iv_menu;
        TextView tv_name, tv_size, tv_devide, tv_date;
        ConstraintLayout ll_folder;
        HorizontalScrollView ll_controls;
        TextView btn_delete, btn_modify, btn_transfer;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            iv_thumb = itemView.findViewById(R.id.iv_thumb);
            iv_menu = itemView.findViewById(R.id.iv_menu);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_size = itemView.findViewById(R.id.tv_size);
            tv_devide = itemView.findViewById(R.id.tv_devide);
            tv_date = itemView.findViewById(R.id.tv_date);
            ll_folder = itemView.findViewById(R.id.ll_folder);
            ll_controls = itemView.findViewById(R.id.ll_controls);
            btn_delete = itemView.findViewById(R.id.btn_delete);
            btn_modify = itemView.findViewById(R.id.btn_modify);
            btn_transfer = itemView.findViewById(R.id.btn_transfer);
        }

        /**
         * Attaches the item to the row and its three buttons so the shared listeners can find it.
         */
        void setAllTags(@NonNull classExplorer folder) {
            ll_folder.setTag(folder);
            btn_delete.setTag(folder);
            btn_modify.setTag(folder);
            btn_transfer.setTag(folder);
        }
    }
}
