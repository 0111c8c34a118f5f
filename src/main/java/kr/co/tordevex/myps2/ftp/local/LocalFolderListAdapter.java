/*
 * Shows local folder entries (classExplorer items) as RecyclerView rows, each with a horizontal
 * action menu and a selection checkbox that are normally hidden. Three int fields hold the UI
 * state: the highlighted row, the row whose menu is open, and whether selection mode is on.
 * onBindViewHolder redraws each row from those fields, so every handler changes a field and then
 * notifies the affected rows. Row taps, menu buttons and confirm dialogs turn user actions into
 * integer command codes with a Bundle of "name"/"type", sent through the
 * ServerMuxingResultReceiver for the receiver's owner to carry out. Position 0 is the
 * parent-folder row: it can never be selected or get a menu.
 */
package kr.co.tordevex.myps2.ftp.local;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.NumberFormat;

import kr.co.tordevex.myps2.AppApplication;
import kr.co.tordevex.myps2.ParentAdapter;
import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.ftp.MyFtpActivity;
import kr.co.tordevex.myps2.ftp.MyFtpUtils;
import kr.co.tordevex.myps2.ftp.ServerMuxingResultReceiver;
import kr.co.tordevex.myps2.ftp.classExplorer;
import kr.co.tordevex.myps2.utilsmy.Utils;

public class LocalFolderListAdapter extends ParentAdapter {

	/**
	 * Implemented by the host; it gets true when the parent row's menu is toggled and false when
	 * any other row's menu is toggled.
	 */
	public interface OnAdapterInteractionListener {
		void onShowEnterMenuButton(boolean isShow);
	}

	// Constants for UI states and identifiers
	private static final int INDEX_PARENT_FOLDER = 0;
	/**
	 * Sentinel for no row and for normal mode; it is compared with adapter positions, so it must
	 * stay outside the range of valid positions (0 and up).
	 */
	private static final int MODE_NORMAL = -1;
	/**
	 * Only ever stored in m_rowindex_delete; while it is set, menus cannot open and row taps flip
	 * isSelected instead of opening items.
	 */
	private static final int MODE_SELECTION_ACTIVE = 1000;

	private RecyclerView m_recyclerView;
	private OnAdapterInteractionListener m_interactionListener;

	// Row indices tracking the clicked row, the row with an open menu and the selection mode
	private int m_rowindex_click = MODE_NORMAL;
	/**
	 * Adapter position of the row whose menu is shown; the parent row sets it to -1000, which
	 * matches no position, so no menu appears, yet it is not MODE_NORMAL, so the next row tap only
	 * clears it.
	 */
	private int m_rowindex_longclick = MODE_NORMAL;
	/**
	 * Holds either MODE_NORMAL or MODE_SELECTION_ACTIVE.
	 */
	private int m_rowindex_delete = MODE_NORMAL;

	/**
	 * Target of every command code; each send checks for null, so with no receiver the actions are
	 * silently dropped.
	 */
	private final ServerMuxingResultReceiver m_resultReceiver;

	public <T> LocalFolderListAdapter(T p_content_list, ServerMuxingResultReceiver resultReceiver) {
		super(p_content_list);
		m_resultReceiver = resultReceiver;
		// Ids come from getItemId, which lets RecyclerView keep rows matched across
		// notifyDataSetChanged calls.
		setHasStableIds(true);
	}

	public RecyclerView getRecyclerView() {
		return m_recyclerView;
	}

	public void setOnAdapterInteractionListener(OnAdapterInteractionListener listener) {
		m_interactionListener = listener;
	}

	@Override
	public long getItemId(int position) {
		classExplorer item = (classExplorer) contentItem(position);
		// A missing item yields -1, the value RecyclerView uses as NO_ID.
		return (item == null) ? -1 : item.getStableId();
	}

	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		// Kept so the delayed scroll in toggleEditMenu can look up holders; it is cleared on
		// detach so that posted callback returns early.
		m_recyclerView = recyclerView;
	}

	@Override
	public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		m_recyclerView = null;
	}

	@Override
	public int getItemCount() {
		return contentSize();
	}

	public void resetRowIndex() {
		m_rowindex_click = m_rowindex_longclick = m_rowindex_delete = MODE_NORMAL;
	}

	public void resetRowIndexDel() {
		// Unlike resetRowIndex, this leaves selection mode as it is.
		m_rowindex_click = m_rowindex_longclick = MODE_NORMAL;
	}

	/**
	 * Opens the menu on the holder's row, or closes it if that row's menu is already open, and
	 * marks the row as clicked. Example: menu open on row 3, long press on row 5 gives longclick =
	 * 5 and click = 5, and rows 3, the old clicked row and 5 are rebound.
	 */
	private void toggleEditMenu(final ViewHolder holder) {
		final int index = holder.getBindingAdapterPosition();

		// Ignored in selection mode and for holders that are no longer bound to a position.
		if (m_rowindex_delete == MODE_SELECTION_ACTIVE || index == RecyclerView.NO_POSITION) {
			return;
		}

		if (index == INDEX_PARENT_FOLDER) {
			m_rowindex_longclick = -1000;
			if (m_interactionListener != null) m_interactionListener.onShowEnterMenuButton(true);
			notifyDataSetChanged();
			return;
		}

		int lastOpened = m_rowindex_longclick;
		int lastClicked = m_rowindex_click;

		// Trigger menu button visibility listener
		if (m_interactionListener != null) m_interactionListener.onShowEnterMenuButton(false);

		// Toggle logic
		m_rowindex_longclick = (lastOpened == index) ? MODE_NORMAL : index;
		m_rowindex_click = index;

		// Both previous rows must be rebound, or their menu and highlight would stay drawn because
		// binding reads these fields.
		if (lastOpened != MODE_NORMAL) notifyItemChanged(lastOpened);
		if (lastClicked != MODE_NORMAL) notifyItemChanged(lastClicked);
		notifyItemChanged(index);

		// Closing a menu needs no scrolling.
		if (m_rowindex_longclick == MODE_NORMAL) return;

		// Scroll logic to ensure the expanded menu is visible
		holder.itemView.postDelayed(() -> {
			if (m_recyclerView == null) return;
			RecyclerView.ViewHolder found = m_recyclerView.findViewHolderForAdapterPosition(index);

			if (found instanceof ViewHolder) {
				ViewHolder vh = (ViewHolder) found;
				m_recyclerView.requestChildRectangleOnScreen(vh.itemView,
						new Rect(0, 0, vh.itemView.getWidth(), vh.itemView.getHeight()), false);

				vh.ll_controls_menu.post(() -> {
					Rect ctrlRect = new Rect();
					vh.ll_controls_menu.getGlobalVisibleRect(ctrlRect);

					Rect listRect = new Rect();
					m_recyclerView.getGlobalVisibleRect(listRect);

					// Both rects are in screen coordinates: a menu bottom below the list's bottom
					// or at 0 or less is offscreen, and a visible height smaller than its full
					// height means it is clipped.
					boolean isBottomHidden = ctrlRect.bottom > listRect.bottom || ctrlRect.bottom <= 0;
					boolean isPartialVisible = ctrlRect.height() < vh.ll_controls_menu.getHeight();

					if (isBottomHidden || isPartialVisible) {
						// Example: menu bottom 1900, list bottom 1800 gives a scroll of 100 + 150
						// = 250 px; otherwise it scrolls by the menu height plus 100.
						int scrollVal = (ctrlRect.bottom > listRect.bottom) ? (ctrlRect.bottom - listRect.bottom + 150) :
							(vh.ll_controls_menu.getHeight() + 100);
						m_recyclerView.smoothScrollBy(0, scrollVal);
					}
				});
			}
		}, 250);
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// One listener is shared by every menu button of this holder; it reads the item from the
		// view tag set in setAllTags at bind time, so it always acts on the currently bound entry.
		final ViewHolder holder = new ViewHolder(createContentView(parent, viewType, R.layout.server_ftp_local_item));

		// Single shared listener for menu actions
		View.OnClickListener menuClickListener = v -> {
			final classExplorer item = (classExplorer) v.getTag();
			if (item == null) return;

			final int id = v.getId();
			final boolean isDir = item.isDirectory;
			final String name = item.name;

			// Rename, delete and copy first show a confirm dialog; transfer, zip and unzip send
			// their code at once, and execute is only sent for files.
			if (id == R.id.btn_delete) alertDelete(isDir, name);
			else if (id == R.id.btn_modify) alertRename(isDir, name);
			else if (id == R.id.btn_transfer) sendBundle(103, isDir, name);
			else if (id == R.id.btn_exec && !isDir) sendBundle(104, false, name);
			else if (id == R.id.btn_menu_copy) alertCopy(isDir, name);
			else if (id == R.id.btn_menu_zip) sendBundle(500, isDir, name);
			else if (id == R.id.btn_menu_unzip) sendBundle(601, isDir, name);
		};

		// Assign listeners
		holder.btn_delete.setOnClickListener(menuClickListener);
		holder.btn_modify.setOnClickListener(menuClickListener);
		holder.btn_transfer.setOnClickListener(menuClickListener);
		holder.btn_exec.setOnClickListener(menuClickListener);
		holder.btn_menu_copy.setOnClickListener(menuClickListener);
		holder.btn_menu_zip.setOnClickListener(menuClickListener);
		holder.btn_menu_unzip.setOnClickListener(menuClickListener);

		// Item click: closes an open menu, toggles selection or opens the item
		holder.ll_folder.setOnClickListener(v -> {
			// While any menu is open, a tap only closes it and does not open the tapped row.
			if (m_rowindex_longclick != MODE_NORMAL) {
				int opened = m_rowindex_longclick;
				m_rowindex_longclick = MODE_NORMAL;
				notifyItemChanged(opened);
			} else {
				int currentIndex = holder.getBindingAdapterPosition();
				classExplorer item = (classExplorer) v.getTag();

				if (item == null || currentIndex == RecyclerView.NO_POSITION) return;

				// In selection mode, tapping the parent row leaves selection mode rather than
				// selecting it.
				if (m_rowindex_delete == MODE_SELECTION_ACTIVE) {
					if (currentIndex > 0) {
						item.isSelected = !item.isSelected;
						notifyItemChanged(currentIndex);
					} else {
						exitSelectionMode();
					}
				} else {
					handleItemClick(currentIndex, item);
				}
			}
		});

		// Menu button click: toggles menu display
		holder.iv_menu.setOnClickListener(v -> toggleEditMenu(holder));

		// Long click: toggles menu display
		holder.ll_folder.setOnLongClickListener(v -> {
			toggleEditMenu(holder);
			return true;
		});

		return holder;
	}

	/**
	 * The receiver gets "type" (true for a folder) and "name" under the given command code.
	 */
	private void sendBundle(int cmd, boolean isDir, String name) {
		if (m_resultReceiver != null) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("type", isDir);
			bundle.putString("name", name);
			m_resultReceiver.send(cmd, bundle);
		}
	}

	public boolean isSelectionMode() {
		return m_rowindex_delete == MODE_SELECTION_ACTIVE;
	}

	public void enterSelectionMode() {
		m_rowindex_delete = MODE_SELECTION_ACTIVE;
		m_rowindex_longclick = MODE_NORMAL; // Close menu when entering selection

		// The activity is only told about the mode change when it is a MyFtpActivity.
		Activity currentActivity = AppApplication.getCurrentActivity();
		if (currentActivity instanceof MyFtpActivity) {
			((MyFtpActivity) currentActivity).setVisibilityLocalDelete();
		}
		notifyDataSetChanged();
	}

	public void exitSelectionMode() {
		m_rowindex_delete = MODE_NORMAL;
		Activity currentActivity = AppApplication.getCurrentActivity();
		if (currentActivity instanceof MyFtpActivity) {
			((MyFtpActivity) currentActivity).requestSelectReset();
		}
		notifyDataSetChanged();
	}

	/**
	 * Highlights the row; only directories send code 100 with their name, and files are just
	 * highlighted.
	 */
	private void handleItemClick(int index, classExplorer item) {
		m_rowindex_click = index;
		m_rowindex_longclick = MODE_NORMAL;

		if (item.isDirectory && m_resultReceiver != null) {
			Bundle bundle = new Bundle();
			bundle.putString("name", item.name);
			m_resultReceiver.send(100, bundle);
		}
		notifyDataSetChanged();
	}

	/**
	 * Updates thumbnail and file size text based on classExplorer properties.
	 */
	private void updateThumbnailAndSize(ViewHolder holder, classExplorer item) {
		// With no thumbnail view the whole update is skipped, including the size text and the
		// exec/unzip buttons.
		if (holder.iv_thumb == null) return;

		if (item.isDirectory) {
			if (item.isParent) {
				holder.tv_size.setVisibility(View.GONE);
				holder.tv_devide.setVisibility(View.GONE);
				holder.iv_thumb.setBackgroundResource(R.drawable.button_ftp_folder_parent);
			} else {
				// A count of zero or less shows the empty-folder text; the divider is only shown
				// when a count is displayed.
				if (item.count <= 0) {
					holder.tv_size.setText(holder.tv_size.getContext().getString(R.string.str_folder_empty));
				} else {
					// Uses the default locale's grouping, e.g. 1234 becomes "1,234" in an English
					// locale.
					String formatted = NumberFormat.getInstance().format(item.count);
					holder.tv_size.setText(holder.tv_size.getContext().getString(R.string.str_items_count, formatted));
					holder.tv_devide.setVisibility(View.VISIBLE);
				}
				holder.tv_size.setVisibility(View.VISIBLE);
				holder.iv_thumb.setBackgroundResource(R.drawable.button_ftp_folder_local);
			}
			holder.btn_exec.setVisibility(View.GONE);
			holder.btn_menu_unzip.setVisibility(View.GONE);
		} else {
			String fileSize = Formatter.formatFileSize(holder.tv_size.getContext(), item.fileSize);
			holder.tv_size.setText(fileSize);

			if (item.isZip) {
				holder.btn_exec.setVisibility(View.GONE);
				holder.btn_menu_unzip.setVisibility(View.VISIBLE);
				holder.iv_thumb.setBackgroundResource(R.drawable.button_ftp_zip_local);
			} else {
				holder.btn_exec.setVisibility(View.VISIBLE);
				holder.btn_menu_unzip.setVisibility(View.GONE);
				holder.iv_thumb.setBackgroundResource(R.drawable.button_ftp_file_local);
			}
		}
		// Clears any bitmap so the background drawable set above is what shows.
		holder.iv_thumb.setImageBitmap(null);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// Reads the binding position instead of the position parameter and skips holders that have
		// none.
		final int currentIndex = holder.getBindingAdapterPosition();
		if (currentIndex == RecyclerView.NO_POSITION) return;

		final ViewHolder holder2 = (ViewHolder) holder;
		final classExplorer object = (classExplorer) contentItem(currentIndex);
		if (object == null) return;

		holder2.setAllTags(object);
		holder2.tv_name.setText(object.name);
		holder2.tv_date.setText(MyFtpUtils.getDateTimeToString(object.date));

		updateThumbnailAndSize(holder2, object);

		// UI Selection/Highlighting logic
		holder2.ll_folder.setSelected(m_rowindex_click == currentIndex);
		// Rows that are not clicked get a transparent background, so recycled views lose an old
		// highlight.
		holder2.ll_folder.setBackgroundColor(m_rowindex_click == currentIndex ? 0xFFFFF8E1 : Color.TRANSPARENT);

		updateControlVisibility(holder2, currentIndex);
	}

	/**
	 * Selection mode takes priority: it shows checkboxes on rows above 0 and never a menu;
	 * otherwise only the row in m_rowindex_longclick shows its menu.
	 */
	private void updateControlVisibility(final ViewHolder holder, int index) {
		// Default states
		holder.ll_controls_menu.setVisibility(View.GONE);
		holder.cb_delete_select.setVisibility(View.GONE);

		if (m_rowindex_delete == MODE_SELECTION_ACTIVE) {
			// Show checkbox for item selection
			if (index > 0) {
				holder.cb_delete_select.setVisibility(View.VISIBLE);
				holder.cb_delete_select.setChecked(((classExplorer) contentItem(index)).isSelected);
			}
		} else if (m_rowindex_longclick == index) {
			// Show and animate the horizontal menu
			holder.ll_controls_menu.setVisibility(View.VISIBLE);
			// Posted so it runs after layout; it scrolls 100 px right and back after 500 ms,
			// showing that the menu scrolls sideways.
			holder.ll_controls_menu.post(() -> {
				holder.ll_controls_menu.smoothScrollTo(100, 0);
				holder.ll_controls_menu.postDelayed(() -> holder.ll_controls_menu.smoothScrollTo(0, 0), 500);
			});
		} else {
			holder.ll_controls_menu.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends code 102 with the old and new names only when the trimmed new name is non-empty and
	 * differs from the old one.
	 */
	private void alertRename(boolean isDirectory, final String name) {
		final Activity activity = AppApplication.getCurrentActivity();
		if (activity == null) return;

		View view = activity.getLayoutInflater().inflate(R.layout.server_ftp_rename_dialog, null);
		final EditText etName = view.findViewById(R.id.et_ftp_name);
		if (etName != null) {
			etName.setText(name);
			etName.setSelection(etName.getText().length());
			etName.setImeOptions(EditorInfo.IME_ACTION_DONE);
			etName.setOnEditorActionListener((v, actionId, event) -> {
				// The Done key only hides the keyboard; the rename still needs the positive
				// button.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					Utils.HideKeyboard(v);
					return true;
				}
				return false;
			});
		}

		new MaterialAlertDialogBuilder(activity)
			.setTitle(isDirectory ? R.string.str_title_rename_folder : R.string.str_title_rename_file)
			.setView(view)
			.setCancelable(false)
			.setNeutralButton(R.string.str_btn_cancel, (dialog, id) -> dialog.dismiss())
			.setPositiveButton(R.string.str_btn_rename, (dialog, id) -> {
				if (etName != null) {
					String newName = etName.getText().toString().trim();
					if (!newName.isEmpty() && !newName.equals(name)) {
						Bundle bundle = new Bundle();
						bundle.putString("name", name);
						bundle.putString("name_new", newName);
						if (m_resultReceiver != null) m_resultReceiver.send(102, bundle);
					}
				}
				dialog.dismiss();
			}).show();
	}

	private void alertDelete(boolean isDirectory, final String name) {
		final Activity activity = AppApplication.getCurrentActivity();
		if (activity == null) return;

		// The message is the prompt, a blank line and the quoted name, plus a warning for folders.
		StringBuilder builder = new StringBuilder();
		builder.append(activity.getString(R.string.str_msg_local_delete_target))
			.append("\n\n")
			.append("\"").append(name).append("\"");

		if (isDirectory) {
			builder.append("\n\n").append(activity.getString(R.string.str_msg_local_delete_folder_warn));
		}

		new MaterialAlertDialogBuilder(activity)
			.setTitle(isDirectory ? R.string.str_title_local_delete_folder : R.string.str_title_local_delete_file)
			.setMessage(builder.toString())
			.setCancelable(false)
			.setNeutralButton(R.string.str_btn_cancel, (dialog, id) -> dialog.dismiss())
			.setPositiveButton(R.string.str_btn_delete, (dialog, id) -> {
				Bundle bundle = new Bundle();
				bundle.putBoolean("type", isDirectory);
				bundle.putString("name", name);
				if (m_resultReceiver != null) m_resultReceiver.send(101, bundle);
				dialog.dismiss();
			}).show();
	}

	private void alertCopy(boolean isDirectory, final String name) {
		final Activity activity = AppApplication.getCurrentActivity();
		if (activity == null) return;

		// From Android 10 on, no runtime write permission is checked; older versions need
		// WRITE_EXTERNAL_STORAGE before the copy dialog appears.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			String message = String.format("%s\n\n\"%s\"", activity.getString(R.string.str_msg_copy_confirm), name);

			new MaterialAlertDialogBuilder(activity)
				.setTitle(R.string.str_title_copy_to_download)
				.setMessage(message)
				.setCancelable(false)
				.setNeutralButton(R.string.str_btn_cancel, (dialog, id) -> dialog.dismiss())
				.setPositiveButton(R.string.str_btn_save_to_device, (dialog, id) -> {
					Bundle bundle = new Bundle();
					bundle.putBoolean("type", isDirectory);
					bundle.putString("name", name);
					if (m_resultReceiver != null) m_resultReceiver.send(206, bundle);
					dialog.dismiss();
				}).show();
		} else {
			// If a rationale is due, the user is sent to the app's settings page; otherwise
			// permission is requested with code 24, and in both paths the copy dialog is not
			// shown, so copy must be tapped again once permission is granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				new MaterialAlertDialogBuilder(activity)
					.setTitle(R.string.dialog_storage_permission_title)
					.setMessage(R.string.dialog_storage_permission_message)
					.setNeutralButton(R.string.str_btn_close, null)
					.setPositiveButton(R.string.btn_go_to_settings, (dialog, id) -> {
						try {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.parse("package:" + activity.getPackageName());
							intent.setData(uri);
							activity.startActivity(intent);
						} catch (Exception e) {
							// Failure to open settings is reported as a snackbar with the
							// exception's message.
							Utils.ShowSnackbar(e.getLocalizedMessage(), 0);
						}
					}).show();
			} else {
				ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 24);
			}
		}
	}

	static class ViewHolder extends RecyclerView.ViewHolder {

		ImageView iv_thumb;
		ImageView iv_menu;
		TextView tv_name;
		TextView tv_size;
		TextView tv_devide;
		TextView tv_date;
		ConstraintLayout ll_folder;
		HorizontalScrollView ll_controls_menu;
		TextView btn_menu_copy;
		TextView btn_menu_zip;
		TextView btn_menu_unzip;
		TextView btn_delete;
		TextView btn_modify;
		TextView btn_transfer;
		TextView btn_exec;
		CheckBox cb_delete_select;

		public ViewHolder(View itemView) {
			super(itemView);
			this.iv_thumb = itemView.findViewById(R.id.iv_thumb);
			this.iv_menu = itemView.findViewById(R.id.iv_menu);
			this.tv_name = itemView.findViewById(R.id.tv_name);
			this.tv_size = itemView.findViewById(R.id.tv_size);
			this.tv_devide = itemView.findViewById(R.id.tv_devide);
			this.tv_date = itemView.findViewById(R.id.tv_date);

			this.ll_folder = itemView.findViewById(R.id.ll_folder);
			this.ll_controls_menu = itemView.findViewById(R.id.ll_controls_menu);
			this.btn_menu_copy = itemView.findViewById(R.id.btn_menu_copy);
			this.btn_menu_zip = itemView.findViewById(R.id.btn_menu_zip);
			this.btn_menu_unzip = itemView.findViewById(R.id.btn_menu_unzip);
			this.btn_delete = itemView.findViewById(R.id.btn_delete);
			this.btn_modify = itemView.findViewById(R.id.btn_modify);
			this.btn_transfer = itemView.findViewById(R.id.btn_transfer);
			this.btn_exec = itemView.findViewById(R.id.btn_exec);
			this.cb_delete_select = itemView.findViewById(R.id.cb_delete_select);
		}

		// Helper to set tags in bulk
		void setAllTags(classExplorer item) {
			ll_folder.setTag(item);
			btn_delete.setTag(item);
			btn_modify.setTag(item);
			btn_transfer.setTag(item);
			btn_exec.setTag(item);
			btn_menu_copy.setTag(item);
			btn_menu_zip.setTag(item);
			btn_menu_unzip.setTag(item);
		}
	}
}
