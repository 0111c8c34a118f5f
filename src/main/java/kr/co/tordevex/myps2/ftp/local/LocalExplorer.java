/*
 * Runs the local-file pane of an FTP screen: it lists the current local folder into a shared list
 * shown by LocalFolderListAdapter, and performs create, delete, rename, open, copy-in from content
 * URIs, copy-out to Downloads, upload to the FTP server, 7z compression and archive extraction.
 * Most actions are sent as a request code plus a Bundle through m_localResultReceiver into
 * onReceiveResult. That method opens the progress dialog, runs executeFtpTask on an RxJava IO
 * thread under mStateLock and passes the FetchResult to updateUI on the main thread.
 * m_is_request_once lets one operation run at a time, m_is_cancel is raised by cancelling the
 * dialog and polled by the copy, upload and archive loops, and mProgress receives their messages
 * and percentages. An unzip starts as code 601, which checks for encryption and may ask for a
 * password before re-sending the work as code 501; init must run first because it attaches the
 * control that supplies the local and remote paths.
 */
package kr.co.tordevex.myps2.ftp.local;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kr.co.tordevex.myps2.AppApplication;
import kr.co.tordevex.myps2.MyProgressDialog;
import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.editor.MyEditorActivity;
import kr.co.tordevex.myps2.editor.texteditor.MimeTypes;
import kr.co.tordevex.myps2.ftp.MyFtpActivity;
import kr.co.tordevex.myps2.ftp.MyFtpControl;
import kr.co.tordevex.myps2.ftp.MyFtpUtils;
import kr.co.tordevex.myps2.ftp.ServerMuxingResultReceiver;
import kr.co.tordevex.myps2.ftp.classExplorer;
import kr.co.tordevex.myps2.ftp.classZipItem;
import kr.co.tordevex.myps2.utilsmy.Utils;

import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.IArchiveOpenCallback;
import net.sf.sevenzipjbinding.IArchiveOpenVolumeCallback;
import net.sf.sevenzipjbinding.ICryptoGetTextPassword;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.IOutCreateArchive7z;
import net.sf.sevenzipjbinding.IOutCreateCallback;
import net.sf.sevenzipjbinding.IOutItem7z;
import net.sf.sevenzipjbinding.ISequentialInStream;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.OutItemFactory;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.impl.RandomAccessFileOutStream;
import net.sf.sevenzipjbinding.impl.VolumedArchiveInStream;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Receives the request codes sent through m_localResultReceiver in onReceiveResult, so buttons,
 * dialogs and other screens start work here just by sending a code and a Bundle with keys such as
 * "name", "type", "content", "password" or "name_new". The same object also owns the progress
 * dialog, the cancel flag and the one-at-a-time guard that all those operations share.
 */
public class LocalExplorer implements ServerMuxingResultReceiver.Receiver {

    /**
     * Chooses the RAR multi-volume path in executeFtpTask case 501. It matches the whole name,
     * ignoring case, when it ends in ".partN.rar" or ".zN": "movie.part1.rar" and "data.z01"
     * match, while "movie.rar" does not and falls through to the other checks.
     */
    private static final Pattern RAR_VOLUME_PATTERN = Pattern.compile(".*\\.part\\d+\\.rar$|.*\\.z\\d+$", Pattern.CASE_INSENSITIVE);
    /**
     * Marks the first volume of a split 7z or zip set, such as "backup.7z.001" or "pics.zip.001".
     * Only the ".001" volume matches, so "backup.7z.002" is sent to the single-archive extractor
     * instead.
     */
    private static final Pattern SEVENZIP_VOLUME_PATTERN = Pattern.compile(".*\\.(7z|zip)\\.001$", Pattern.CASE_INSENSITIVE);
    /**
     * Archive extensions from MyFtpUtils.MIME_ARCHIVE, used by isArchiveFile to set the isZip flag
     * on each listed entry. Lookups use the lowercased extension, so only lowercase entries of
     * that array can match.
     */
    private static final Set<String> ARCHIVE_SET = new HashSet<>(Arrays.asList(MyFtpUtils.MIME_ARCHIVE));
    /**
     * The live list the adapter draws from: init hands this same object to LocalFolderListAdapter,
     * so every refresh clears and refills it in place instead of assigning a new list. When filled
     * from fetchLocalFiles its first row is the ".." entry, which the selection helpers skip.
     */
    public List<classExplorer> m_listLocalExplorer;
    private MyFtpControl mMyFtpControl;
    private ServerMuxingResultReceiver m_remoteResultReceiver;
    /**
     * Cancel flag for the running operation. The progress dialog's cancel listener sets it,
     * showProgressDialog clears it when a new dialog opens, and the error handlers clear it again;
     * the copy, upload and archive loops on the IO thread poll it between blocks or files.
     */
    private boolean m_is_cancel = false;
    /**
     * Busy guard that lets only one operation run at a time: a request that arrives while it is
     * set is dropped, not queued. The paths that set it clear it again in their success, error or
     * finally handlers.
     */
    private boolean m_is_request_once = false;
    private final ServerMuxingResultReceiver m_localResultReceiver;
    private MyProgressDialog mProgress;
    private final Handler mUIHandler;
    /**
     * Lock held by onReceiveResult around executeFtpTask, so the background bodies of two requests
     * do not overlap.
     */
    private final Object mStateLock = new Object();
    /**
     * Time the current progress dialog was shown, read by dismissProgressDialog to keep the dialog
     * up for at least 200 ms.
     */
    private long mShowTime = 0;
    /**
     * Holds the background subscriptions started here; requestClose clears it, disposing any that
     * are still running.
     */
    private final CompositeDisposable mDisposable = new CompositeDisposable();
    private LocalFolderListAdapter mLocalFolderListAdapter;
    /**
     * Sort direction for the local list: false lists names ascending, true descending, with
     * folders before files either way. requestSort toggles it.
     */
    private boolean m_is_sort = false;
    /**
     * State of the select-all toggle. Each listing resets it to false, since a fresh snapshot
     * starts with nothing selected.
     */
    private boolean m_is_delete = false;
    /**
     * Folder that fetchLocalFiles actually lists. It is taken from the control's current local
     * path only on a non-forced listing, so a forced refresh (force true) lists this same folder
     * again.
     */
    private String m_szFilePath = "";
    /**
     * Entries of the 7z archive being built, filled by p7zipCmd and read by index in
     * MyCreateCallback; the item count passed to createArchive is its size, and it is emptied
     * again once creation ends.
     */
    private final ArrayList<classZipItem> m_listZipItems = new ArrayList<>();

    /**
     * Creates the local receiver on the caller's UI handler and registers this object on it, so
     * codes sent through getResultReceiver reach onReceiveResult. The list starts empty; init
     * triggers the first listing.
     */
    public LocalExplorer(Handler uiHandler) {
        mUIHandler = uiHandler;
        m_localResultReceiver = new ServerMuxingResultReceiver(uiHandler);
        m_localResultReceiver.setReceiver(this);
        m_listLocalExplorer = new ArrayList<>();
    }

    public ServerMuxingResultReceiver getResultReceiver() {
        return m_localResultReceiver;
    }

    /**
     * Returns null when init has not attached a control; the upload helpers check for that null
     * and return early.
     */
    private FTPClient getFtpControl() {
        return mMyFtpControl != null ? mMyFtpControl.getFTPClient() : null;
    }

    /**
     * True only when a control exists and reports an FTP client; requestRemoteListFiles uses it to
     * skip remote refreshes otherwise.
     */
    private boolean isFtpClient() {
        return mMyFtpControl != null && mMyFtpControl.isFTPClient();
    }

    /**
     * 初始化本地列表
     */
    public void init(final RecyclerView localLst, final View selectLayout, final MyFtpControl myFtpControl, final ServerMuxingResultReceiver remoteResultReceiver) {
        // Stores the control and the remote pane's receiver before anything else, because the
        // listing requested at the end already reads paths from the control. The adapter and the
        // selection bar are set up only when a RecyclerView is given.
        mMyFtpControl = myFtpControl;
        m_remoteResultReceiver = remoteResultReceiver;
        if (localLst != null) {
            localLst.setLayoutManager(new LinearLayoutManager(localLst.getContext()));
            mLocalFolderListAdapter = new LocalFolderListAdapter(m_listLocalExplorer, m_localResultReceiver);
            localLst.setAdapter(mLocalFolderListAdapter);
            // The adapter reports whether any row is selected; selectLayout is shown while one is
            // and hidden otherwise. Tapping selectLayout hides it and switches the adapter into
            // selection mode.
            mLocalFolderListAdapter.setOnAdapterInteractionListener(isSelect -> {
                if (isSelect) {
                    selectLayout.setVisibility(View.VISIBLE);
                } else {
                    selectLayout.setVisibility(View.GONE);
                }
            });
            selectLayout.setOnClickListener(v -> {
                selectLayout.setVisibility(View.GONE);
                mLocalFolderListAdapter.enterSelectionMode();
            });
        }
        // Sends code 100 with no bundle, so the first listing runs through onReceiveResult on the
        // IO thread like every later refresh.
        requestListFiles();
    }

    public boolean isSelectionMode() {
        return mLocalFolderListAdapter.isSelectionMode();
    }

    public void exitSelectionMode() {
        mLocalFolderListAdapter.exitSelectionMode();
    }

    /**
     * Full refresh after the list contents changed: resets the adapter's row numbering, redraws,
     * scrolls to the top and asks the FTP activity to update its storage figure. Returns at once
     * when no adapter exists yet.
     */
    public void localNotifyDataSetChanged() {
        if (mLocalFolderListAdapter == null) return;
        mLocalFolderListAdapter.resetRowIndex();
        mLocalFolderListAdapter.notifyDataSetChanged();
        final RecyclerView recyclerView = mLocalFolderListAdapter.getRecyclerView();
        if (recyclerView != null) {
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                // Posted so the scroll runs after the RecyclerView has processed the data change
                // instead of acting on the old layout.
                recyclerView.post(() -> {
                    linearLayoutManager.scrollToPositionWithOffset(0, 0);
                });
            }
        }
        Activity activity = AppApplication.getCurrentActivity();
        if (activity instanceof MyFtpActivity) {
            ((MyFtpActivity) activity).refreshStorageSize();
        }
    }

    /**
     * Lighter refresh used after deleting selected items: it resets rows with the delete-specific
     * reset and redraws, but does not scroll or touch the storage figure.
     */
    public void localDeleteNotifyDataSetChanged() {
        if (mLocalFolderListAdapter != null) {
            mLocalFolderListAdapter.resetRowIndexDel();
            mLocalFolderListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws only, keeping row numbering and scroll position; used when just selection flags
     * changed.
     */
    public void localOnlyNotifyDataSetChanged() {
        if (mLocalFolderListAdapter != null) {
            mLocalFolderListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tears down the pane: drops the control's local path, empties the shared list, redraws it and
     * disposes any running background work.
     */
    public void requestClose() {
        if (mMyFtpControl != null) mMyFtpControl.removeLocalPath();
        if (m_listLocalExplorer != null) m_listLocalExplorer.clear();
        localNotifyDataSetChanged();
        mDisposable.clear();
    }

    /**
     * These three path getters return an empty string when no control is attached, so "%s/%s"
     * formatting with them then yields just "/name".
     */
    private String getRootLocalPath() {
        return mMyFtpControl != null ? mMyFtpControl.getRootLocalPath() : "";
    }

    private String getLocalPath() {
        return mMyFtpControl != null ? mMyFtpControl.getCurrentLocalPath() : "";
    }

    private String getRemotePath() {
        return mMyFtpControl != null ? mMyFtpControl.getCurrentRemotePath() : "";
    }

    /**
     * Flips the name order and re-lists through code 100; the return value is the new state, true
     * meaning descending.
     */
    public boolean requestSort() {
        m_is_sort = !m_is_sort;
        requestListFiles();
        return m_is_sort;
    }

    /**
     * 触发远程文件列表刷新
     */
    public void requestRemoteListFiles() {
        // Sends code 99 to the remote pane's receiver, not to this one, and only when an FTP
        // client is active. Background tasks call it after changing files so the remote list can
        // refresh too.
        if (!isFtpClient()) return;
        // 使用 m_remoteResultReceiver 安全调用
        if (m_remoteResultReceiver != null) m_remoteResultReceiver.send(99, null);
    }

    /**
     * 刷新本地文件列表
     */
    public void requestListFiles() {
        // 触发 onReceiveResult 自身的 req_code = 100
        if (m_localResultReceiver != null) m_localResultReceiver.send(100, null);
    }

    /**
     * 滚动到列表顶部
     */
    public void requestUpFolder(View view) {
        // Scrolls the list to the top, or, when row 0 is already fully visible, shows the
        // already-at-top hint anchored on view instead. Needs the adapter that init creates.
        final RecyclerView recyclerView = mLocalFolderListAdapter.getRecyclerView();
        if (recyclerView != null) {
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int firstVisibleItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                if (firstVisibleItemPosition == 0) {
                    Utils.showStartGuide(view, R.string.str_msg_already_at_top, 1500, null);
                } else {
                    linearLayoutManager.scrollToPosition(0);
                }
            }

        }
    }

    /**
     * 内部辅助方法：获取本地文件列表数据
     */
    private List<classExplorer> fetchLocalFiles(boolean force, String szPath) {
        // Builds a fresh snapshot of the listed folder without touching the shared list, and
        // returns null when there is no control or addLocalPath rejects szPath. force false first
        // adopts the control's current local path; force true keeps m_szFilePath. The snapshot
        // starts with a ".." entry, then the sorted entries numbered from 1: folders "A" and "c"
        // and file "b.txt" in ascending order become A=1, c=2, b.txt=3.
        if (mMyFtpControl != null && mMyFtpControl.addLocalPath(szPath)) {
            if (!force) m_szFilePath = getLocalPath();
            List<classExplorer> snapshot = new ArrayList<>();

            try {
                // Every listing resets the select-all state, since the new snapshot has no
                // selected rows.
                m_is_delete = false;
                // listFiles gives null for an unreadable or non-directory path; the snapshot then
                // holds only the ".." entry.
                File[] files = new File(m_szFilePath).listFiles();
                snapshot.add(new classExplorer(true, "..", 0, 0));

                if (files != null) {
                    FileComparator comparator = new FileComparator(FileComparator.SORT_BY_NAME, m_is_sort);
                    List<File> sortedFiles = Arrays.stream(files).sorted(comparator).collect(Collectors.toList());
                    for (int i = 0; i < sortedFiles.size(); i++) {
                        classExplorer entry = mapToFileItem(sortedFiles.get(i));
                        entry.nNo = i + 1;
                        snapshot.add(entry);
                    }
                }

            } catch (Exception e) {
                // A failure while sorting or mapping keeps the entries already added, so a partial
                // snapshot is returned rather than null.
                e.printStackTrace();
            }
            return snapshot;
        } else return null;
    }

    /**
     * For folders, count is the number of direct children, or 0 when they cannot be listed; files
     * keep count unset. isZip comes from the extension only, not from the content.
     */
    private classExplorer mapToFileItem(File file) {
        classExplorer entry = new classExplorer(file.isDirectory(), file.getName(), file.length(), file
                .lastModified());
        if (entry.isDirectory) {
            String[] list = file.list();
            entry.count = list != null ? list.length : 0;
        }
        entry.isZip = isArchiveFile(entry.name);
        return entry;
    }

    /**
     * Uses the text after the last dot: "a.tar.gz" yields "gz", and "report.ZIP" becomes "zip"
     * before the lookup. Names without a dot are never archives, and a trailing dot leaves an
     * empty extension.
     */
    private boolean isArchiveFile(String fileName) {
        if (fileName == null || !fileName.contains(".")) return false;
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        return ARCHIVE_SET.contains(extension);
    }

    /**
     * 扫描本地文件夹列表，并更新UI
     */
    public void localListFiles(boolean force, String szPath) {
        // Synchronous variant that also fills the shared list. The list is cleared even when the
        // fetch returns null, so a rejected path leaves it empty. Only the storage-size refresh is
        // posted to the UI handler; the caller still has to notify the adapter.
        if (m_listLocalExplorer == null) return;

        List<classExplorer> snapshot = fetchLocalFiles(force, szPath);

        // 数据回填
        m_listLocalExplorer.clear();
        Optional.ofNullable(snapshot).ifPresent(m_listLocalExplorer::addAll);

        mUIHandler.post(() -> {
            Activity activity = AppApplication.getCurrentActivity();
            if (activity instanceof MyFtpActivity) {
                ((MyFtpActivity) activity).refreshStorageSize();
            }
        });
    }

    /**
     * 扫描本地文件夹列表，并返回扫描结果
     */
    // 外部线程调用的版本，只返回数据，不干扰主线程
    public List<classExplorer> getLocalFileList(boolean force, String szPath) {
        // Used by executeFtpTask on the IO thread: it returns the snapshot only, and updateUI
        // later copies it into the shared list on the main thread.
        return fetchLocalFiles(force, szPath);
    }

    /**
     * 当列表为空时，重置操作状态
     */
    private boolean checkListEmpty() {
        // Fewer than two rows means at most the ".." entry, so there is nothing to select; the
        // activity's selection UI is reset and the caller stops.
        if (m_listLocalExplorer.size() < 2) {
            Activity activity = AppApplication.getCurrentActivity();
            if (activity != null && activity instanceof MyFtpActivity) {
                ((MyFtpActivity) activity).requestSelectReset();
            }
            return true;
        }
        return false;
    }

    /**
     * Clears every selection and the select-all state, then does a full refresh.
     */
    public void requestSelectEmpty() {
        m_is_delete = false;
        localListSelected(m_is_delete);
        localNotifyDataSetChanged();
    }

    /**
     * 全选按钮
     */
    public void requestSelectCheckAll(AppCompatButton appCompatButton) {
        // Toggles select-all over real entries and switches the button's label, icon and text
        // colour to match the new state.
        if (checkListEmpty()) return;

        m_is_delete = !m_is_delete;
        localListSelected(m_is_delete);
        localOnlyNotifyDataSetChanged();
        if (appCompatButton != null) {
            if (m_is_delete) {
                appCompatButton.setText(R.string.str_btn_deselect_all);
                appCompatButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_deselect_all, 0, 0, 0);
                appCompatButton.setTextColor(Color.parseColor("#457CCE"));
            } else {
                appCompatButton.setText(R.string.str_btn_select_all);
                appCompatButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_select_all, 0, 0, 0);
                appCompatButton.setTextColor(Color.parseColor("#57606F"));
            }
        }
    }

    /**
     * 获取文件夹列表大小
     */
    public int listFileSize() {
        // Counts every row, including the ".." entry.
        return m_listLocalExplorer != null ? m_listLocalExplorer.size() : 0;
    }

    // 判断是否为真实文件
    private boolean isActualFile(classExplorer item) {
        // Only names exactly "." or ".." are excluded; hidden files such as ".profile" still count
        // as real entries.
        return !".".equals(item.name) && !"..".equals(item.name);
    }

    /**
     * 检测列表是否有已选择的
     */
    public boolean isSelectFiles() {
        if (m_listLocalExplorer == null) return false;
        // True as soon as one real entry is selected; a null list gives false.
        return m_listLocalExplorer.stream().filter(this::isActualFile).anyMatch(item -> item.isSelected);
    }

    /**
     * 列表中已选择对象的个数
     */
    public int getSelectedCount() {
        if (m_listLocalExplorer == null) return 0;
        return (int) m_listLocalExplorer.stream().filter(this::isActualFile).filter(item -> item.isSelected).count();
    }

    /**
     * 列表选择部分
     */
    public void localListSelected(boolean isSelected) {
        if (m_listLocalExplorer == null) return;
        // Sets the flag on real entries only, so the ".." row never becomes selected.
        m_listLocalExplorer.stream().filter(this::isActualFile).forEach(item -> item.isSelected = isSelected);
    }

    /**
     * 本地文件夹的选中项删除的处理
     */
    public void requestSelectDelete() {
        // Deletes every selected entry of the current folder on an IO thread. Folders go through
        // deleteFolder and files through deleteFileSelected; both swallow their own errors, so one
        // failed item does not stop the rest. The callable yields 1 when at least one item was
        // selected, and only then does the success path re-list, refresh the remote pane and show
        // the confirmation.
        if (checkListEmpty()) return;
        if (m_is_request_once) return;

        m_is_request_once = true;
        showProgressDialog(101);
        mDisposable.add(Single.fromCallable(() -> {
                    boolean isSelfExecuted = false;
                    if (m_listLocalExplorer != null) {
                        for (classExplorer item : m_listLocalExplorer) {
                            // 排除 "." 和 ".."
                            if (MyFtpUtils.isNotActualFile(item.name)) continue;
                            if (item.isSelected) {
                                isSelfExecuted = true;
                                // The path is rebuilt from the control's current local path when
                                // the task runs, not from the snapshot, so the folder must still
                                // be the one the list shows.
                                String fullPath = String.format("%s/%s", getLocalPath(), item.name);
                                if (item.isDirectory) {
                                    deleteFolder(fullPath);
                                } else {
                                    deleteFileSelected(fullPath);
                                }
                            }
                        }

                    }
                    return isSelfExecuted ? 1 : 0;
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> m_is_request_once = false)
                .subscribeWith(new DisposableSingleObserver<Integer>() {
                    @Override
                    public void onError(Throwable e) {
                        // Errors only reset the flags; no message is shown for a failed delete.
                        dismissProgressDialog();
                        m_is_request_once = false;
                        m_is_cancel = false;
                    }

                    @Override
                    public void onSuccess(Integer data_success) {
                        dismissProgressDialog();
                        m_is_request_once = false;
                        if (data_success == 1) {
                            // Runs on the main thread here, so the shared list is refilled
                            // directly before the delete-specific redraw.
                            localListFiles(true, "");
                            requestRemoteListFiles();
                            localDeleteNotifyDataSetChanged();
                            Utils.ShowSnackbar(R.string.str_ftp_delete_select_ok, 0);
                        }
                    }
                }));

    }

    /**
     * 本地文件夹的选中项添加到远端的处理
     */
    public void requestSelectUpload() {
        // Uploads each selected entry to the remote folder on an IO thread via selectUploadFolder.
        // An exception from one item, such as the circular-copy check, aborts the remaining items
        // and reaches onError. A cancel is turned into a USER_CANCELED error after the loop, so it
        // shows the cancelled notice rather than the success one.
        if (checkListEmpty()) return;
        if (m_is_request_once) return;

        m_is_request_once = true;
        showProgressDialog(103);
        mDisposable.add(Single.fromCallable(() -> {
                    boolean isSelfExecuted = false;
                    if (m_listLocalExplorer != null) {
                        for (classExplorer item : m_listLocalExplorer) {
                            // 排除 "." 和 ".."
                            if (MyFtpUtils.isNotActualFile(item.name)) continue;

                            if (item.isSelected) {
                                selectUploadFolder(item.isDirectory, item.name);
                                isSelfExecuted = true;
                            }
                        }
                    }
                    // Some upload helpers return quietly on cancel, so the flag is checked again
                    // here to report the cancel as an error.
                    if (m_is_cancel) throw new Exception("USER_CANCELED");
                    return isSelfExecuted ? 1 : 0;
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> m_is_request_once = false)
                .subscribeWith(new DisposableSingleObserver<Integer>() {
                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        m_is_request_once = false;
                        m_is_cancel = false;
                        // A message containing USER_CANCELED shows the cancelled notice; any other
                        // message, or the unknown-error text when there is none, is shown as an
                        // error.
                        String errorMessage = e.getMessage();
                        if (errorMessage != null && errorMessage.contains("USER_CANCELED")) {
                            Utils.showCustomSnackbar(R.string.str_test_cancelled, Color.YELLOW, null);
                        } else {
                            String displayMsg = (errorMessage == null || errorMessage.isEmpty()) ? AppApplication.getCurrentActivity().getString(R.string.str_ftp_error_unknown) : errorMessage;
                            Utils.showCustomSnackbar(displayMsg, Color.parseColor("#FF4757"), null);
                        }
                    }

                    @Override
                    public void onSuccess(Integer data_success) {
                        dismissProgressDialog();
                        m_is_request_once = false;
                        if (data_success == 1) {
                            requestRemoteListFiles();
                            Utils.ShowSnackbar(R.string.str_ftp_upload_select_ok, 0);
                        }
                    }
                }));
    }

    /**
     * Uploads one entry: the source is the current local folder plus name, and the target is a
     * free name in the remote folder from createNextAutoPathRemote, so existing remote files are
     * not overwritten. Files go to uploadFile; folders go to uploadFolderSameIP when the control's
     * local and remote addresses are equal, otherwise to uploadFolder.
     */
    private void selectUploadFolder(boolean isDirectory, String name) throws Exception {
        String localfile = String.format("%s/%s", getLocalPath(), name);
        String remotefile = createNextAutoPathRemote(getRemotePath(), name);
        if (isDirectory) {
            // FTP 到 FTP 的拷贝
            if (mMyFtpControl != null) {
                // Equal addresses mean both panes point at the same server, so the remote target
                // is mapped onto the local tree under getRootLocalPath and compared with the
                // source.
                if (mMyFtpControl.getLocalAddress().equals(mMyFtpControl.getRemoteAddress())) {
                    // 同一个远端FTP，判断复制的源与目标是否存在相同的路径
                    String canonicalLocal = new File(localfile).getCanonicalPath();
                    String canonicalRemote = new File(getRootLocalPath(), remotefile).getCanonicalPath();
                    // Refuses copying a folder into itself, a descendant or an ancestor. With root
                    // "/r", source "/r/x/a" and target "/x/a/a", the mapped target "/r/x/a/a"
                    // starts with the source and the copy is refused. Path.startsWith compares
                    // whole components, so "/r/x/ab" does not count as inside "/r/x/a".
                    if (Paths.get(canonicalRemote).startsWith(canonicalLocal) || Paths.get(canonicalLocal).startsWith(canonicalRemote)) {
                        // 直接结束
                        Activity currentActivity = AppApplication.getCurrentActivity();
                        String errmsg = currentActivity.getString(R.string.str_ftp_error_circular);
                        throw new Exception(errmsg);
                    }
                    // 递归复制文件夹
                    uploadFolderSameIP(localfile, remotefile);
                } else {
                    uploadFolder(localfile, remotefile);
                }
            } else {
                uploadFolder(localfile, remotefile);
            }
        } else {
            // Shows the remote target, including any "(n)" suffix chosen for it, as the progress
            // message.
            setProgressText(remotefile);
            uploadFile(localfile, remotefile);
        }
    }

    /**
     * 本地文件列选中项添加文件夹处理
     */
    public void requestCreateNewFolder() {
        showCreateResourceDialog(true);
    }

    /**
     * 本地文件列表选中项添加文件处理
     */
    public void requestCreateNewFile() {
        showCreateResourceDialog(false);
    }

    /**
     * Asks for a new folder or file name with a free default name preselected. Confirming with
     * non-empty text sends code 200 with "type" (true for a folder) and "name", which
     * executeFtpTask passes to createNewFolder; empty text does nothing.
     */
    private void showCreateResourceDialog(boolean isFolder) {
        Activity activity = AppApplication.getCurrentActivity();
        if (activity == null) return;

        // 加载自定义布局
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_new_folder, null);
        TextInputLayout textInputLayout = dialogView.findViewById(R.id.layout_folder_name);
        TextInputEditText editText = dialogView.findViewById(R.id.et_folder_name);

        // 根据类型设置文案
        int titleRes = isFolder ? R.string.str_dialog_new_folder_title : R.string.str_dialog_new_file_title;
        int hintRes = isFolder ? R.string.str_hint_folder_name : R.string.str_hint_file_name;
        textInputLayout.setHint(hintRes);

        // 初始化生成并选中文件名
        String defaultName = getNextAutoName(activity, isFolder);
        editText.setText(defaultName);
        // Posted so the selection applies after the text is in the view. For a file like
        // "name(1).txt" only "name(1)" is selected, so typing keeps the extension; folders, and
        // names with no dot or only a dot at index 0, are selected whole.
        editText.post(() -> {
            String text = editText.getText() != null ? editText.getText().toString() : "";
            int selectionEnd = text.lastIndexOf(".");

            if (isFolder || selectionEnd <= 0) {
                editText.setSelection(0, text.length());
            } else {
                editText.setSelection(0, selectionEnd);
            }
        });

        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(titleRes)
                .setView(dialogView)
                .setPositiveButton(R.string.str_btn_confirm, (dialogInterface, i) -> {
                    String input_name = editText.getText() != null ? editText.getText().toString().trim() : "";
                    if (!input_name.isEmpty()) {
                        // 如果是创建文件且用户没输入后缀，默认加上 .txt
                        if (!isFolder && !input_name.contains(".")) {
                            // An extension-less file name gets ".txt", so "notes" becomes
                            // "notes.txt"; a name containing any dot is kept as typed.
                            input_name += ".txt";
                        }

                        // 触发自身 Handler 逻辑 Code 200
                        if (m_localResultReceiver != null) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("type", isFolder);
                            bundle.putString("name", input_name);
                            m_localResultReceiver.send(200, bundle);
                        }
                    }
                })
                .setNegativeButton(R.string.str_popup_cancel2, null)
                .create();

        // 绑定回车按键到“确认”操作
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);

        // 显示对话框
        dialog.show();
    }

    /**
     * 生成本地带编号的唯一文件夹或文件名称
     */
    private String getNextAutoName(Context context, boolean isFolder) {
        // Tries the plain name, then "(1)" through "(499)" before the extension, and returns the
        // first that does not exist in the current local folder. With base B for a file: "B.txt",
        // then "B(1).txt". If all 500 are taken it appends an underscore and the current
        // millisecond time.
        String currentPath = getLocalPath();
        String baseName = context.getString(isFolder ? R.string.str_ftp_newfolder : R.string.str_ftp_newfile);
        String extension = isFolder ? "" : ".txt";

        for (int i = 0; i < 500; i++) {
            String nextName;
            if (i == 0) {
                nextName = baseName + extension;
            } else {
                nextName = String.format(Locale.getDefault(), "%s(%d)%s", baseName, i, extension);
            }
            if (!new File(currentPath, nextName).exists()) return nextName;
        }
        return baseName + "_" + System.currentTimeMillis() + extension;
    }

    /**
     * 本地创建文件或文件夹
     */
    private void createNewFolder(boolean isFolder, String folderName) throws Exception {
        // Runs on the IO thread from case 200. An existing name raises an exception with the
        // localized already-exists text, which onError shows. mkdirs also creates missing parents,
        // so a folder name with slashes creates nested folders; createNewFile creates one empty
        // file. A false result from either raises the create-failed text.
        File newFile = new File(getLocalPath(), folderName);
        if (newFile.exists()) {
            Activity currentActivity = AppApplication.getCurrentActivity();
            String msg = currentActivity.getString(R.string.str_error_already_exists);
            throw new Exception(msg);
        }
        boolean result;
        if (isFolder) {
            result = newFile.mkdirs(); // 支持连带创建多级目录
        } else {
            result = newFile.createNewFile(); // 创建单个文件
        }
        if (!result) {
            Activity currentActivity = AppApplication.getCurrentActivity();
            String msg = currentActivity.getString(R.string.str_error_create_failed);
            throw new Exception(msg);
        }
    }

    /**
     * 本地文件夹删除处理
     */
    private void deleteFolder(String folderPath) {
        // Deletes the whole tree: Files.walk yields the folder and everything below it, and
        // reverse ordering puts children before their parents, because a folder can only be
        // removed once empty. Failed deletes of single entries are not reported; a walk error is
        // printed and the rest is skipped.
        Path path = Paths.get(folderPath);
        try {
            if (Files.exists(path)) {
                Files.walk(path)
                        .sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes one file; a missing file is not an error and I/O failures are only printed.
     */
    private void deleteFileSelected(String fullPath) {
        try {
            Files.deleteIfExists(Paths.get(fullPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 本地文件删除处理
     */
    private boolean deleteFile(String fileName) {
        // Deletes a file in the current local folder. Returns false for an empty name, a missing
        // file or an I/O error, and case 101 re-lists only on true.
        if (fileName == null || fileName.isEmpty()) return false;

        try {
            // 使用 Files.deleteIfExists
            Path path = Paths.get(getLocalPath(), fileName);
            return Files.deleteIfExists(path);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 本地文件夹重命名处理
     */
    private boolean renameTo(String oldName, String newName) {
        // 检查参数
        if (oldName == null || newName == null || oldName.equals(newName)) return false;
        // Both names are resolved in the current local folder. The target is checked first so the
        // localized already-exists message can be shown, since Files.move without options would
        // fail on an existing target. Other move errors show their message; any failure returns
        // false and case 102 skips the re-list.
        Path oldPath = Paths.get(getLocalPath(), oldName);
        Path newPath = Paths.get(getLocalPath(), newName);
        try {
            if (Files.exists(newPath)) {
                // 目标名已存在
                Utils.ShowSnackbar(R.string.str_error_already_exists, 0);
                return false;
            }
            // 执行真正的文件重命名/移动
            Files.move(oldPath, newPath);
            return true;
        } catch (IOException e) {
            Utils.ShowSnackbar("Rename failed: " + e.getMessage(), 0);
        }
        return false;
    }

    /**
     * FTP到相同的IP下的目录遍历拷贝
     */
    private void uploadFolderSameIP(String localFolder, String remoteFolder) throws Exception {
        // Recursive copy used when source and target are on the same server. It first skips a
        // target that would lie inside the source. The client buffer is raised to 0x80000 bytes
        // (512 KiB) for the run and set back to 65536 in finally, even on error. Exceptions are
        // printed and rethrown to the caller.
        if (m_is_cancel) return;

        try {
            // 检查循环拷贝
            String canonicalLocal = new File(localFolder).getCanonicalPath();
            String canonicalRemote = new File(getRootLocalPath(), remoteFolder).getCanonicalPath();
            if (Paths.get(canonicalRemote).startsWith(canonicalLocal)) {
                return;
            }
            FTPClient ftpControl = getFtpControl();
            if (ftpControl == null) return;

            ftpControl.setBufferSize(0x80000);
            // 尝试在服务器上创建目录
            int result = ftpControl.cwd(remoteFolder); // 550 表示目录不存在
            if (result == 550 && !ftpControl.makeDirectory(remoteFolder)) {
                return;
            }

            File[] files = new File(localFolder).listFiles();
            if (files == null) return;

            for (File file : files) {
                // 1. 每一个文件开始前检查
                if (m_is_cancel) break;
                String filename = file.getName();
                // 过滤特定文件夹
                if (MyFtpUtils.isNotActualFile(filename)) continue;
                // 远端相对路径
                String remoteFileRelative = remoteFolder + (!remoteFolder.endsWith("/") ? "/" : "") + filename;
                String localFullPath = file.getAbsolutePath();
                if (file.isDirectory()) {
                    // 在上传下一个文件夹前再次检查循环拷贝
                    String remoteRealPath = new File(getRootLocalPath(), remoteFileRelative).getCanonicalPath();
                    // Checked again for each subfolder, since a target that maps inside the source
                    // would make the walk copy its own output.
                    if (!Paths.get(remoteRealPath).startsWith(canonicalLocal)) {
                        uploadFolderSameIP(localFullPath, remoteFileRelative);
                    }
                } else {
                    setProgressText(remoteFileRelative); // 传入相对路径
                    uploadFile(localFullPath, remoteFileRelative);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                // Restores the buffer size on every exit; if no client is attached, the exception
                // this raises is ignored.
                getFtpControl().setBufferSize(65536);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * FTP递归拷贝文件夹
     */
    private void uploadFolder(String localFolder, String remoteFolder) throws Exception {
        // Recursive upload for distinct servers. It enters remoteFolder, creating it when the
        // change fails, then uploads each child. Recursion leaves the client in the child folder,
        // so the working directory is restored after each subfolder. Exceptions are printed and
        // rethrown; a makeDirectory failure returns quietly and skips that folder.
        if (m_is_cancel) return;

        FTPClient ftpControl = getFtpControl();
        if (ftpControl == null) return;

        try {
            // 尝试切换工作目录
            if (!ftpControl.changeWorkingDirectory(remoteFolder)) {
                if (!ftpControl.makeDirectory(remoteFolder)) return;
                // 创建成功后必须再次切换目录
                ftpControl.changeWorkingDirectory(remoteFolder);
            }
            File[] files = new File(localFolder).listFiles();
            if (files == null) return;

            for (File file : files) {
                if (m_is_cancel) return;
                String remoteFileRelative = remoteFolder + "/" + file.getName();
                String localFullPath = file.getAbsolutePath();
                // Progress shows the remote path of each child, folders included.
                setProgressText(remoteFileRelative);
                if (file.isDirectory()) {
                    // 递归子文件夹
                    uploadFolder(localFullPath, remoteFileRelative);
                    // 这时，子文件夹里的cwd已变，必须手动切回当前要处理的 remoteFolder
                    ftpControl.changeWorkingDirectory(remoteFolder);
                } else {
                    // 上传文件时，ftpControl 的当前目录就是 remoteFolder
                    uploadFile(localFullPath, remoteFileRelative);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * FTP上传文件流
     */
    private void uploadFile(String local, String remote) throws Exception {
        // Streams one local file to the remote path in passive binary mode with a 5 second socket
        // timeout. Progress is pushed only when the whole percentage grows: 4096 of 8192 bytes
        // gives 50. An empty file never enters the loop, so the division by total is not reached
        // with 0. On cancel it closes both streams, disconnects the main client, removes the
        // partial remote file through deleteRemoteGarbage and throws USER_CANCELED.
        FTPClient ftpControl = getFtpControl();
        if (ftpControl == null) return;
        File file = new File(local);
        long total = file.length();
        long uploaded = 0;
        int lastProgress = -1;
        OutputStream out = null;
        FileInputStream in = null;
        boolean ok = false;
        try {
            ftpControl.enterLocalPassiveMode();
            ftpControl.setFileType(FTPClient.BINARY_FILE_TYPE);
            ftpControl.setSoTimeout(5000);
            // 开启输出流通道
            out = ftpControl.storeFileStream(remote);
            // A null stream means the server refused the store; ok stays false so no pending reply
            // is read in finally.
            if (out == null) throw new Exception("FAILED_TO_OPEN_STREAM");
            ok = true;
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // 一旦检测到 is_cancel 为 true，立刻从循环中抽身
                if (m_is_cancel) {
                    if (out != null) out.close();
                    in.close();
                    ftpControl.disconnect();
                    deleteRemoteGarbage(remote);
                    throw new Exception("USER_CANCELED");
                }
                out.write(buffer, 0, len);
                uploaded += len;
                int curProgress = (int) (uploaded * 100 / total);
                if (curProgress > lastProgress && mProgress != null) {
                    mProgress.setProgress(curProgress);
                    lastProgress = curProgress;
                }
            }
            out.flush(); // 提交数据
        } finally {
            // After the data stream is closed, the transfer's final reply has to be read with
            // completePendingCommand before the control connection is used again; it is skipped
            // when no stream opened, after a cancel, or once disconnected.
            if (in != null) try {
                in.close();
            } catch (IOException ignored) {
            }
            if (out != null) try {
                out.close();
            } catch (IOException ignored) {
            }
            // 辅助判断,避免干扰关闭
            if (ok && !m_is_cancel && ftpControl.isConnected()) {
                // 必须得调用，否则会信息错乱
                ftpControl.completePendingCommand();
            }
        }
    }

    /**
     * 请求上传选中的文件到远端FTP
     */
    public void requestUploadSelectFile(String uriPath, String remotePath) {
        // Queues a single-file upload as code 203: "content" carries the source URI as a string
        // and "name" the remote path, which uploadSelectFile resolves against the current remote
        // folder.
        Bundle bundle = new Bundle();
        bundle.putBoolean("type", false);
        bundle.putString("name", remotePath);
        bundle.putString("content", uriPath);
        if (m_localResultReceiver != null)
            m_localResultReceiver.send(203, bundle);
    }

    /**
     * 普通FTP上传文件处理者
     */
    private boolean uploadSelectFile(Uri uri, String remotePath) {
        // Uploads one content URI. The remote path is made full with buildFullPath, the client
        // changes into its parent folder, and the file is stored by its bare name there. Returns
        // true only when the server confirms the transfer; an exception is printed and counted as
        // failure, and failures other than cancel show a short snackbar.
        FTPClient ftpControl = getFtpControl();
        Activity currentActivity = AppApplication.getCurrentActivity();
        if (ftpControl == null || currentActivity == null) return false;
        boolean ok = false;
        // 数据流通道打开后，结束时必须调用 completePendingCommand
        boolean isStreamOpened = false;
        FileInputStream fis = null;
        ParcelFileDescriptor pfd = null;
        OutputStream out = null;
        try {
            pfd = currentActivity.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) return false;
            long fileSize = pfd.getStatSize();
            remotePath = MyFtpUtils.buildFullPath(getRemotePath(), remotePath);
            File fileRemote = new File(remotePath);
            String parentPath = fileRemote.getParent();
            String filename = fileRemote.getName();
            if (parentPath != null && !parentPath.isEmpty()
                    && !ftpControl.changeWorkingDirectory(parentPath))
                return false;
            ftpControl.enterLocalPassiveMode();
            ftpControl.setFileType(FTPClient.BINARY_FILE_TYPE);
            // Sizes of 0 or below, including the -1 that getStatSize gives when the size is
            // unknown, take the storeFile path with an empty stream. storeFile completes its own
            // transfer, so isStreamOpened stays false and no pending reply is read later.
            if (fileSize <= 0) {
                // 创建一个 0 字节的文件
                try (InputStream emptyIn = new ByteArrayInputStream(new byte[0])) {
                    ok = ftpControl.storeFile(filename, emptyIn);
                }
            } else {
                // 开启输出流通道
                out = ftpControl.storeFileStream(filename);
                if (out == null) return false;
                isStreamOpened = true;
                fis = new FileInputStream(pfd.getFileDescriptor());
                byte[] buffer = new byte[8192];
                long totalBytesRead = 0;
                int lastProgress = -1;
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    // On cancel the open stream is closed, the shared client disconnected and the
                    // partial file removed on a separate connection; returning false then lets
                    // case 203 raise USER_CANCELED.
                    if (m_is_cancel) {
                        try {
                            out.close();
                        } catch (Exception ignored) {
                        }
                        ftpControl.disconnect();
                        deleteRemoteGarbage(remotePath);
                        return false;
                    }
                    out.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    // Percentage of the reported size: 3 MB of 12 MB gives 25, pushed only when it
                    // rises.
                    int progress = (int) (totalBytesRead * 100 / fileSize);
                    if (progress > lastProgress && mProgress != null) {
                        mProgress.setProgress(progress);
                        lastProgress = progress;
                    }
                }
                out.flush();
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) try {
                fis.close();
            } catch (IOException ignored) {
            }
            if (out != null) try {
                out.close();
            } catch (IOException ignored) {
            }
            if (pfd != null) try {
                pfd.close();
            } catch (IOException ignored) {
            }
        }
        // Runs after the streams are closed, since the server's final reply comes once the data
        // connection ends; its result becomes the return value for streamed uploads.
        try {
            // 辅助判断,避免干扰关闭
            if (isStreamOpened && !m_is_cancel && ftpControl.isConnected())
                ok = ftpControl.completePendingCommand();
        } catch (IOException e) {
            ok = false;
        }
        if (!ok && !m_is_cancel) {
            Utils.ShowSnackbar("Upload failed.", 0);
        }
        return ok;
    }

    /**
     * 添加远端FTP选中文件夹并解析处理
     */
    public void requestUploadSelectFolder(String uriPath) {
        // Queues a folder upload as code 406 with the tree URI string in "content"; the target is
        // the current remote folder.
        Bundle bundle = new Bundle();
        bundle.putBoolean("type", false);
        bundle.putString("content", uriPath);
        if (m_localResultReceiver != null)
            m_localResultReceiver.send(406, bundle);
    }

    /**
     * 适配新的 content://附加文档管理模式的文件上传处理
     */
    private void DocumentUploadSelectFolder(Object source, String remoteDirPath) {
        // source is the tree URI on the first call and a DocumentFile for nested folders. The remote
        // folder is created when it cannot be entered. The working directory is restored after
        // each subfolder because deeper calls and uploadSelectFile change it. Entries with a null
        // name are skipped, and a failed file does not stop the loop.
        Activity currentActivity = AppApplication.getCurrentActivity();
        if (currentActivity == null || m_is_cancel) return;
        FTPClient ftpControl = getFtpControl();
        if (ftpControl == null) return;

        try {
            // 查找或创建目标文件夹
            if (!ftpControl.changeWorkingDirectory(remoteDirPath)) {
                if (!ftpControl.makeDirectory(remoteDirPath)) {
                    return;
                }
                ftpControl.changeWorkingDirectory(remoteDirPath);
            }

            // 获取文档对象
            DocumentFile folder = null;
            if (source instanceof Uri) {
                folder = DocumentFile.fromTreeUri(currentActivity, (Uri) source);
            } else if (source instanceof DocumentFile) {
                folder = (DocumentFile) source;
            }

            // 检查是否有效
            if (folder != null && folder.isDirectory()) {
                // Each child's remote path is its parent's path plus its display name, so the
                // remote tree mirrors the document tree.
                for (DocumentFile doc : folder.listFiles()) {
                    // 1. 每一个文件开始前检查
                    if (m_is_cancel) return;
                    String name = doc.getName();
                    if (name == null) continue;

                    String remoteChildPath = remoteDirPath + "/" + name;
                    // UI 普通的显示相对路径
                    setProgressText(remoteChildPath);

                    if (doc.isDirectory()) {
                        // 递归处理子文件夹
                        DocumentUploadSelectFolder(doc, remoteChildPath);
                        // Returns to this level's remote folder, since the recursive call left the
                        // client inside the child.
                        ftpControl.changeWorkingDirectory(remoteDirPath);
                    } else {
                        // 使用流式传输
                        uploadSelectFile(doc.getUri(), remoteChildPath);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加本地选中文件准备处理
     */
    public void requestLocalCopySelectFile(String uriPath, String remotePath) {
        // Queues a single-file copy into the current local folder as code 205; "name" is the
        // target file name and "content" the source URI string.
        Bundle bundle = new Bundle();
        bundle.putBoolean("type", false);
        bundle.putString("name", remotePath);
        bundle.putString("content", uriPath);
        if (m_localResultReceiver != null)
            m_localResultReceiver.send(205, bundle);
    }

    /**
     * 普通本地复制文件处理者
     */
    private boolean LocalCopySelectFile(Uri uri, String dest) {
        // Copies one content URI to the absolute path dest in 64 KB blocks. A reported size of 0
        // or less skips the copy loop, sets progress to 100 and leaves an empty file at dest. The
        // result is true only when no cancel happened, so case 205 can turn a false result with
        // the flag set into USER_CANCELED.
        Activity currentActivity = AppApplication.getCurrentActivity();
        if (currentActivity == null || uri == null) return false;
        boolean ok = false;
        // 获取 ParcelFileDescriptor 以获取底层 FD
        try (ParcelFileDescriptor pfd = currentActivity.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd == null) return false;
            // 从 FD 创建流
            try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
                 FileOutputStream fos = new FileOutputStream(dest)) {

                long totalSize = pfd.getStatSize();
                long bytesRead = 0;
                int lastProgress = -1;
                int bytesReadThisTime;
                byte[] buffer = new byte[64 * 1024]; // 64KB 缓冲区

                if (totalSize > 0) {
                    while ((bytesReadThisTime = fis.read(buffer)) != -1) {
                        if (m_is_cancel) break;
                        fos.write(buffer, 0, bytesReadThisTime);
                        bytesRead += bytesReadThisTime;
                        int progress = (int) (bytesRead * 100 / (totalSize > 0 ? totalSize : 1));
                        if (progress > lastProgress && mProgress != null) {
                            mProgress.setProgress(progress);
                            lastProgress = progress;
                        }
                    }
                } else {
                    if (mProgress != null) mProgress.setProgress(100);
                }
                // 强制刷新到磁盘
                fos.flush();
                ok = !m_is_cancel;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Shows the exception text, then removes whatever part of dest was written.
            Utils.ShowSnackbar("Copy failed: " + e.getMessage(), 0);
            // 如果失败了，清理掉不完整的文件
            File failedFile = new File(dest);
            if (failedFile.exists()) failedFile.delete();
        }
        return ok;
    }

    /**
     * 添加本地选中文件夹并解析处理
     */
    public void requestLocalCopySelectFolder(String uriPath) {
        // Queues a folder copy into the current local folder as code 405 with the tree URI string
        // in "content".
        Bundle bundle = new Bundle();
        bundle.putBoolean("type", false);
        bundle.putString("content", uriPath);
        if (m_localResultReceiver != null)
            m_localResultReceiver.send(405, bundle);
    }

    /**
     * 适配新的 content://附加文档管理模式的文件复制处理
     */
    private void DocumentLocalCopySelectFolder(Object source, String local_dest) {
        // Mirrors a document tree into local_dest: missing folders are created, subfolders
        // recurse, and files are copied through LocalCopySelectFile. Existing files of the same
        // name are overwritten, and one failed file does not stop the walk. source is a tree Uri
        // on the first call and a DocumentFile below it.
        Activity currentActivity = AppApplication.getCurrentActivity();
        if (currentActivity == null || m_is_cancel) return;
        try {
            // 创建目标目录
            File destDir = new File(local_dest);
            if (!destDir.exists()) {
                if (!destDir.mkdirs()) return;
            }

            // 处理类型转换
            DocumentFile sourceFolder = null;
            if (source instanceof Uri) {
                sourceFolder = DocumentFile.fromTreeUri(currentActivity, (Uri) source);
            } else if (source instanceof DocumentFile) {
                sourceFolder = (DocumentFile) source;
            }
            // 检查是否有效
            if (sourceFolder != null && sourceFolder.isDirectory()) {
                DocumentFile[] files = sourceFolder.listFiles();
                if (files == null) return;
                for (DocumentFile doc : files) {
                    // 每一个文件开始前检查
                    if (m_is_cancel) return;
                    String name = doc.getName();
                    if (name == null) continue;
                    File destFile = new File(local_dest, name);
                    String dest = destFile.getAbsolutePath();
                    setProgressText(dest);
                    if (doc.isDirectory()) {
                        // 递归处理文件夹
                        DocumentLocalCopySelectFolder(doc, dest);
                    } else {
                        // 处理单个文件 (流式拷贝)
                        LocalCopySelectFile(doc.getUri(), dest);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加本地选中多个文件准备处理
     */
    public void requestUploadSelectFileMulti(ArrayList<Uri> listUri) {
        // Queues a multi-file upload as code 303 with the URI list under "content".
        Bundle bundle = new Bundle();
        bundle.putBoolean("type", false);
        bundle.putParcelableArrayList("content", listUri);
        if (m_localResultReceiver != null)
            m_localResultReceiver.send(303, bundle);
    }

    /**
     * 普通FTP上传多个文件处理者
     */
    private boolean uploadSelectFileMulti(ArrayList<Parcelable> uriParcelables) {
        // Uploads each URI to the remote folder under its display name. A file that cannot be
        // opened, or whose remote stream is refused, marks the run as failed and the loop goes on.
        // Returns true only when every file succeeded and nothing was cancelled; a cancel inside a
        // file closes, disconnects, deletes the partial remote file and returns false at once.
        if (uriParcelables == null || uriParcelables.isEmpty()) return false;

        FTPClient ftpControl = getFtpControl();
        Activity activity = AppApplication.getCurrentActivity();
        if (ftpControl == null || activity == null) return false;

        boolean allSuccess = true;
        for (Parcelable parcelable : uriParcelables) {
            // 每一个文件开始前检查
            if (m_is_cancel) break;
            Uri uri = (Uri) parcelable;
            String name = MyFtpUtils.getDisplayNameFromUri(activity, uri);
            String serverPath = getRemotePath() + "/" + name;
            FileInputStream fis = null;
            OutputStream outputStream = null;
            ParcelFileDescriptor pfd = null;
            try {
                pfd = activity.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) {
                    allSuccess = false;
                    // continue still runs the finally block, which closes what was opened; with
                    // outputStream null no pending reply is read.
                    continue;
                }
                long fileSize = pfd.getStatSize();
                setProgressText(serverPath);
                ftpControl.enterLocalPassiveMode();
                ftpControl.setFileType(FTPClient.BINARY_FILE_TYPE);
                outputStream = ftpControl.storeFileStream(serverPath);
                if (outputStream == null) {
                    allSuccess = false;
                    continue;
                }
                fis = new FileInputStream(pfd.getFileDescriptor());

                // Uses the client's configured buffer size as the block size when it is positive,
                // otherwise 64 KB.
                int bufferSize = ftpControl.getBufferSize() > 0 ? ftpControl.getBufferSize() : 64 * 1024;
                byte[] buffer = new byte[bufferSize];

                long totalBytesRead = 0;
                int lastProgress = -1;
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    if (m_is_cancel) {
                        if (outputStream != null) outputStream.close();
                        fis.close();
                        ftpControl.disconnect();
                        deleteRemoteGarbage(serverPath);
                        return false;
                    }
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    // A size of 0 or less divides by 1 instead, avoiding a division by zero.
                    int progress = (int) (totalBytesRead * 100 / (fileSize > 0 ? fileSize : 1));
                    if (progress > lastProgress && mProgress != null) {
                        mProgress.setProgress(progress);
                        lastProgress = progress;
                    }
                }
                // 必须提交，告诉服务器数据发完了
                outputStream.flush();
            } catch (Exception e) {
                allSuccess = false;
                e.printStackTrace();
            } finally {
                if (fis != null) try {
                    fis.close();
                } catch (IOException ignored) {
                }
                if (outputStream != null) try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
                if (pfd != null) try {
                    pfd.close();
                } catch (IOException ignored) {
                }
                // Each stored file must be acknowledged by the server before the next
                // storeFileStream on the same connection. An item whose stream never opened has
                // no transfer to acknowledge.
                try {
                    // 辅助判断,避免干扰关闭
                    if (!m_is_cancel && outputStream != null && ftpControl.isConnected()) {
                        boolean reply = ftpControl.completePendingCommand();
                        if (!reply) {
                            allSuccess = false;
                        }
                    }
                } catch (IOException e) {
                    allSuccess = false;
                }
            }
        }
        if (!allSuccess && !m_is_cancel) {
            Utils.ShowSnackbar("Some files failed to upload.", 0);
        }
        return allSuccess && !m_is_cancel;
    }

    /**
     * 添加本地多个文件的复制
     */
    public void requestLocalCopySelectFileMulti(ArrayList<Uri> listUri) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("type", false);
        bundle.putParcelableArrayList("content", listUri);
        if (m_localResultReceiver != null)
            m_localResultReceiver.send(305, bundle);
    }

    /**
     * 普通本地复制多个文件处理
     */
    private boolean LocalCopySelectFileMulti(ArrayList<Parcelable> uriList) {
        // Copies each URI into the current local folder under its display name, overwriting any
        // file of that name. The message counts files, so the second of five named "a.jpg" shows
        // "[2/5] a.jpg", while the bar shows bytes of the current file. A cancel during a file
        // deletes that partial file, and the loop stops before the next one.
        if (uriList == null || uriList.isEmpty()) return false;

        Activity activity = AppApplication.getCurrentActivity();
        if (activity == null) return false;
        boolean allSuccess = true;
        int curr = 0;
        int total = uriList.size();
        for (Parcelable parcelable : uriList) {
            if (m_is_cancel) break;
            curr++;
            Uri uri = (Uri) parcelable;
            try {
                // 通过 ParcelFileDescriptor 读取源文件
                ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "r");
                // try (pfd) closes the descriptor after the block; a null pfd is allowed because
                // try-with-resources skips closing null resources, and the block counts it as a
                // failure.
                try (pfd) {
                    if (pfd == null) {
                        allSuccess = false;
                        continue;
                    }
                    FileDescriptor fd = pfd.getFileDescriptor();
                    long totalSize = pfd.getStatSize();
                    String name = MyFtpUtils.getDisplayNameFromUri(activity, uri);
                    File targetFile = new File(getLocalPath(), name);
                    String targetPath = targetFile.getAbsolutePath();
                    setProgressText(String.format(Locale.getDefault(), "[%d/%d] %s", curr, total, name));

                    try (FileInputStream fis = new FileInputStream(fd);
                         FileOutputStream fos = new FileOutputStream(targetFile)) {

                        long bytesRead = 0;
                        int lastProgress = -1;
                        int bytesReadThisTime;
                        byte[] buffer = new byte[64 * 1024]; // 64KB 高效缓冲区

                        // 高吞吐量读写循环
                        while ((bytesReadThisTime = fis.read(buffer)) != -1) {
                            // 读写过程中检查取消
                            if (m_is_cancel) break;
                            fos.write(buffer, 0, bytesReadThisTime);
                            bytesRead += bytesReadThisTime;
                            int progress = (int) (bytesRead * 100 / (totalSize > 0 ? totalSize : 1));
                            if (progress > lastProgress && mProgress != null) {
                                mProgress.setProgress(progress);
                                lastProgress = progress;
                            }
                        }
                        fos.flush();
                    }
                    // 如果检测到取消，将该文件删除并置全局失败
                    if (m_is_cancel) {
                        if (targetFile.exists()) targetFile.delete();
                        allSuccess = false;
                    }
                }
            } catch (Exception e) {
                allSuccess = false;
                e.printStackTrace();
            }
        }
        if (!allSuccess && !m_is_cancel) {
            Utils.ShowSnackbar("Some files failed to copy.", 0);
        }
        return allSuccess && !m_is_cancel;
    }

    /**
     * Copies a local folder tree into the public Downloads area. downloadFolder is a path under
     * Downloads that starts with a slash, such as "/photos"; each subfolder appends "/name" and
     * recurses. Below API level Q the matching directory is created on disk first; from Q on,
     * files are placed through MediaStore, which needs no directory. A cancel stops the walk
     * between files.
     */
    public void LocalCopySendDownloadFolder(String localFolder, String downloadFolder, String name) {
        Activity currentActivity = AppApplication.getCurrentActivity();
        if (currentActivity == null || m_is_cancel) return;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // 创建下载目录
                String pathDownload = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        .toString() + downloadFolder;
                File file = new File(pathDownload);
                if (!file.exists() && !file.mkdirs()) return;
            }

            // 使用 listFiles() 直接获取 File 对象
            File[] files = new File(localFolder).listFiles();
            if (files == null) return;

            for (File file : files) {
                // 每一个文件开始前检查
                if (m_is_cancel) return;
                String filename = file.getName();
                String fullPath = file.getAbsolutePath();

                if (file.isDirectory()) {
                    // 递归进入子目录
                    String childPath = downloadFolder + "/" + filename;
                    // Shows for example "Download/photos/sub" while entering a subfolder, since
                    // DIRECTORY_DOWNLOADS is the folder name without a leading slash.
                    setProgressText(Environment.DIRECTORY_DOWNLOADS + childPath);
                    LocalCopySendDownloadFolder(fullPath, childPath, filename);
                } else {
                    setProgressText(Environment.DIRECTORY_DOWNLOADS + downloadFolder + "/" + filename);
                    LocalCopySendDownloadFile(fullPath, downloadFolder, filename);
                    // 取消校验
                    if (m_is_cancel) return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies one local file into Downloads plus downloadFolder. Below API level Q it writes a
     * plain file and opens it by file Uri; from Q on it inserts a MediaStore Downloads row marked
     * IS_PENDING, so other apps do not see the file while it is written, and clears the flag
     * afterwards. A cancel during the copy deletes the new entry.
     */
    public void LocalCopySendDownloadFile(String localPath, String downloadFolder, String filename) {
        Activity currentActivity = AppApplication.getCurrentActivity();
        if (currentActivity == null || m_is_cancel) return;
        try {
            ContentResolver resolver = currentActivity.getContentResolver();
            Uri fileUri;

            // 创建目标文件 URI
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String pathDownload = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        .toString() + downloadFolder + "/" + filename;
                File destFile = new File(pathDownload);
                File parentFile = destFile.getParentFile();
                if (parentFile != null && !parentFile.exists()) {
                    parentFile.mkdirs();
                }
                fileUri = Uri.fromFile(destFile);
            } else {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                values.put(MediaStore.MediaColumns.MIME_TYPE, Utils.getMimeType(filename));
                // RELATIVE_PATH is joined without a separator because downloadFolder starts with
                // one: "/photos" gives "Download/photos", and the "/" from case 206 gives
                // "Download/".
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + downloadFolder);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                fileUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            }
            // A null Uri from insert stops here without copying anything.
            if (fileUri == null) return;
            File srcFile = new File(localPath);
            long totalSize = srcFile.length();

            try (FileInputStream fis = new FileInputStream(srcFile);
                 OutputStream out = resolver.openOutputStream(fileUri)) {
                if (out != null) {
                    long bytesRead = 0;
                    int lastProgress = -1;
                    int bytesReadThisTime;
                    // 使用64KB的高速缓冲区进行传输
                    byte[] buffer = new byte[64 * 1024];
                    while ((bytesReadThisTime = fis.read(buffer)) != -1) {
                        // 传输过程中检查取消
                        if (m_is_cancel) break;
                        out.write(buffer, 0, bytesReadThisTime);
                        bytesRead += bytesReadThisTime;
                        int currentProgress = (int) (bytesRead * 100 / (totalSize > 0 ? totalSize : 1));
                        if (currentProgress > lastProgress && mProgress != null) {
                            mProgress.setProgress(currentProgress);
                            lastProgress = currentProgress;
                        }
                    }
                    out.flush();
                }
            }

            // 如果不是因为取消而跳出循环，则解锁 Pending 状态
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !m_is_cancel) {
                // Clearing IS_PENDING publishes the finished file; this is skipped on cancel so
                // the entry can be deleted below.
                ContentValues finalizeValues = new ContentValues();
                finalizeValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(fileUri, finalizeValues, null, null);
            }
            // 如果是取消操作，立即从 MediaStore 中删除脏文件
            if (m_is_cancel && fileUri != null) {
                // Before Android 10 fileUri is a file: URI, which the resolver cannot delete.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) new File(fileUri.getPath()).delete();
                else resolver.delete(fileUri, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers run on the IO thread, so the message change is posted to the UI handler; it applies
     * only while the dialog is showing, and errors from a closing dialog are ignored.
     */
    private void setProgressText(final String szText) {
        if (szText == null) return;
        mUIHandler.post(() -> {
            try {
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.setMessage(szText);
                }
            } catch (Exception ignored) {
            }
        });
    }


    /**
     * 获取远端带编号的唯一文件路径
     */
    private String createNextAutoPathRemote(String basePath, String name) {
        // Finds a remote name not among what listNames returns for basePath: the name itself, then
        // "(1)" to "(499)" inserted before the extension, then an underscore and millisecond time.
        // "report.pdf" with "report.pdf" and "report(1).pdf" taken gives "basePath/report(2).pdf";
        // ".bashrc", whose dot is first, gets the suffix at the end. It leaves the client's
        // working directory at basePath. If the folder cannot be entered or listing fails,
        // basePath/name is returned unchanged.
        FTPClient ftpControl = getFtpControl();
        if (ftpControl == null) return String.format("%s/%s", basePath, name);
        try {
            if (!ftpControl.changeWorkingDirectory(basePath))
                return String.format("%s/%s", basePath, name);
            // 获取目录下的所有名称
            String[] remoteFiles = ftpControl.listNames();
            Set<String> existingNames = new HashSet<>();
            if (remoteFiles != null) existingNames.addAll(Arrays.asList(remoteFiles));
            String extension = "";
            String baseName = name;
            int lastDotIndex = name.lastIndexOf('.');
            // 确保点号不在开头或结尾
            if (lastDotIndex > 0 && lastDotIndex < name.length() - 1) {
                baseName = name.substring(0, lastDotIndex);
                extension = name.substring(lastDotIndex);
            }
            for (int i = 0; i < 500; i++) {
                String nextName;
                // 如果是i==0,说明原文件名可以使用(复制文件时不影响源文件)
                if (i == 0) {
                    nextName = name;
                } else {
                    nextName = String.format(Locale.getDefault(), "%s(%d)%s", baseName, i, extension);
                }
                if (!existingNames.contains(nextName)) {
                    // 找到可用名字
                    return String.format("%s/%s", basePath, nextName);
                }
            }
            // 超过500个同名，使用时间戳
            return String.format("%s/%s",
                    basePath,
                    String.format(Locale.getDefault(), "%s_%d%s",
                            baseName, System.currentTimeMillis(), extension));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.format("%s/%s", basePath, name);
    }

    /**
     * Opens a fresh dialog on the UI thread for request code mode, dismissing one still showing.
     * Upload, copy, copy-to-Downloads, 7z and unzip codes get a horizontal bar that the loops fill
     * with percentages; 204 and the remaining codes get a spinner. Clearing m_is_cancel here
     * starts each operation uncancelled, and the cancel listener is how the user stops long tasks.
     */
    private void showProgressDialog(int mode) {
        Activity activity = AppApplication.getCurrentActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            m_is_cancel = false;

            // 防止 mProgress 仍然存在残留
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
            mProgress = new MyProgressDialog(activity);
            if (mode == 103
                    || mode == 203
                    || mode == 303
                    || mode == 406) {
                mProgress.setTitle(R.string.str_btn_ftp_upload);
                mProgress.setMessage(activity.getString(R.string.str_ftp_working_upload));
                mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            } else if (mode == 205
                    || mode == 305
                    || mode == 405) {
                mProgress.setTitle(R.string.str_btn_ftp_getfile);
                mProgress.setMessage(activity.getString(R.string.str_ftp_working_copy));
                mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            } else if (mode == 206) {
                mProgress.setTitle(R.string.str_title_copy_to_download);
                mProgress.setMessage(activity.getString(R.string.str_ftp_working_copy));
                mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            } else if (mode == 204) {
                mProgress.setMessage(activity.getString(R.string.str_ftp_backuping));
                mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            } else if (mode == 500) {
                // 压缩处理
                mProgress.setTitle(R.string.str_ftp_file_zip);
                mProgress.setMessage(activity.getString(R.string.str_ftp_working_zip));
                mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            } else if (mode == 501) {
                mProgress.setTitle(R.string.str_ftp_file_unzip);
                mProgress.setMessage(activity.getString(R.string.str_ftp_working_unzip));
                mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            } else {
                mProgress.setMessage(activity.getString(R.string.str_ftp_working_default));
                mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            // 取消进度条时标记取消当前操作
            mProgress.setOnCancelListener(dialog -> m_is_cancel = true);
            mProgress.setCancelable(true);
            mProgress.show();
            // 记录开始显示的时间
            mShowTime = System.currentTimeMillis();
        });
    }

    /**
     * Keeps the dialog visible for at least 200 ms so a quick task does not just flash it: shown
     * 50 ms ago means dismissal is posted 150 ms later. After 200 ms or more it closes at once.
     */
    private void dismissProgressDialog() {
        if (mProgress == null || !mProgress.isShowing()) return;
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - mShowTime;
        long minShowDuration = 200;
        // 判断显示时长是否小于最小显示时间
        if (elapsedTime < minShowDuration) {
            // 计算需要继续显示的时间
            long remainingTime = minShowDuration - elapsedTime;

            // 延迟关闭
            mUIHandler.postDelayed(() -> {
                try {
                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                    }
                } catch (Exception ignored) {
                }
            }, remainingTime);
        } else {
            // 满足最小显示时间，立即关闭
            mProgress.dismiss();
        }
    }

    @Override
    public void onReceiveResult(int req_code, Bundle data) {
        // Code 601 bypasses both the busy guard and the connection check; handleUnzipRequest has
        // its own guard and only reads a local archive.
        if (req_code == 601) {
            handleUnzipRequest(data);
            return;
        }
        // While another request runs, this one is dropped silently.
        if (m_is_request_once) {
            return;
        }

        // With an FTP client that is disconnected, the request is parked as
        // mPendingTaskAfterConnect; that callback clears the busy flag and dispatches the same
        // code and bundle again when it is run.
        if (mMyFtpControl != null && mMyFtpControl.isFTPClient() && mMyFtpControl.isFTPDisconnect()) {
            // 挂起一个唤醒回调
            mMyFtpControl.mPendingTaskAfterConnect = () -> {
                m_is_request_once = false;
                onReceiveResult(req_code, data);
            };
            this.getFtpControl();
            return;
        }
        // Set on the main thread before the dialog and subscription, so a second tap arriving
        // before the task starts is already rejected.
        m_is_request_once = true;
        // 1. 开启 Loading 菊花
        showProgressDialog(req_code);
        mDisposable.add(Single.fromCallable(() -> {
                    synchronized (mStateLock) {
                        String szName = MyFtpUtils.getBundleString(data, "name");
                        boolean isDirectory = MyFtpUtils.getBundleBoolean(data, "type");
                        return executeFtpTask(req_code, data, szName, isDirectory);
                    }
                }).subscribeOn(Schedulers.io())         // 在 IO 线程执行
                .observeOn(AndroidSchedulers.mainThread()) // 回到 Android 主线程更新 UI
                .subscribeWith(new DisposableSingleObserver<FetchResult>() {
                    // Failures and cancels reset both flags; a message containing USER_CANCELED
                    // shows the cancelled notice, others show their message or the unknown-error
                    // text.
                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        m_is_request_once = false;
                        m_is_cancel = false;
                        String errorMessage = e.getMessage();
                        if (errorMessage != null && errorMessage.contains("USER_CANCELED")) {
                            Utils.showCustomSnackbar(R.string.str_test_cancelled, Color.YELLOW, null);
                        } else {
                            String displayMsg = (errorMessage == null || errorMessage.isEmpty()) ? AppApplication.getCurrentActivity().getString(R.string.str_ftp_error_unknown) : errorMessage;
                            Utils.showCustomSnackbar(displayMsg, Color.parseColor("#FF4757"), null);
                        }
                    }

                    // updateUI installs any new list and closes the dialog; the busy flag is
                    // cleared after it.
                    @Override
                    public void onSuccess(FetchResult result) {
                        // 数据拿到了，执行 UI 刷新
                        updateUI(result);
                        m_is_request_once = false;
                    }
                }));
    }

    /**
     * First step of an unzip: checks on the IO thread whether the archive is encrypted. Encrypted
     * archives close the dialog and ask for a password; others go straight to code 501 with no
     * password. If the check itself fails, extraction is still attempted without a password.
     */
    private void handleUnzipRequest(Bundle bundle) {
        if (m_is_request_once) return;
        m_is_request_once = true;
        String szName = MyFtpUtils.getBundleString(bundle, "name");
        boolean isDirectory = MyFtpUtils.getBundleBoolean(bundle, "type");
        String localfile = MyFtpUtils.buildFullPath(this.getLocalPath(), szName);
        this.showProgressDialog(601);
        this.mDisposable.add(Single.fromCallable(() -> checkOpenInArchiveEncrypted(localfile))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> m_is_request_once = false)
                .subscribe(hasPassword -> {
                    if (hasPassword) {
                        dismissProgressDialog();
                        showUnzipPasswordDialog(isDirectory, szName);
                    } else {
                        sendUnzip(isDirectory, szName, null);
                    }
                }, error -> {
                    dismissProgressDialog();
                    sendUnzip(isDirectory, szName, null);
                }));
    }

    /**
     * Removes a partial upload over a separate connection from getNewFtpConnection, since the
     * cancel disconnected the main client. "/up/f.bin" is split into folder "/up" and name
     * "f.bin"; "/f.bin" gives folder "/"; a path without a slash is deleted as given. When
     * changing folder fails, the full path is tried instead. Results are only logged, and the
     * temporary connection is closed in finally.
     */
    public void deleteRemoteGarbage(String remotePath) {
        if (remotePath == null || remotePath.isEmpty()) {
            Log.e("FTP_CLEANUP", "Invalid remote path: path is null or empty.");
            return;
        }

        FTPClient tempFtp = null;
        try {
            tempFtp = mMyFtpControl.getNewFtpConnection();
            if (tempFtp == null || !tempFtp.isConnected()) return;

            int lastSlashIndex = remotePath.lastIndexOf('/');

            if (lastSlashIndex != -1) {
                // 提取目录和文件名
                String parentDir = remotePath.substring(0, lastSlashIndex);
                String fileName = remotePath.substring(lastSlashIndex + 1);

                // 如果提取出来的父目录为空（说明文件在根目录），则使用 "/"
                if (parentDir.isEmpty()) {
                    parentDir = "/";
                }
                // 详细输出调试信息
                boolean isCwdSuccess = tempFtp.changeWorkingDirectory(parentDir);
                if (isCwdSuccess) {
                    boolean isDeleteSuccess = tempFtp.deleteFile(fileName);
                    Log.d("FTP_CLEANUP", "Deleted from dir [" + parentDir + "]: " + fileName + " (" + isDeleteSuccess + ")");
                } else {
                    // 如果 CWD 失败，尝试直接拼接原始路径删除作为最后的降级方案
                    boolean fallbackSuccess = tempFtp.deleteFile(remotePath);
                    Log.w("FTP_CLEANUP", "CWD failed, tried full path: " + remotePath + " (" + fallbackSuccess + ")");
                }

            } else {
                // remotePath 本身就是文件名，直接删除
                boolean isSuccess = tempFtp.deleteFile(remotePath);
                Log.d("FTP_CLEANUP", "Deleted direct file: " + remotePath + " (" + isSuccess + ")");
            }
            tempFtp.logout();

        } catch (Exception e) {
            Log.e("FTP_CLEANUP", "Failed to delete garbage file: " + e.getMessage());
        } finally {
            if (tempFtp != null) {
                try {
                    tempFtp.disconnect();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 具体处理业务
     */
    private FetchResult executeFtpTask(int req_code, Bundle bundle, String szName, boolean isDirectory) throws Exception {
        // Body of every queued request, run on the IO thread under mStateLock. Cases that change
        // local files set result.list to a new snapshot; leaving it null tells updateUI to keep
        // the current rows. Throwing routes to onError, where a USER_CANCELED message marks a
        // cancel.
        FetchResult result = new FetchResult(req_code);
        switch (req_code) {
            case 99: {
                // 刷新当前本地列表
                result.list = getLocalFileList(true, "");
                break;
            }
            case 100: {
                // 进入指定本地目录并获取列表
                result.list = getLocalFileList(false, szName);
                break;
            }
            // On success the folder is re-listed; a false result with the cancel flag set becomes
            // a cancel error; any other failure leaves the list as it is without an error.
            case 305: {
                // 处理本地源文件
                if (LocalCopySelectFileMulti(MyFtpUtils.getBundleArrayParcelable(bundle, "content"))) {
                    result.list = getLocalFileList(true, "");
                } else if (m_is_cancel) {
                    throw new Exception("USER_CANCELED");
                }
                break;
            }
            case 205: {
                // 复制选择的单个文件到本地目录
                if (LocalCopySelectFile(Uri.parse(MyFtpUtils.getBundleString(bundle, "content")), new File(getLocalPath(), szName).getAbsolutePath())) {
                    result.list = getLocalFileList(true, "");
                } else if (m_is_cancel) {
                    throw new Exception("USER_CANCELED");
                }
                break;
            }
            case 405: {
                // 处理本地文件夹拷贝处理
                String content = MyFtpUtils.getBundleString(bundle, "content");
                String localPath = this.getLocalPath();
                setProgressText(localPath);
                // The cancel check comes after the whole walk; without a cancel the current folder
                // is re-listed to show the copied tree.
                this.DocumentLocalCopySelectFolder(Uri.parse(content), localPath);
                if (m_is_cancel) throw new Exception("USER_CANCELED");
                result.list = getLocalFileList(true, "");
                break;
            }
            // Same pattern as 305, plus a remote refresh after a full success.
            case 303: {
                // 处理本地源文件
                if (uploadSelectFileMulti(MyFtpUtils.getBundleArrayParcelable(bundle, "content"))) {
                    result.list = getLocalFileList(true, "");
                    requestRemoteListFiles();
                } else if (m_is_cancel) {
                    throw new Exception("USER_CANCELED");
                }
                break;
            }
            case 203: {
                // 上传选择的单个文件到远端FTP
                if (uploadSelectFile(Uri.parse(MyFtpUtils.getBundleString(bundle, "content")), szName)) {
                    result.list = getLocalFileList(true, "");
                    requestRemoteListFiles();
                } else if (m_is_cancel) {
                    throw new Exception("USER_CANCELED");
                }
                break;
            }
            case 406: {
                // 处理FTP文件夹拷贝处理
                String content = MyFtpUtils.getBundleString(bundle, "content");
                String remotePath = this.getRemotePath();
                setProgressText(remotePath);
                // Uploads the whole tree into the current remote folder; a cancel anywhere in the
                // walk is reported only after it returns.
                this.DocumentUploadSelectFolder(Uri.parse(content), remotePath);
                if (m_is_cancel) throw new Exception("USER_CANCELED");
                result.list = getLocalFileList(true, "");
                requestRemoteListFiles();
                break;
            }
            // Single-item delete from the "type" and "name" bundle. A folder is re-listed after
            // deleteFolder runs; a file only when deleteFile reports it was removed.
            case 101: {
                // 执行删除处理
                if (isDirectory) {
                    deleteFolder(String.format("%s/%s", this.getLocalPath(), szName));
                    result.list = getLocalFileList(true, "");
                    requestRemoteListFiles();
                } else {
                    if (deleteFile(szName)) {
                        result.list = getLocalFileList(true, "");
                        requestRemoteListFiles();
                    }
                }
                break;
            }
            case 103: {
                // 添加选择的文件和文件到远端FTP目录，并返回列表
                String localfile = String.format("%s/%s", this.getLocalPath(), szName);
                // Single-entry variant of selectUploadFolder, repeating its target naming and
                // circular-copy check for the entry named in the bundle.
                String remotefile = createNextAutoPathRemote(this.getRemotePath(), szName);
                if (isDirectory) {
                    // FTP 到 FTP 的拷贝
                    if (mMyFtpControl != null) {
                        if (mMyFtpControl.getLocalAddress().equals(mMyFtpControl.getRemoteAddress())) {
                            // 同一个远端FTP，判断复制的源与目标是否存在相同的路径
                            String canonicalLocal = new File(localfile).getCanonicalPath();
                            String canonicalRemote = new File(this.getRootLocalPath(), remotefile).getCanonicalPath();
                            if (Paths.get(canonicalRemote).startsWith(canonicalLocal) || Paths.get(canonicalLocal).startsWith(canonicalRemote)) {
                                // 直接结束
                                Activity currentActivity = AppApplication.getCurrentActivity();
                                String msg = currentActivity.getString(R.string.str_ftp_error_circular);
                                throw new Exception(msg);
                            }
                            // 递归复制文件夹
                            uploadFolderSameIP(localfile, remotefile);
                        } else {
                            uploadFolder(localfile, remotefile);
                        }
                    } else {
                        uploadFolder(localfile, remotefile);
                    }
                } else {
                    setProgressText(remotefile); // message 会根据文件名动态变化
                    uploadFile(localfile, remotefile);
                }
                // Re-lists before the cancel check so entries copied before a cancel between files
                // still show.
                result.list = getLocalFileList(true, "");
                requestRemoteListFiles();
                if (m_is_cancel) throw new Exception("USER_CANCELED");
                break;
            }
            case 200: {
                // 添加新本地文件夹或文件
                if (szName != null && !szName.isEmpty()) {
                    // Creation errors propagate to onError with their localized text; success
                    // re-lists, and updateUI shows the completion snackbar for this code.
                    this.createNewFolder(isDirectory, szName);
                    result.list = this.getLocalFileList(true, "");
                    requestRemoteListFiles();
                }
                break;
            }
            case 102: {
                // 重命名文件或文件夹
                String szNewName = MyFtpUtils.getBundleString(bundle, "name_new");
                if (renameTo(szName, szNewName)) {
                    result.list = getLocalFileList(true, "");
                    requestRemoteListFiles();
                }
                break;
            }
            case 104: {
                // 打开选择的文件
                String filename = String.format("%s/%s", this.getLocalPath(), szName);
                Activity currentActivity = AppApplication.getCurrentActivity();
                if (currentActivity != null) {
                    currentActivity.runOnUiThread(() -> {
                        Context applicationContext = currentActivity.getApplicationContext();
                        try {
                            String extension = Utils.getFileExtension(szName);
                            boolean is_file_show = true;
                            // 根据后缀名判断是否为文本类文件，没有后缀名时默认用编辑器打开
                            if (szName.lastIndexOf(".") != -1) {
                                is_file_show = false;
                                for (String s : MimeTypes.MIME_TEXT) {
                                    if (extension.equalsIgnoreCase(s)) {
                                        is_file_show = true;
                                        break;
                                    }
                                }
                                if (!is_file_show) {
                                    for (String s : MimeTypes.MIME_CODE) {
                                        if (extension.equalsIgnoreCase(s)) {
                                            is_file_show = true;
                                            break;
                                        }
                                    }
                                }
                                if (!is_file_show) {
                                    for (String s : MimeTypes.MIME_HTML) {
                                        if (extension.equalsIgnoreCase(s)) {
                                            is_file_show = true;
                                            break;
                                        }
                                    }
                                }
                                if (!is_file_show) {
                                    for (String s : MimeTypes.MIME_MARKDOWN) {
                                        if (extension.equalsIgnoreCase(s)) {
                                            is_file_show = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (is_file_show) {
                                Intent intent = new Intent(currentActivity, MyEditorActivity.class);
                                intent.putExtra("localfile", filename);
                                intent.putExtra("filename", szName);
                                if (currentActivity instanceof MyFtpActivity) {
                                    Utils.safeLaunchIntent(((MyFtpActivity) currentActivity).startActivityResultMyEditor, intent);
                                } else currentActivity.startActivity(intent);
                            } else {
                                // 获取文件 Uri
                                Intent intent = new Intent();
                                Uri openUri_localfile = Utils.getUriFromFile(applicationContext, filename);
                                boolean is_mime = false;
                                if (extension.endsWith("mp3")) {
                                    intent.setDataAndType(openUri_localfile, "audio/*");
                                } else if (extension.endsWith("mp4")) {
                                    intent.setDataAndType(openUri_localfile, "video/*");
                                } else if (extension.endsWith("jpg") ||
                                        extension.endsWith("jpeg") ||
                                        extension.endsWith("gif") ||
                                        extension.endsWith("png") ||
                                        extension.endsWith("bmp")) {
                                    intent.setDataAndType(openUri_localfile, "image/*");
                                } else if (extension.endsWith("doc") || extension.endsWith("docx")) {
                                    intent.setDataAndType(openUri_localfile, "application/msword");
                                } else if (extension.endsWith("xls") || extension.endsWith("xlsx")) {
                                    intent.setDataAndType(openUri_localfile, "application/vnd.ms-excel");
                                } else if (extension.endsWith("ppt") || extension.endsWith("pptx")) {
                                    intent.setDataAndType(openUri_localfile, "application/vnd.ms-powerpoint");
                                } else if (extension.endsWith("pdf")) {
                                    intent.setDataAndType(openUri_localfile, "application/pdf");
                                } else {
                                    intent.setDataAndType(openUri_localfile, "*/*");
                                    is_mime = true;
                                }
                                // 查看全部文件
                                if (is_mime && MyFtpUtils.getFtpServerConfig().is_viewallfiles) {
                                    // Unknown types open in the editor when the server config
                                    // enables viewing all files; otherwise the view intent is
                                    // started with read permission granted on the Uri.
                                    intent.setClass(currentActivity, MyEditorActivity.class);
                                    intent.putExtra("localfile", filename);
                                    intent.putExtra("filename", szName);
                                    if (currentActivity instanceof MyFtpActivity) {
                                        Utils.safeLaunchIntent(((MyFtpActivity) currentActivity).startActivityResultMyEditor, intent);
                                    } else currentActivity.startActivity(intent);
                                } else {
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    currentActivity.startActivity(intent);
                                }
                            }
                        } catch (Exception e) {
                            Utils.ShowSnackbar(e.getMessage(), 1);
                        }
                    });
                }
                break;
            }
            case 206: {
                // 拷贝本地文件到下载目录
                String localfile = String.format("%s/%s", this.getLocalPath(), szName);
                if (isDirectory) {
                    // Folders keep their name under Downloads: "photos" becomes "/photos"; single
                    // files go to the Downloads root with downloadFolder "/".
                    LocalCopySendDownloadFolder(localfile, String.format("/%s", szName), szName);
                } else {
                    setProgressText(String.format("%s/%s", Environment.DIRECTORY_DOWNLOADS, szName));
                    LocalCopySendDownloadFile(localfile, "/", szName);
                }
                if (m_is_cancel) throw new Exception("USER_CANCELED");
                Utils.SendMessage(600, 0, 0, null);
                break;
            }
            case 204: {
                String content = MyFtpUtils.getBundleString(bundle, "content");
                // Code 204 passes "name" and "content" to MyFtpUtils.backupApk and re-lists when
                // it reports success.
                if (MyFtpUtils.backupApk(szName, content)) {
                    result.list = this.getLocalFileList(true, "");
                }
                break;
            }
            case 501: {
                String password = MyFtpUtils.getBundleString(bundle, "password");
                String archiveFile = String.format("%s/%s", this.getLocalPath(), szName);
                // Extracts into a folder in the current local folder named by
                // Utils.getFileName(szName). RAR volume sets open from the full path, because
                // their callback opens names as given; 7z and zip volume sets pass the bare name,
                // because that callback resolves each volume under the current local folder; other
                // names go to p7unzipCmd.
                String outputPath = String.format("%s/%s", this.getLocalPath(), Utils.getFileName(szName));
                String lowerName = szName != null ? szName.toLowerCase(Locale.ROOT) : "";
                if (RAR_VOLUME_PATTERN.matcher(lowerName).matches()) {
                    if (unzipCmd_volume_rar(archiveFile, outputPath, password)) {
                        result.list = this.getLocalFileList(true, "");
                    }
                } else if (SEVENZIP_VOLUME_PATTERN.matcher(lowerName).matches()) {
                    if (unzipCmd_volume_7z(szName, outputPath, password)) {
                        result.list = this.getLocalFileList(true, "");
                    }
                } else if (p7unzipCmd(archiveFile, outputPath, password)) {
                    result.list = this.getLocalFileList(true, "");
                }
                break;
            }
            case 500: {
                // 本地多整个文件或文件夹压缩处理
                String archiveName;
                boolean isNameFound = false;
                // Picks the first free archive name: "X.7z", then "X (1).7z" up to "X (499).7z",
                // where X is the folder name or Utils.getFileName of the file. The first free name
                // is used whether or not compression then succeeds; if all 500 exist, a name-limit
                // error is shown and nothing is compressed.
                for (int i = 0; i < 500; i++) {
                    if (i == 0) {
                        archiveName = String.format("%s.7z", isDirectory ? szName : Utils.getFileName(szName));
                    } else {
                        archiveName = String.format(Locale.getDefault(), "%s (%d).7z", isDirectory ? szName : Utils.getFileName(szName), i);
                    }
                    File file = new File(this.getLocalPath(), archiveName);
                    if (file.exists()) continue;
                    isNameFound = true;
                    String archivePath = file.getAbsolutePath();
                    setProgressText(archivePath);
                    if (p7zipCmd(isDirectory, szName, archivePath)) {
                        // 压缩完成后，刷新本地文件列表
                        result.list = this.getLocalFileList(true, "");
                    }
                    break;
                }
                if (!isNameFound) {
                    Utils.showCustomSnackbar(R.string.error_file_name_limit, Color.RED, null);
                }
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * UI渲染的部分
     */
    private void updateUI(FetchResult result) {
        // A null list means the task changed nothing visible, so rows are kept; the full refresh
        // still runs and the dialog closes. Only code 200 shows the completion snackbar.
        if (m_listLocalExplorer != null && result.list != null) {
            m_listLocalExplorer.clear();
            m_listLocalExplorer.addAll(result.list);
        }
        localNotifyDataSetChanged();
        dismissProgressDialog();
        if (result.resCode == 200) {
            Utils.showCustomSnackbar(R.string.str_ftp_make_complete, Color.parseColor("#2ED573"), null);
        }

    }

    /**
     * 本地压缩文件处理
     */
    private boolean p7zipCmd(boolean isDirectory, String szFile, String archivePath) {
        // 获取当前 Activity 引用
        Activity currentActivity = AppApplication.getCurrentActivity();
        // Collects the items first, then writes a solid 7z at level 5 with MyCreateCallback
        // supplying each item's metadata and data. Any exception, including the cancel thrown by
        // the callback, shows a message and deletes the partly written archive. The item list is
        // cleared on every exit.
        m_listZipItems.clear();
        if (isDirectory) {
            // 文件夹
            addZipFolderItems(szFile);
        } else {
            long size = 0;
            try {
                // 使用 Java NIO 获取文件大小
                size = Files.size(Paths.get(this.getLocalPath(), szFile));
            } catch (IOException ignored) {

            }
            addZipFileItem(szFile, size);
        }
        // The archive file is opened read-write, which creates it; case 500 has already checked
        // that no file of that name existed.
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(archivePath, "rw");
             // 创建 7z 压缩输出对象
             IOutCreateArchive7z outCreateArchive7z = SevenZip.openOutArchive7z()) {
            // 使用 RandomAccessFileOutStream 包装输出文件
            RandomAccessFileOutStream fileOutStream = new RandomAccessFileOutStream(randomAccessFile);
            outCreateArchive7z.setLevel(5); // 压缩级别 MAX=9
            outCreateArchive7z.setSolid(true);
            outCreateArchive7z.createArchive(fileOutStream, m_listZipItems.size(), new MyCreateCallback(mProgress));
            Utils.showCustomSnackbar(R.string.p7zip_ok, Color.parseColor("#009688"), null);
            return true;
        } catch (Exception e) {
            if (m_is_cancel) {
                Utils.showCustomSnackbar(currentActivity.getString(R.string.p7zip_canceled), Color.YELLOW, null);
            } else {
                String formattedError = (currentActivity != null)
                        ? currentActivity.getString(R.string.p7zip_error_general, e.getMessage())
                        : "Zip Error: " + e.getMessage();
                Utils.showCustomSnackbar(formattedError, Color.RED, null);
            }
            File garbage = new File(archivePath);
            if (garbage.exists()) {
                garbage.delete();
            }
            return false;
        } finally {
            // 手动清空大列表，帮助 GC 更早回收内存
            m_listZipItems.clear();

        }
    }

    /**
     * 本地整个文件夹添加到压缩包处理
     */
    private void addZipFolderItems(String src_folder) {
        // Adds the folder and everything under it, with paths relative to the current local folder
        // so the archive keeps the top folder name. The walk yields the folder itself first,
        // giving entries like "photos", then "photos/a.jpg" and "photos/sub". A file whose size
        // cannot be read is left out, and a walk failure keeps what was collected so far.
        Path folderPath = Paths.get(this.getLocalPath(), src_folder);
        Path basePath = Paths.get(this.getLocalPath());
        try (Stream<Path> paths = Files.walk(folderPath)) {
            // Java 流式处理不能直接 throw IOException
            paths.forEach(path -> {
                // 使用 relativize 得到相对当前目录的路径
                // 这样如果 src_folder 是 "10"，path 是 "10/208_3/..."，结果就会是 "10/208_3/..."
                String relativePath = basePath.relativize(path).toString();
                // 统一使用正斜杠，防止 Windows 环境下测试生成的路径含反斜杠
                relativePath = relativePath.replace("\\", "/");
                try {
                    if (Files.isDirectory(path)) {
                        // 直接添加相对路径
                        m_listZipItems.add(new classZipItem(true, relativePath));
                    } else {
                        addZipFileItem(relativePath, Files.size(path));
                    }
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

    /**
     * 本地单文件添加到压缩包处理
     */
    private void addZipFileItem(String file_path, long size) {
        // File items carry their size, which MyCreateCallback reports as the item's data size.
        m_listZipItems.add(new classZipItem(false, file_path, size));
    }

    /**
     * Orders folders before files, then by the chosen key, reversing only that key for descending
     * order. fetchLocalFiles constructs it only with the name mode.
     */
    private static class FileComparator implements Comparator<File> {

        // 排序模式常量定义
        public static final int SORT_BY_NAME = 0;
        public static final int SORT_BY_DATE = 1;
        public static final int SORT_BY_SIZE = 2;
        private final int m_sort_mode;
        private final boolean m_is_desc;

        /**
         * 构造函数
         *
         * @param sortMode 排序模式 (SORT_BY_NAME, SORT_BY_DATE, SORT_BY_SIZE)
         * @param isDesc   是否降序 (true: 降序, false: 升序)
         */
        public FileComparator(int sortMode, boolean isDesc) {
            m_sort_mode = sortMode;
            m_is_desc = isDesc;
        }

        @Override
        public int compare(File file1, File file2) {
            // --- 1. 处理文件夹优先的逻辑 ---
            boolean isDir1 = file1.isDirectory();
            boolean isDir2 = file2.isDirectory();

            if (isDir1 != isDir2) {
                // 如果一个是文件夹，一个是文件，则文件夹总是在文件之前。
                // Comparator 接口中，返回 -1 表示 file1 排在 file2 之前。
                // 这与排序方向 (is_desc) 无关，因为文件夹优先是硬性规定。
                return isDir1 ? -1 : 1;
            }

            // --- 2. 如果都是文件夹或都是文件，则根据 SortMode 进行排序 ---
            int result;
            switch (m_sort_mode) {
                case SORT_BY_DATE:
                    // 最后修改时间比较
                    result = Long.compare(file1.lastModified(), file2.lastModified());
                    break;

                case SORT_BY_SIZE:
                    // 文件大小比较
                    // 注意：file1.length() 在目录上通常返回 0 或错误值，但因为我们已经过滤了目录优先，
                    // 此处的 length() 比较只会发生在同类之间。
                    result = Long.compare(file1.length(), file2.length());
                    break;

                case SORT_BY_NAME:
                default:
                    // 默认按名称不区分大小写排序
                    result = file1.getName().compareToIgnoreCase(file2.getName());
                    break;
            }

            // --- 3. 处理排序方向 (降序) ---
            // 如果是降序，直接反转比较结果。
            // 升序: result * (+1)
            // 降序: result * (-1)
            return m_is_desc ? result * -1 : result;
        }
    }

    /**
     * 本地压缩文件回调处理
     */
    private final class MyCreateCallback implements IOutCreateCallback<IOutItem7z> {
        /**
         * Inner class, so it reads m_listZipItems, getLocalPath and m_is_cancel of the enclosing
         * object. Percentages are measured against the sizes of files opened so far, because
         * m_totalSize grows in getStream and setTotal does nothing: after two 10 MB files have
         * been opened, 15 MB done shows 75.
         */
        private final MyProgressDialog m_myProgressDialog;
        private long m_totalSize = 0;
        // The file being read; setOperationResult closes it once its item is done.
        private RandomAccessFile m_randomAccessFile;

        MyCreateCallback(MyProgressDialog myProgressDialog) {
            m_myProgressDialog = myProgressDialog;
        }

        // 提供每个压缩项的属性信息
        @Override
        public IOutItem7z getItemInformation(int i, OutItemFactory<IOutItem7z> outItemFactory) {
            // Describes item i of m_listZipItems; the stored relative path becomes the entry name
            // inside the archive.
            IOutItem7z item = outItemFactory.createOutItem();
            classZipItem cItem = m_listZipItems.get(i);
            item.setPropertyIsDir(cItem.isDirectory());
            item.setPropertyPath(cItem.getPath());
            item.setDataSize(cItem.getSize());

            return item;
        }

        // 提供每个文件的输入流
        @Override
        public ISequentialInStream getStream(int i) {
            // Directories get no stream. Files are opened from the current local folder plus the
            // item's relative path, and the handle is kept so setOperationResult can close it. An
            // open failure is rethrown unchecked, which aborts creation into p7zipCmd's error
            // branch.
            classZipItem currentObject = m_listZipItems.get(i);
            // 目录不需要数据流
            if (currentObject.isDirectory()) {
                return null;
            } else {
                String path = String.format("%s/%s", getLocalPath(), currentObject.getPath());
                try {
                    m_randomAccessFile = new RandomAccessFile(path, "r");
                    m_totalSize += m_randomAccessFile.length();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return new RandomAccessFileInStream(m_randomAccessFile);
            }
        }

        /**
         * 更新压缩进度，并检测是否取消
         */
        @Override
        public void setCompleted(final long completeValue) {
            // Throwing here is how a cancel stops the library mid-archive; p7zipCmd then sees the
            // flag, shows the cancelled notice and deletes the file.
            if (m_is_cancel) {
                throw new RuntimeException("USER_CANCELED");
            }
            if (m_totalSize > 0) {
                int percent = (int) (completeValue * 100 / m_totalSize);
                if (m_myProgressDialog != null) m_myProgressDialog.setProgress(percent);
            }
        }

        @Override
        public void setOperationResult(boolean operationResultOk) {
            // Closes the file opened for the item just finished, so one input handle at a time
            // stays open.
            if (m_randomAccessFile != null) try {
                m_randomAccessFile.close();
            } catch (IOException ignored) {
            }
            m_randomAccessFile = null;
        }

        @Override
        public void setTotal(long l) {
        }
    }

    // =================================================
    // private class ArchiveOpenVolumeCallback 多卷ZIP文件的回调设置函数
    // 类型：实现 IArchiveOpenVolumeCallback, IArchiveOpenCallback 两个接口的综合体
    // Implementation of IArchiveOpenVolumeCallback and IArchiveOpenCallback that provides names
    // for next volumes.
    // =================================================
    private static class ArchiveOpenVolumeCallback_7z implements IArchiveOpenCallback, IArchiveOpenVolumeCallback {
        // 多卷文件所在的目录
        private final String m_szPathZip;
        // Stores opened volume names and RandomAccessFile objects.
        private final Map<String, RandomAccessFile> m_openedRandomAccessFileList = new HashMap<>();
        // Name of the last volume returned by getStream(..) method.
        private String m_szFileName;

        /**
         * Supplies the volumes of a split 7z or zip set from one folder: each requested name is
         * opened under m_szPathZip and kept in the map for reuse, and a missing file returns null.
         * getProperty(NAME) reports the last name handed out, and close releases every handle once
         * extraction is over.
         */
        ArchiveOpenVolumeCallback_7z(String szPathZip) {
            m_szPathZip = szPathZip;
        }

        @Override
        public void setCompleted(Long files, Long bytes) {
            // Empty implementation
        }

        @Override
        public void setTotal(Long files, Long bytes) {
            // Empty implementation
        }

        @Override
        public Object getProperty(PropID propID) {
            switch (propID) {
                case NAME:
                    // Without this method provided file extraction will work, but the
                    // log will show exception
                    return m_szFileName;
            }
            return null;
        }

        @Override
        public IInStream getStream(String fileName) {
            try {
                // 尝试从 Map 中获取已经打开的文件句柄
                RandomAccessFile randomAccessFile = m_openedRandomAccessFileList.get(fileName);
                // A name asked for again reuses its handle, rewound to offset 0 so reading starts
                // from the beginning.
                if (randomAccessFile != null) {
                    // 重置指针，让 7-Zip 可以从头读取 Header
                    randomAccessFile.seek(0);
                    // 记录当前正在处理的文件名
                    m_szFileName = fileName;
                    // 直接返回这个可用的句柄
                    return new RandomAccessFileInStream(randomAccessFile);
                }
                // 如果 Map 里没有 (比如第一次打开)，则新建
                randomAccessFile = new RandomAccessFile(String.format("%s/%s", m_szPathZip, fileName), "r");
                m_openedRandomAccessFileList.put(fileName, randomAccessFile);
                m_szFileName = fileName;
                return new RandomAccessFileInStream(randomAccessFile);
            } catch (FileNotFoundException e) {
                // 如果下一卷不存在，返回 null
                return null;
            } catch (Exception e) {
                // Errors other than a missing file are rethrown unchecked and abort the open.
                throw new RuntimeException(e);
            }
        }

        private void close() throws IOException {
            for (RandomAccessFile file : m_openedRandomAccessFileList.values()) {
                file.close();
            }
        }
    }

    // =================================================
    // 自定义 rar 多卷 Callback
    // =================================================
    private static class ArchiveOpenVolumeCallback_rar implements IArchiveOpenCallback, IArchiveOpenVolumeCallback {
        // 类型：Map 存储已打开的文件 RandomAccessFile
        // Stores opened volume names and RandomAccessFile objects.
        private final Map<String, RandomAccessFile> m_openedRandomAccessFileList = new HashMap<>();
        // Name of the last volume returned by getStream(..) method.
        private String m_szFileName;

        @Override
        public void setCompleted(Long files, Long bytes) {
        }

        @Override
        public void setTotal(Long files, Long bytes) {
        }

        @Override
        public Object getProperty(PropID propID) {
            switch (propID) {
                case NAME:
                    // Without this method provided file extraction will work, but the
                    // log will show exception
                    return m_szFileName;
            }
            return null;
        }

        /**
         * Same caching as the 7z callback, but names are opened exactly as given rather than under
         * a folder, so unzipCmd_volume_rar passes a full path for the first volume. A missing
         * volume returns null.
         */
        @Override
        public IInStream getStream(final String fileName) {
            try {
                // Not using try-with-resource because this stream must remain open.
                // 尝试从 Map 中获取已经打开的文件句柄
                RandomAccessFile randomAccessFile = m_openedRandomAccessFileList.get(fileName);
                if (randomAccessFile != null) {
                    // 重置指针，让 7-Zip 可以从头读取 Header
                    randomAccessFile.seek(0);
                    // 记录当前正在处理的文件名
                    m_szFileName = fileName;
                    // 直接返回这个可用的句柄
                    return new RandomAccessFileInStream(randomAccessFile);
                }
                // 如果 Map 里没有 (比如第一次打开)，则新建
                randomAccessFile = new RandomAccessFile(fileName, "r");
                m_openedRandomAccessFileList.put(fileName, randomAccessFile);
                m_szFileName = fileName;

                return new RandomAccessFileInStream(randomAccessFile);
            } catch (FileNotFoundException fileNotFoundException) {
                return null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        private void close() throws IOException {
            for (RandomAccessFile file : m_openedRandomAccessFileList.values()) {
                file.close();
            }
        }
    }

    // =================================================
    // 解压回调：根据 index 返回解压输出的文件流
    // 在被调用者 IInArchive.extract(index, ...)
    // 遍历处理 ArchiveExtractCallback callback 的 getStream方法
    // =================================================
    private class ArchiveExtractCallback implements IArchiveExtractCallback, ICryptoGetTextPassword {
        /**
         * Writes extracted items under m_szPathZip. One output stream at a time is kept in m_fos,
         * and m_currentFile remembers the entry being written so a cancel can remove it.
         */
        private final IInArchive m_inArchive;
        private final String m_szPathZip;
        private final String m_szPassword;
        private final MyProgressDialog m_myProgressDialog;
        private FileOutputStream m_fos = null;
        private long m_totalSize = 0;
        private File m_currentFile;

        // szPathZip：解压输出目录  szPassword：有密码就设置，否则为null
        ArchiveExtractCallback(MyProgressDialog myProgressDialog, final IInArchive inArchive, String szPathZip, String szPassword) {
            m_myProgressDialog = myProgressDialog;
            m_inArchive = inArchive;
            m_szPathZip = szPathZip;
            m_szPassword = szPassword;
        }

        @Override
        public ISequentialOutStream getStream(final int index, ExtractAskMode extractMode) throws SevenZipException {

            // Only real extraction writes; test and skip modes get no stream.
            if (extractMode != ExtractAskMode.EXTRACT) {
                return null;
            }
            String path = (String) m_inArchive.getProperty(index, PropID.PATH);
            // resolveEntryFile runs before anything is created, so an entry whose path leads
            // outside the output folder stops the extraction first.
            final File file = resolveEntryFile(path);
            m_currentFile = file;
            boolean isFolder = (Boolean) m_inArchive.getProperty(index, PropID.IS_FOLDER);
            // 显示当前解压的路径
            setProgressText(path);
            // 目录的处理
            if (isFolder) {
                // Folders are just created; returning null tells the library there is no data to
                // write.
                createDirectory(file);
                return null;
            }
            // 文件的处理
            createDirectory(file.getParentFile());
            // Parents are created first so files whose folders have no entry of their own can
            // still be written; openOutputStream also closes the previous file's stream.
            openOutputStream(file);
            // Each block from the library is written to the current file and reported as fully
            // consumed by returning its length.
            return bs -> {
                try {
                    if (m_fos == null) {
                        return bs.length;
                    }
                    m_fos.write(bs);
                } catch (IOException e) {
                    throw new SevenZipException(String.format("Error writing to file: %s, %s", file.getAbsolutePath(), e.getMessage()));
                }
                return bs.length;
            };
        }

        /* 解析条目路径，并确保其位于解压输出目录之内 */
        private File resolveEntryFile(String path) throws SevenZipException {
            // Both paths are made canonical, resolving ".." and symbolic links, before comparing.
            // With output "/s/out", entry "a/b.txt" gives "/s/out/a/b.txt" and is accepted; entry
            // "../x" gives "/s/x", which does not start with "/s/out", so a SevenZipException ends
            // the extraction.
            try {
                File base = new File(m_szPathZip).getCanonicalFile();
                File target = new File(base, path).getCanonicalFile();
                if (!target.toPath().startsWith(base.toPath())) {
                    throw new SevenZipException(String.format("Invalid entry path: %s", path));
                }
                return target;
            } catch (IOException e) {
                throw new SevenZipException(String.format("Invalid entry path: %s, %s", path, e.getMessage()));
            }
        }

        /* 创建目录 */
        private void createDirectory(File file) throws SevenZipException {
            // Null is a no-op, covering a file with no parent, and an existing folder is accepted;
            // only a failed mkdirs raises an error.
            if (file == null) {
                return;
            }
            if (file.exists()) {
                return;
            }
            if (!file.mkdirs()) {
                throw new SevenZipException(String.format("Error creating directory: %s", file.getAbsolutePath()));
            }
        }

        /* 打开文件流通道 */
        private void openOutputStream(File file) throws SevenZipException {
            // Closes any previous stream before opening the next; FileOutputStream truncates an
            // existing file of the same name.
            closeOutputStream();
            try {
                m_fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new SevenZipException(String.format("Error opening file: %s, %s", file.getAbsolutePath(), e.getMessage()));
            }
        }

        /* 关闭文件流通道 */
        private void closeOutputStream() throws SevenZipException {
            try {
                if (m_fos == null) {
                    return;
                }
                m_fos.close();
                m_fos = null;
            } catch (IOException e) {
                throw new SevenZipException(e.getMessage());
            }

        }

        /**
         * 关闭当前输出流并检查解压结果
         */
        @Override
        public void setOperationResult(ExtractOperationResult result) throws SevenZipException {
            // Called once per item after its data: the stream is closed first, and any result
            // other than OK aborts the extraction with that result's name as the message.
            closeOutputStream();
            if (result != ExtractOperationResult.OK) {
                throw new SevenZipException(result.toString());
            }
        }

        /**
         * 记录需要解压的总大小
         */
        @Override
        public void setTotal(long total) {
            // Total bytes to extract as reported by the library; progress is measured against it.
            m_totalSize = total;
        }

        @Override
        public void setCompleted(final long completeValue) {
            // A cancel is raised as an exception that ends extract; otherwise the percentage is
            // derived, so 50 MB of 200 MB gives 25.
            if (m_is_cancel) {
                throw new RuntimeException("USER_CANCELED");
            }
            if (m_totalSize > 0) {
                int percent = (int) (completeValue * 100 / m_totalSize);
                if (m_myProgressDialog != null) m_myProgressDialog.setProgress(percent);
            }
        }

        @Override
        public String cryptoGetTextPassword() {
            // Returns the password given by the user, or null when none was given.
            return m_szPassword;
        }

        @Override
        public void prepareOperation(ExtractAskMode extractAskMode) {
        }

        /**
         * Used after a cancel: closes the stream and removes the entry that was being written;
         * entries finished earlier stay.
         */
        public void deleteCurrentFile() {
            try {
                closeOutputStream();
            } catch (SevenZipException e) {
                e.printStackTrace();
            }
            if (m_currentFile != null && m_currentFile.exists()) {
                m_currentFile.delete();
            }
        }
    }

    // 单个压缩文件的解压
    // fullFilename：压缩文件的完整路径
    // szPathZip：解压输出目录
    private boolean p7unzipCmd(final String fullFilename, final String szPathZip, final String szPassword) {
        // Extracts a single archive, letting the library detect the format since none is named.
        // Every item is extracted, not tested, into szPathZip. A message containing USER_CANCELED
        // removes the half-written entry and shows the cancelled notice; other errors show the
        // general unzip error with the message. The try closes the archive and file on every exit.
        ArchiveExtractCallback extractCallback = null;
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(fullFilename, "r");
             RandomAccessFileInStream fileInStream = new RandomAccessFileInStream(randomAccessFile);
             IInArchive inArchive = SevenZip.openInArchive(null, fileInStream)) {
            if (inArchive == null) {
                return false;
            }
            // 如果带密码处理可以使用 szPassword，否则只要设置成 null 就可
            extractCallback = new ArchiveExtractCallback(mProgress, inArchive, szPathZip, szPassword);
            inArchive.extract(null, false, extractCallback);
            Utils.showCustomSnackbar(R.string.p7unzip_ok, Color.parseColor("#009688"), null);
            return true;
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("USER_CANCELED")) {
                if (extractCallback != null) {
                    extractCallback.deleteCurrentFile();
                }
                Utils.showCustomSnackbar(R.string.p7zip_canceled, Color.YELLOW, null);
            } else {
                Utils.showCustomSnackbar(R.string.p7unzip_error_general, Color.RED, null, e.getMessage());
            }
            return false;
        }
    }

    // szUnzipFilename：多卷压缩包第一卷的文件名（相对当前本地目录）
    // szPathZip：解压输出目录
    private boolean unzipCmd_volume_7z(final String szUnzipFilename, final String szPathZip, final String szPassword) {
        // Opens a split 7z or zip set by its first volume name, relative to the current local
        // folder; VolumedArchiveInStream asks the callback for each following volume. Cancel
        // handling matches p7unzipCmd. finally closes the archive, the combined stream and every
        // volume handle, in that order.
        ArchiveOpenVolumeCallback_7z callback = null;
        IInStream fileInStream = null;
        IInArchive inArchive = null;
        ArchiveExtractCallback archiveExtractCallback = null;
        try {
            callback = new ArchiveOpenVolumeCallback_7z(getLocalPath());
            // IInStream 接口，SevenZip 官方提供子类 VolumedArchiveInStream 卷文件加载流对象
            fileInStream = new VolumedArchiveInStream(szUnzipFilename, callback);
            inArchive = SevenZip.openInArchive(null, fileInStream);
            if (inArchive != null) {
                // 如果带密码处理可以使用 szPassword，否则只要设置成 null 就可
                archiveExtractCallback = new ArchiveExtractCallback(mProgress, inArchive, szPathZip, szPassword);
                // index : null, testMode : false
                inArchive.extract(null, false, archiveExtractCallback);
                Utils.showCustomSnackbar(R.string.p7unzip_ok, Color.parseColor("#009688"), null);
                return true;
            }
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("USER_CANCELED")) {
                if (archiveExtractCallback != null) {
                    archiveExtractCallback.deleteCurrentFile();
                }
                Utils.showCustomSnackbar(R.string.p7zip_canceled, Color.YELLOW, null);
            } else {
                Utils.showCustomSnackbar(R.string.p7unzip_error_general, Color.RED, null, e.getMessage());
            }
            return false;
        } finally {
            if (inArchive != null) {
                try {
                    inArchive.close();
                } catch (Exception ignored) {
                }
            }
            if (fileInStream != null) {
                try {
                    fileInStream.close();
                } catch (Exception ignored) {
                }
            }
            if (callback != null) {
                try {
                    callback.close();
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    /**
     * unzipCmd_volume_rar 专用接口，使用第一个分卷文件作为调用参数
     *
     * @param szPathZipPart1 第一个分卷压缩文件的完整路径
     * @param szPathZip      解压输出目录
     * @param szPassword     解密的密码字符串，不需要密码时为 null
     * @return 是否处理成功
     */
    private boolean unzipCmd_volume_rar(final String szPathZipPart1, final String szPathZip, final String szPassword) {
        // Opens the first RAR volume through the callback, so it is cached with the others, then
        // passes the callback to openInArchive so further volumes are opened on demand. Library
        // errors and other errors get separate messages, and finally closes the archive, the first
        // stream and all volumes.
        Activity currentActivity = AppApplication.getCurrentActivity();
        // 自定义回调接口，用于管理多卷压缩包的输入流
        ArchiveOpenVolumeCallback_rar callback = null;
        IInStream fileInStream = null;
        IInArchive inArchive = null;
        try {
            callback = new ArchiveOpenVolumeCallback_rar();
            fileInStream = callback.getStream(szPathZipPart1);

            inArchive = SevenZip.openInArchive(null, fileInStream, callback);
            if (inArchive != null) {
                inArchive.extract(null, false, new ArchiveExtractCallback(mProgress, inArchive, szPathZip, szPassword));
                Utils.showCustomSnackbar(R.string.p7unzip_ok, Color.parseColor("#009688"), null);
                return true;
            }
        } catch (SevenZipException e) {
            String msg = (currentActivity != null) ? currentActivity.getString(R.string.p7unzip_error_archive, e.getMessage()) : "RAR Archive Error: " + e.getMessage();
            Utils.showCustomSnackbar(msg, Color.RED, null);
        } catch (Exception e) {
            String msg = (currentActivity != null) ? currentActivity.getString(R.string.p7unzip_error_general, e.getMessage()) : "Error: " + e.getMessage();
            Utils.showCustomSnackbar(msg, Color.RED, null);
        } finally {
            // 资源释放
            if (inArchive != null) {
                try {
                    inArchive.close();
                } catch (Exception ignored) {
                }
            }
            if (fileInStream != null) {
                try {
                    fileInStream.close();
                } catch (Exception ignored) {
                }
            }
            if (callback != null) {
                try {
                    callback.close();
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Checks the archive-level flag first, then each item, returning true on the first one flagged
     * encrypted; an archive with nothing flagged needs no password.
     */
    private boolean checkZipEncrypted(final IInArchive inArchive) throws SevenZipException {
        Object isHeaderEncrypted = inArchive.getArchiveProperty(PropID.ENCRYPTED);
        if (Boolean.TRUE.equals(isHeaderEncrypted)) return true;

        for (int i = 0; i < inArchive.getNumberOfItems(); i++) {
            Object isItemEncrypted = inArchive.getProperty(i, PropID.ENCRYPTED);
            if (Boolean.TRUE.equals(isItemEncrypted)) {
                return true;
            }
        }
        return false;
    }

    // 检查压缩文件是否加密
    private boolean checkOpenInArchiveEncrypted(String szFilename) {
        // Opens the file alone and lets the library detect its format; any open or read error
        // counts as not encrypted, so handleUnzipRequest goes on without asking for a password.
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(szFilename, "r");
             RandomAccessFileInStream randomAccessFileInStream = new RandomAccessFileInStream(randomAccessFile);
             IInArchive inArchive = SevenZip.openInArchive(null, randomAccessFileInStream)) {
            if (inArchive != null) {
                return checkZipEncrypted(inArchive);
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Builds a password field with a show/hide toggle inside a container with 24 dp side margins,
     * converted to pixels by display density: at density 2.0 that is 48 px. OK with text sends the
     * unzip with that password; OK with an empty field or Cancel only shows a notice, and nothing
     * is extracted.
     */
    private void showUnzipPasswordDialog(boolean isDirectory, String szName) {
        Activity currentActivity = AppApplication.getCurrentActivity();
        if (currentActivity == null) return;

        // 直接使用 currentActivity 传递 Context
        FrameLayout container = new FrameLayout(currentActivity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.leftMargin = params.rightMargin = (int) (24 * currentActivity.getResources().getDisplayMetrics().density);

        TextInputLayout passwordLayout = new TextInputLayout(currentActivity);
        passwordLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        passwordLayout.setHint(currentActivity.getString(R.string.str_ftp_zip_password_hint));

        TextInputEditText passwordEditText = new TextInputEditText(currentActivity);
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEditText.setGravity(Gravity.START);

        passwordLayout.addView(passwordEditText);
        container.addView(passwordLayout, params);

        // 传递 currentActivity 创建对话框
        new MaterialAlertDialogBuilder(currentActivity)
                .setTitle(R.string.str_ftp_zip_password)
                .setMessage(String.format(currentActivity.getString(R.string.str_ftp_zip_password_filename), szName))
                .setView(container)
                .setPositiveButton(R.string.str_popup_ok, (dialogInterface, i) -> {
                    String password = passwordEditText.getText().toString();
                    if (!password.isEmpty()) {
                        sendUnzip(isDirectory, szName, password);
                    } else {
                        Utils.ShowSnackbar(R.string.str_ftp_zip_password_error, 0);
                    }
                })
                .setNeutralButton(R.string.str_popup_cancel2, (dialogInterface, i) -> Utils.ShowSnackbar(R.string.str_ftp_zip_password_cancel, 0))
                .show();
    }

    /**
     * Sends code 501 with "type", "name" and the password (null when none), so extraction goes
     * through onReceiveResult, the progress dialog and executeFtpTask like other requests.
     */
    private void sendUnzip(boolean isDirectory, String szName, String password) {
        if (m_localResultReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("type", isDirectory);
            bundle.putString("name", szName);
            bundle.putString("password", password);
            m_localResultReceiver.send(501, bundle);
        }
    }

}
