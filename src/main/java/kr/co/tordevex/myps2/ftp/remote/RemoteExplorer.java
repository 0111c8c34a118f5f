/*
 * Runs a remote FTP file browser panel. Requests arrive as integer codes through a result
 * receiver, and onReceiveResult runs each one as a single background task on the shared FTP
 * connection, then puts the new listing on screen on the main thread. executeFtpTask turns each
 * code into a listing, directory change, delete, rename, download to the local side, or creation
 * of a file or folder, and changes also ask the local panel to relist. The threads share the row
 * list the adapter shows, the current listing path, a cancel flag set from the progress dialog,
 * and mStateLock, which keeps work that moves the connection's working directory one at a time.
 * After each listing, a second chain counts the entries of each shown folder and updates those
 * rows in place.
 */
package kr.co.tordevex.myps2.ftp.remote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kr.co.tordevex.myps2.AppApplication;
import kr.co.tordevex.myps2.MyProgressDialog;
import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.ftp.MyFtpControl;
import kr.co.tordevex.myps2.ftp.MyFtpUtils;
import kr.co.tordevex.myps2.ftp.ServerMuxingResultReceiver;
import kr.co.tordevex.myps2.ftp.classExplorer;
import kr.co.tordevex.myps2.ftp.local.FetchResult;
import kr.co.tordevex.myps2.utilsmy.Utils;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Registers itself on its own receiver in the constructor, so codes sent through
 * m_remoteResultReceiver, whether from the adapter's rows, the dialogs or the request methods, all
 * end up in onReceiveResult.
 */
public class RemoteExplorer implements ServerMuxingResultReceiver.Receiver {

    /**
     * Posts dialog creation, progress text and the delayed dialog dismissal from background work
     * back to the UI.
     */
    private final Handler mUIHandler;
    /**
     * Handed to the adapter in init, so taps on rows send their codes to this same receiver.
     */
    private final ServerMuxingResultReceiver m_remoteResultReceiver;
    private MyFtpControl mMyFtpControl;
    /**
     * The local panel's receiver; it is only used to send code 99 so that panel relists after a
     * change here.
     */
    private ServerMuxingResultReceiver m_localResultReceiver;

    /**
     * The adapter is built on this same list instance, so updates clear and refill it in place;
     * assigning a new list here would leave the adapter showing the old one.
     */
    public List<classExplorer> m_listRemoteExplorer;

    private RemoteFolderListAdapter mRemoteFolderListAdapter;

    /**
     * Set by the dialog's cancel listener on the UI thread and polled by the delete and download
     * loops on an io thread, so it must be volatile to be seen across threads.
     */
    private volatile boolean m_is_cancel = false;
    /**
     * Busy flag: while a task runs, onReceiveResult drops new requests instead of queuing them. It
     * is cleared in onSuccess, onError, requestClose and the reconnect task.
     */
    private boolean m_is_request_once = false;

    /**
     * The running folder-count chain. It is disposed before each new count pass and whenever code
     * 100 arrives.
     */
    private Disposable mFolderCountDisposable;


    /**
     * Held by each task and each single folder count, because both change the working directory of
     * the one shared FTP connection.
     */
    private final Object mStateLock = new Object();

    private MyProgressDialog mProgress;
    /**
     * Time the current dialog was shown, used by dismissProgressDialog to keep it up for at least
     * 200 ms.
     */
    private long mShowTime = 0;

    private final CompositeDisposable mDisposable = new CompositeDisposable();

    /**
     * Passed to FileComparator as its descending flag and flipped by requestSort.
     */
    private boolean m_is_sort = false;

    /**
     * Path of the listing on screen. Refreshes list this path again instead of reading the
     * control, and the count chain compares it to drop results for a folder no longer shown.
     */
    private String m_szFilePath = "";

    public RemoteExplorer(Handler uiHandler) {
        mUIHandler = uiHandler;
        m_remoteResultReceiver = new ServerMuxingResultReceiver(uiHandler);
        m_remoteResultReceiver.setReceiver(this);
        m_listRemoteExplorer = new ArrayList<>();
    }

    public ServerMuxingResultReceiver getResultReceiver() {
        return m_remoteResultReceiver;
    }

    private FTPClient getFtpControl() {
        return mMyFtpControl != null ? mMyFtpControl.getFTPClient() : null;
    }

    /**
     * The control and local receiver are stored even when r is null; only the adapter setup is
     * skipped.
     */
    public void init(RecyclerView r, MyFtpControl myFtpControl, ServerMuxingResultReceiver localResultReceiver) {
        mMyFtpControl = myFtpControl;
        m_localResultReceiver = localResultReceiver;
        if (r == null) return;
        r.setLayoutManager(new LinearLayoutManager(r.getContext()));
        mRemoteFolderListAdapter = new RemoteFolderListAdapter(m_listRemoteExplorer, m_remoteResultReceiver);
        r.setAdapter(mRemoteFolderListAdapter);
    }

    /**
     * Scrolls to the top after every data change. The scroll is posted to the view so it runs
     * after the layout for the new rows, not against the old ones.
     */
    private void remoteNotifyDataSetChanged() {
        if (mRemoteFolderListAdapter == null) return;
        mRemoteFolderListAdapter.resetRowIndex();
        mRemoteFolderListAdapter.notifyDataSetChanged();

        RecyclerView r = mRemoteFolderListAdapter.getRecyclerView();
        if (r != null) {
            RecyclerView.LayoutManager layoutManager = r.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                final LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                r.post(() -> llm.scrollToPositionWithOffset(0, 0));
            }
        }
    }

    public void requestClose() {
        emptyRemoteExplorer();
        // clear() rather than dispose(), so new tasks can still be added after closing. A task
        // cleared here never reaches onSuccess or onError, so its busy flag and dialog end here.
        mDisposable.clear();
        m_is_request_once = false;
        dismissProgressDialog();
    }

    /**
     * Clears the control's remote path and the rows, then resets the view.
     */
    public void emptyRemoteExplorer() {
        if (mMyFtpControl != null) mMyFtpControl.removeRemotePath();
        if (m_listRemoteExplorer != null) m_listRemoteExplorer.clear();
        remoteNotifyDataSetChanged();
    }

    private String getRootLocalPath() {
        return mMyFtpControl != null ? mMyFtpControl.getRootLocalPath() : "";
    }

    private String getAddLocalPath() {
        return mMyFtpControl != null ? mMyFtpControl.getAddLocalPath() : "";
    }

    private String getLocalPath() {
        return mMyFtpControl != null ? mMyFtpControl.getCurrentLocalPath() : "";
    }

    private String getRemotePath() {
        return mMyFtpControl != null ? mMyFtpControl.getCurrentRemotePath() : "";
    }

    /**
     * Returns the new direction after starting a relist. Toggling twice restores ascending order.
     */
    public boolean requestSort() {
        m_is_sort = !m_is_sort;
        requestListFiles();
        return m_is_sort;
    }

    public void requestLocalListFiles() {
        if (m_localResultReceiver != null) m_localResultReceiver.send(99, null);
    }

    /**
     * Code 100 with no bundle reaches fetchRemoteFiles with no name and isRefresh false, so the
     * listing path is read again from the control.
     */
    public void requestListFiles() {
        if (m_remoteResultReceiver != null) m_remoteResultReceiver.send(100, null);
    }

    /**
     * Scrolls the list to its first row, or shows the already-at-top hint when the first row is
     * fully visible.
     */
    public void requestUpFolder(View v) {
        RecyclerView r = mRemoteFolderListAdapter.getRecyclerView();
        if (r == null) return;

        RecyclerView.LayoutManager layoutManager = r.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            final LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            int currentTop = llm.findFirstCompletelyVisibleItemPosition();

            if (currentTop == 0) {
                Utils.showStartGuide(v, R.string.str_msg_already_at_top, 1500, null);
            } else {
                llm.scrollToPosition(0);
            }
        }
    }

    public List<classExplorer> getRemoteFileList(boolean isRefresh, @Nullable String addFpath) {
        return this.fetchRemoteFiles(isRefresh, addFpath);
    }

    /**
     * Pushes addFpath onto the control's remote path and stops with null if the control refuses
     * it. A non-refresh call then takes the new path as m_szFilePath, and a refresh keeps the old
     * one. The result is a ".." row followed by the sorted entries, or null on any failure, in
     * which case updateRemoteUI keeps the rows already shown. With m_is_sort false, folders come
     * first and names run A to Z ignoring case; with it true, folders still come first but names
     * run Z to A.
     */
    private List<classExplorer> fetchRemoteFiles(boolean isRefresh, @Nullable String addFpath) {
        if (mMyFtpControl == null || !mMyFtpControl.addRemotePath(addFpath)) return null;
        if (!isRefresh) m_szFilePath = getRemotePath();
        List<classExplorer> list = new ArrayList<>();

        try {
            FTPClient ftpClient = getFtpControl();
            if (ftpClient == null) return null;

            // On a refresh this is the stored path of the rows on screen, so relists after a
            // delete or rename stay in the same folder.
            if (ftpClient.changeWorkingDirectory(m_szFilePath)) {
                list.add(new classExplorer(true, "..", 0, 0));

                FTPFile[] files = ftpClient.listFiles();
                if (files != null) {
                    list.addAll(Arrays.stream(files)
                            .filter(f -> f != null
                                    && !f.getName().equals(".")
                                    && !f.getName().equals(".."))
                            .sorted(new FileComparator(0, m_is_sort))
                            .map(this::mapToRemoteFileItem)
                            .collect(Collectors.toList()));
                }

                // Numbers rows by position: ".." gets 0 and the first real entry gets 1.
                for (int i = 0; i < list.size(); i++) list.get(i).nNo = i;
                return list;
            } else {
                // The pushed segment is removed when the folder cannot be entered, so the
                // control's path still matches the folder on screen.
                mMyFtpControl.removeRemotePathLast();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A folder entered above is taken off again when its listing fails, so the path stack
            // and the refresh path stay on the rows still shown.
            if (!isRefresh && !addFpath.isEmpty() && !addFpath.equals("..")) {
                mMyFtpControl.removeRemotePathLast();
                m_szFilePath = getRemotePath();
            }
        }
        return null;
    }

    /**
     * Converts one server entry into a row. A missing timestamp becomes 0, and a folder's count
     * starts at -1 until the count chain replaces it.
     */
    private classExplorer mapToRemoteFileItem(FTPFile file) {
        classExplorer item = new classExplorer();
        item.isDirectory = file.isDirectory();
        item.name = file.getName();
        item.fileSize = file.getSize();
        item.date = file.getTimestamp() != null ? file.getTimestamp().getTimeInMillis() : 0;

        if (item.isDirectory) item.count = -1;
        item.isZip = isArchiveFile(item.name);

        return item;
    }

    /**
     * Counts a folder's entries, not counting "." and "..", by entering it on the shared
     * connection. The finally block returns to the directory the connection was in, so the next
     * command runs where it expects. Any failure gives 0, the same as an empty folder. Example:
     * parentPath "/pub" and name "docs" give "/pub/docs", and parentPath "/" gives "/docs".
     */
    private int getRemoteItemCount(String parentPath, String name) {
        FTPClient ftpClient = getFtpControl();
        if (ftpClient == null || !ftpClient.isConnected()) return 0;

        String originalPath = "";
        try {
            originalPath = ftpClient.printWorkingDirectory();
            String separator = parentPath.endsWith("/") ? "" : "/";
            String targetPath = parentPath + separator + name;

            String fullTargetPath = MyFtpUtils.buildFullPath(getRemotePath(), targetPath);

            if (ftpClient.changeWorkingDirectory(fullTargetPath)) {
                FTPFile[] files = ftpClient.listFiles();
                if (files != null) {
                    int validCount = 0;
                    for (FTPFile f : files) {
                        String fname = f.getName();
                        if (!fname.equals(".") && !fname.equals("..")) validCount++;
                    }
                    return validCount;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // If the working directory could not be read, no return move is tried.
                if (originalPath != null && !originalPath.isEmpty()) {
                    ftpClient.changeWorkingDirectory(originalPath);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Fills in folder counts after a listing. It walks a copy of the rows one folder at a time on
     * an io thread, taking the task lock for each count so it never runs between a task's
     * commands. Errors become 0, and each result is applied on the main thread only while the same
     * folder is still shown.
     */
    private void updateRemoteFolderCounts(List<classExplorer> remoteList) {
        if (mFolderCountDisposable != null) {
            mFolderCountDisposable.dispose();
            mFolderCountDisposable = null;
        }

        if (remoteList == null || remoteList.isEmpty()) return;

        final String basePath = m_szFilePath;
        // Works on a copy, because the live list is cleared and refilled on the main thread while
        // the counts are still running.
        List<classExplorer> targetList = new ArrayList<>(remoteList);

        mFolderCountDisposable = Observable.fromIterable(targetList)
                .filter(item -> item != null && item.isDirectory && !item.isParent)
                .concatMap(item -> Observable.fromCallable(() -> {
                    // Holds the task lock, as counting moves the shared connection's directory.
                    synchronized (mStateLock) {
                        int count = getRemoteItemCount(basePath, item.name);
                        return new Pair<>(item, count);
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .onErrorReturn(e -> new Pair<>(item, 0)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> {
                    // Drops counts from a folder that is no longer shown, since the user moved on
                    // while they ran.
                    if (!basePath.equals(m_szFilePath) || m_listRemoteExplorer == null) return;

                    classExplorer targetItem = pair.first;
                    // Finds the row again by indexOf; a row that is no longer in the list is
                    // skipped.
                    int idx = m_listRemoteExplorer.indexOf(targetItem);

                    if (idx != -1) {
                        m_listRemoteExplorer.get(idx).count = pair.second;
                        // Redraws only the one row, so scroll position and the other rows are left
                        // alone.
                        mRemoteFolderListAdapter.notifyItemChanged(idx);
                    }
                }, Throwable::printStackTrace);
    }

    private static final Set<String> ARCHIVE_SET = new HashSet<>(Arrays.asList(MyFtpUtils.MIME_ARCHIVE));

    /**
     * Takes the text after the last dot and lowercases it before the set lookup. Example:
     * "photo.TAR.GZ" looks up "gz", and a name with no dot is never an archive.
     */
    private boolean isArchiveFile(String fileName) {
        if (fileName == null || !fileName.contains(".")) return false;
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        return ARCHIVE_SET.contains(ext);
    }

    public void requestCreateNewFolder() {
        prepareAndShowCreateDialog(true);
    }

    public void requestCreateNewFile() {
        prepareAndShowCreateDialog(false);
    }

    private void prepareAndShowCreateDialog(boolean isFolder) {
        Activity activity = AppApplication.getCurrentActivity();
        if (activity == null) return;

        // Picking a free name lists the remote directory over the network, so it runs off the UI
        // thread, under the task lock, and the dialog is shown back on the handler.
        Schedulers.io().scheduleDirect(() -> {
            String suggestedName;
            synchronized (mStateLock) {
                suggestedName = getAutoNameBaseRemote(activity, isFolder);
            }
            mUIHandler.post(() -> showCreateResourceDialog(isFolder, suggestedName));
        });
    }

    /**
     * Shows the name dialog. On confirm, the text is trimmed, an empty name is ignored, and the
     * name is sent as code 200 to this panel's own receiver, so creation goes through the same
     * busy check and background task as every other request.
     */
    private void showCreateResourceDialog(boolean isFolder, String defaultName) {
        Activity activity = AppApplication.getCurrentActivity();
        if (activity == null) return;

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_new_folder, null);
        TextInputLayout inputLayout = dialogView.findViewById(R.id.layout_folder_name);
        TextInputEditText editText = dialogView.findViewById(R.id.et_folder_name);

        int titleRes = isFolder ? R.string.str_dialog_new_folder_title : R.string.str_dialog_new_file_title;
        inputLayout.setHint(activity.getString(isFolder ? R.string.str_hint_folder_name : R.string.str_hint_file_name));
        editText.setText(defaultName);

        // Selection example: "report.txt" selects "report", while ".bashrc" has its dot at index 0
        // and so is selected whole, like a folder name.
        editText.post(() -> {
            String text = (editText.getText() != null) ? editText.getText().toString() : "";
            int lastDotIndex = text.lastIndexOf(".");

            if (isFolder || lastDotIndex <= 0) {
                editText.setSelection(0, text.length()); // 폴더 또는 확장자 없음: 전체 선택
            } else {
                editText.setSelection(0, lastDotIndex); // 파일: 확장자 제외 선택
            }
        });

        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(titleRes)
                .setView(dialogView)
                .setPositiveButton(R.string.str_btn_confirm, (d, w) -> {
                    String name = (editText.getText() != null) ? editText.getText().toString().trim() : "";
                    if (name.isEmpty()) return;

                    // A file name with no dot gets ".txt", so "notes" becomes "notes.txt" and
                    // "a.md" is kept as is.
                    if (!isFolder && !name.contains(".")) {
                        name += ".txt";
                    }

                    if (m_remoteResultReceiver != null) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("type", isFolder);
                        bundle.putString("name", name);
                        m_remoteResultReceiver.send(200, bundle);
                    }
                })
                .setNegativeButton(R.string.str_popup_cancel2, null)
                .create();
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        dialog.show();
    }

    /**
     * Suggests a free name in the connection's working directory: base plus extension first, then
     * base(1), base(2) and so on up to base(499). Example: if base and base(1) are taken, it
     * returns base(2). If the listing fails or all 500 are taken, it falls back to the base name
     * with the current time in milliseconds.
     */
    private String getAutoNameBaseRemote(Context context, boolean isFolder) {
        FTPClient ftpClient = getFtpControl();
        if (ftpClient == null)
            return context.getString(isFolder ? R.string.str_ftp_newfolder : R.string.str_ftp_newfile);

        String base = context.getString(isFolder ? R.string.str_ftp_newfolder : R.string.str_ftp_newfile);
        String extension = isFolder ? "" : ".txt";
        String testName;

        try {
            FTPFile[] files = ftpClient.listFiles();
            Set<String> existingNames = new HashSet<>();
            if (files != null) {
                for (FTPFile f : files) {
                    existingNames.add(f.getName());
                }
            }

            for (int i = 0; i < 500; i++) {
                if (i == 0)
                    testName = base + extension;
                else
                    testName = String.format(Locale.getDefault(), "%s(%d)%s", base, i, extension);

                if (!existingNames.contains(testName)) return testName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return base + "_" + System.currentTimeMillis() + extension;
    }

    /**
     * Local version of the free-name search, used for download targets. The extension is split off
     * only when the dot is neither first nor last, so "a.txt" becomes "a(1).txt", ".env" becomes
     * ".env(1)", and "archive." becomes "archive.(1)". Numbers run from 1 to 499, then a
     * time-stamped name is used.
     */
    private String createNextAutoPathLocal(String localPath, String baseName) {
        File file = new File(localPath, baseName);
        if (!file.exists()) return file.getAbsolutePath();

        String name = baseName;
        String ext = "";
        int lastDotIndex = baseName.lastIndexOf('.');
        if (lastDotIndex > 0 && lastDotIndex < baseName.length() - 1) {
            name = baseName.substring(0, lastDotIndex);
            ext = baseName.substring(lastDotIndex);
        }

        for (int i = 1; i < 500; i++) {
            String nextName = String.format(Locale.getDefault(), "%s(%d)%s", name, i, ext);
            File nextFile = new File(localPath, nextName);
            if (!nextFile.exists()) return nextFile.getAbsolutePath();
        }

        String fallbackName = String.format(Locale.getDefault(), "%s_%d%s", name, System.currentTimeMillis(), ext);
        return new File(localPath, fallbackName).getAbsolutePath();
    }

    /**
     * Throws with a readable message rather than returning false; onError shows that message in a
     * snackbar. An existing entry with the same exact name fails early with the 550 message,
     * before the server is asked.
     */
    private void createNewResource(boolean isFolder, String name) throws Exception {
        FTPClient ftpClient = getFtpControl();
        if (ftpClient == null) {
            throw new Exception(AppApplication.getCurrentActivity().getString(R.string.str_ftp_error_connection));
        }

        String fullPath = MyFtpUtils.buildFullPath(getRemotePath(), name);

        boolean exists = false;
        // Names come from the connection's current working directory and are matched exactly, so
        // the check is case-sensitive.
        String[] names = ftpClient.listNames();
        if (names != null) {
            for (String n : names) {
                if (n.equals(name)) {
                    exists = true;
                    break;
                }
            }
        }

        if (exists) {
            String errMsg = parseFtpError(AppApplication.getCurrentActivity(), "550", isFolder);
            throw new Exception(errMsg);
        }

        boolean success;
        if (isFolder) {
            success = ftpClient.makeDirectory(fullPath);
        } else {
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            // Storing a zero-length stream is what creates the empty file on the server.
            try (InputStream empty = new ByteArrayInputStream(new byte[0])) {
                success = ftpClient.storeFile(fullPath, empty);
            }
        }

        if (!success) {
            String replyStr = ftpClient.getReplyString();
            String errMsg = parseFtpError(AppApplication.getCurrentActivity(), replyStr, isFolder);
            throw new Exception(errMsg);
        }
    }

    /**
     * Deletes a folder tree depth first. If the folder cannot be entered, it tries to remove the
     * path directly and stops. Otherwise it deletes files, recurses into subfolders, then steps
     * out and removes the folder itself. Errors are only printed, so the relist that follows shows
     * what is left. A cancel stops at the next entry and leaves the folder and whatever was not
     * yet deleted in place.
     */
    private void deleteFolder(String folderName) {
        if (m_is_cancel) return;

        FTPClient ftpClient = getFtpControl();
        if (ftpClient == null || folderName == null || folderName.isEmpty()) return;

        try {
            String fullPath = MyFtpUtils.buildFullPath(getRemotePath() + "/", folderName);
            if (!ftpClient.changeWorkingDirectory(fullPath)) {
                ftpClient.removeDirectory(fullPath);
                return;
            }
            FTPFile[] files = ftpClient.listFiles();
            if (files != null) {
                for (FTPFile file : files) {
                    if (m_is_cancel) break;
                    String subName = file.getName();
                    if (subName.equals(".") || subName.equals("..")) continue;
                    String subPath = fullPath + (fullPath.endsWith("/") ? "" : "/") + subName;
                    if (file.isDirectory()) {
                        deleteFolder(subPath);
                        // The recursive call ends in the child's parent, but the working directory
                        // is set back to this folder explicitly before the loop goes on.
                        ftpClient.changeWorkingDirectory(fullPath);
                    } else {
                        if (!m_is_cancel) ftpClient.deleteFile(subPath);
                    }
                }
            }
            if (!m_is_cancel) {
                // Moves out first, so the connection is not inside the folder being removed.
                ftpClient.changeToParentDirectory();
                ftpClient.removeDirectory(fullPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false on any exception; case 101 ignores the result and relists, so a failed delete
     * just shows up as the entry still being there.
     */
    private boolean deleteFile(String fileName) {
        FTPClient ftpClient = getFtpControl();
        if (ftpClient == null || fileName == null) return false;

        try {
            String fullPath = MyFtpUtils.buildFullPath(getRemotePath(), fileName);
            return ftpClient.deleteFile(fullPath);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same or null names return false without contacting the server. A failure shows the server
     * reply in a snackbar, and the false result makes case 102 skip the relist, so the old rows
     * stay.
     */
    private boolean renameTo(String from, String to) {
        FTPClient ftpClient = getFtpControl();
        if (ftpClient == null || from == null || to == null || from.equals(to)) return false;

        try {
            String fromPath = MyFtpUtils.buildFullPath(getRemotePath(), from);
            String toPath = MyFtpUtils.buildFullPath(getRemotePath(), to);

            boolean success = ftpClient.rename(fromPath, toPath);
            if (!success) {
                Utils.ShowSnackbar("Rename failed: " + ftpClient.getReplyString(), Snackbar.LENGTH_LONG);
            }
            return success;
        } catch (Exception e) {
            Utils.ShowSnackbar("Error: " + e.getMessage(), Snackbar.LENGTH_LONG);
        }
        return false;
    }

    /**
     * Used when the server is this same device, so the remote folder can also be found under the
     * local root. The download is skipped when the source and target folders contain one another
     * in either direction, since copying a folder into itself would keep finding new entries.
     * Example: root "/s" and fpath "/a" give source "/s/a"; target "/s/a/b" begins with "/s/a/"
     * and is skipped. The separator added to both ends keeps "/s/ab" from matching "/s/a".
     */
    private void downloadFolderSameIP(String fpath, String path, String add_path) throws Exception {
        if (m_is_cancel) return;

        try {
            String canonicalSourcePath = new File(getRootLocalPath(), fpath).getCanonicalPath();
            String canonicalTargetPath = new File(path).getCanonicalPath();

            if ((canonicalTargetPath + File.separator).startsWith(canonicalSourcePath + File.separator) ||
                    (canonicalSourcePath + File.separator).startsWith(canonicalTargetPath + File.separator)) {
                return;
            }

            FTPClient ftpClient = getFtpControl();
            if (ftpClient == null) return;

            File folder = new File(path);
            // Makes the target folder and any missing parents before its entries are written.
            if (!folder.exists()) folder.mkdirs();

            String remoteDirPath = MyFtpUtils.buildFullPath(getRemotePath(), fpath);

            if (!ftpClient.changeWorkingDirectory(remoteDirPath)) return;

            FTPFile[] files = ftpClient.listFiles();
            if (files != null) {
                for (FTPFile file : files) {
                    if (m_is_cancel) break;

                    String name = file.getName();
                    if (name.equals(".") || name.equals("..")) continue;
                    // Skips any entry whose name would resolve outside the target folder, such as
                    // a name holding "../".
                    if (!isInsideFolder(folder, new File(path, name))) continue;

                    String subFpath = remoteDirPath + (remoteDirPath.endsWith("/") ? "" : "/") + name;
                    String subPath = new File(path, name).getAbsolutePath();
                    String currentDisplayPath = add_path + (add_path.endsWith("/") ? "" : "/") + name;

                    // Shows the path under the local tree that is being written, not the remote
                    // path.
                    setProgressText(currentDisplayPath);

                    if (file.isDirectory()) {
                        downloadFolderSameIP(subFpath, subPath, currentDisplayPath);
                        ftpClient.changeWorkingDirectory(remoteDirPath); // 서브 폴더 후 복귀
                    } else {
                        downloadFile(subFpath, subPath);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A file that fails fails the whole download, so it is not reported as done.
            throw e;
        }
    }

    /**
     * Copies a remote folder tree to a local path depth first, making local folders as it goes. A
     * cancel ends the loop quietly, and executeFtpTask checks the flag afterwards to report it.
     */
    private void downloadFolder(String fpath, String path, String add_path) throws Exception {
        if (m_is_cancel) return;
        FTPClient ftpClient = getFtpControl();
        if (ftpClient == null) return;

        try {
            String remoteDirPath = MyFtpUtils.buildFullPath(getRemotePath(), fpath);

            File folder = new File(path);
            if (!folder.exists()) folder.mkdirs();

            if (!ftpClient.changeWorkingDirectory(remoteDirPath)) return;

            FTPFile[] files = ftpClient.listFiles();
            if (files != null) {
                for (FTPFile file : files) {
                    if (m_is_cancel) break;

                    String name = file.getName();
                    if (name.equals(".") || name.equals("..")) continue;
                    if (!isInsideFolder(folder, new File(path, name))) continue;

                    String subFpath = remoteDirPath + (remoteDirPath.endsWith("/") ? "" : "/") + name;
                    String subPath = path + (path.endsWith("/") ? "" : "/") + name;
                    String currentDisplayPath = add_path + (add_path.endsWith("/") ? "" : "/") + name;

                    setProgressText(currentDisplayPath);

                    if (file.isDirectory()) {
                        downloadFolder(subFpath, subPath, currentDisplayPath);
                        ftpClient.changeWorkingDirectory(remoteDirPath); // 서브 폴더 후 복귀
                    } else {
                        downloadFile(subFpath, subPath);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A file that fails fails the whole download, so it is not reported as done.
            throw e;
        }
    }

    /**
     * Compares canonical paths, with a trailing separator on the base. Example: base "/d/a" and
     * child "/d/ab" give false, because "/d/ab" does not start with "/d/a/".
     */
    private static boolean isInsideFolder(File folder, File child) throws IOException {
        String base = folder.getCanonicalPath();
        String target = child.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Lists and retrieves by the bare file name, so the caller must first set the working
     * directory to the file's folder; case 103 and both folder walks do. The remote size from the
     * listing drives the percent bar. A cancel closes the stream, drops the connection, deletes
     * the partial file and throws USER_CANCELED. Every IOException here is reported with the
     * storage-full message.
     */
    private void downloadFile(String fpath, String path) throws Exception {
        FTPClient ftpClient = getFtpControl();
        if (ftpClient == null || fpath == null) return;

        boolean isPending = false;
        InputStream inputStream = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        String listTarget = new File(fpath).getName();

        try {
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            ftpClient.setSoTimeout(5000);
            long remoteFileSize = 0;
            // If the listing gives no size, remoteFileSize stays 0 and the bar is not updated for
            // this file.
            FTPFile[] remoteFiles = ftpClient.listFiles(listTarget);
            if (remoteFiles != null && remoteFiles.length > 0) {
                remoteFileSize = remoteFiles[0].getSize();
            }

            inputStream = ftpClient.retrieveFileStream(listTarget);

            if (inputStream != null) {
                isPending = true;
                fos = new FileOutputStream(path);
                bos = new BufferedOutputStream(fos);

                int bufferSize = 64 * 1024;
                byte[] buffer = new byte[bufferSize];
                int bytesRead;
                long totalBytesRead = 0;
                int percentDone = -1;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    if (m_is_cancel) {
                        try {
                            inputStream.close();
                        } catch (Exception ignored) {
                        }
                        ftpClient.disconnect();

                        File partialFile = new File(path);
                        if (partialFile.exists()) {
                            partialFile.delete();
                        }
                        throw new Exception("USER_CANCELED");
                    }
                    bos.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;

                    if (remoteFileSize > 0) {
                        // Example: a size of 1,000,000 after three reads of 65,536 bytes (196,608
                        // bytes) gives 19. The product is taken in long, so big files cannot
                        // overflow int.
                        int currentPercent = (int) ((totalBytesRead * 100) / remoteFileSize);
                        // The dialog is only updated when the whole percent goes up, not on every
                        // read.
                        if (currentPercent > percentDone) {
                            MyProgressDialog progress = mProgress;
                            if (progress != null) {
                                progress.setProgress(currentPercent);
                                percentDone = currentPercent;
                            }
                        }
                    }
                }
                bos.flush();
            } else {
                throw new Exception("FTP_STREAM_NULL: " + ftpClient.getReplyString());
            }
        } catch (IOException e) {
            throw new Exception(AppApplication.getCurrentActivity().getString(R.string.str_ftp_error_storage_full));
        } finally {
            try {
                if (bos != null) bos.close();
            } catch (Exception ignored) {
            }
            try {
                if (fos != null) fos.close();
            } catch (Exception ignored) {
            }
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception ignored) {
            }

            // After retrieveFileStream, Commons Net needs completePendingCommand to finish the
            // transfer and read the server's closing reply. It is skipped after a cancel, because
            // the connection has already been dropped.
            if (isPending && !m_is_cancel && ftpClient.isConnected()) {
                ftpClient.completePendingCommand();
            }
        }
    }

    /**
     * Called from the io thread, so the dialog is updated through the UI handler. The dialog is
     * read again when the post runs, because it may have been replaced or closed by then.
     */
    private void setProgressText(String text) {
        if (text == null) return;
        mUIHandler.post(() -> {
            try {
                if (mProgress != null && mProgress.isShowing()) mProgress.setMessage(text);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Runs on the UI thread. It clears the cancel flag, closes any dialog still open, and builds a
     * new one whose text and style depend on the code. Only the 103 download uses the horizontal
     * bar that downloadFile fills in; cancelling the dialog sets m_is_cancel.
     */
    private void showProgressDialog(int resCode) {
        Activity a = AppApplication.getCurrentActivity();
        if (a == null) return;

        a.runOnUiThread(() -> {
            m_is_cancel = false;
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
            mProgress = new MyProgressDialog(a);

            if (resCode == 103) {
                mProgress.setTitle(R.string.str_btn_ftp_download_full);
                mProgress.setMessage(a.getString(R.string.str_ftp_working_download));
                mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            } else if (resCode == 101) {
                mProgress.setMessage(a.getString(R.string.str_ftp_working_delete));
                mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            } else if (resCode == 200 || resCode == 201) {
                mProgress.setMessage(a.getString(R.string.str_ftp_working_create));
                mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            } else if (resCode == 102) {
                mProgress.setMessage(a.getString(R.string.str_ftp_working_rename));
                mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            } else {
                mProgress.setMessage(a.getString(R.string.str_ftp_working_default));
                mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }

            mProgress.setOnCancelListener(dialog -> m_is_cancel = true);

            mProgress.setCancelable(true);
            mProgress.show();
            mShowTime = System.currentTimeMillis();
        });
    }

    /**
     * Keeps the dialog up for at least 200 ms. Example: dismissed 50 ms after showing, it closes
     * 150 ms later through the handler, so quick tasks don't make it flash.
     */
    private void dismissProgressDialog() {
        if (mProgress != null && mProgress.isShowing()) {
            long elapsed = System.currentTimeMillis() - mShowTime;
            long MIN_SHOW_TIME = 200; // 0.2초

            if (elapsed < MIN_SHOW_TIME) {
                mUIHandler.postDelayed(() -> {
                    try {
                        if (mProgress != null && mProgress.isShowing()) mProgress.dismiss();
                    } catch (Exception ignored) {
                    }
                }, MIN_SHOW_TIME - elapsed);
            } else {
                mProgress.dismiss();
            }
        }
    }

    @Override
    public void onReceiveResult(final int resCode, final Bundle bundle) {
        if (resCode == 100) {
            if (mFolderCountDisposable != null) {
                mFolderCountDisposable.dispose();
                mFolderCountDisposable = null;
            }
        }

        if (m_is_request_once) return;

        if (mMyFtpControl != null && mMyFtpControl.isFTPDisconnect()) {
            mMyFtpControl.mPendingTaskAfterConnect = () -> {
                m_is_request_once = false;
                onReceiveResult(resCode, bundle);
            };
            getFtpControl();
            return;
        }

        m_is_request_once = true;
        showProgressDialog(resCode);

        // Added to mDisposable so requestClose can stop a running task.
        mDisposable.add(Single.fromCallable(() -> {
                    synchronized (mStateLock) {
                        String name = MyFtpUtils.getBundleString(bundle, "name");
                        boolean isFolder = MyFtpUtils.getBundleBoolean(bundle, "type");
                        return executeFtpTask(resCode, bundle, name, isFolder);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<FetchResult>() {
                    @Override
                    public void onSuccess(@NonNull FetchResult result) {
                        // updateRemoteUI also closes the dialog, so onSuccess only needs to clear
                        // the busy flag.
                        updateRemoteUI(result);
                        m_is_request_once = false;
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Clears both flags first, so the next request is accepted whatever
                        // message follows.
                        dismissProgressDialog();
                        m_is_request_once = false;
                        m_is_cancel = false;

                        String errorMsg = e.getMessage();

                        // Matches the marker thrown by downloadFile and by case 103 after a quiet
                        // cancel, and shows a cancel notice instead of an error.
                        if (errorMsg != null && errorMsg.contains("USER_CANCELED")) {
                            Utils.showCustomSnackbar(R.string.str_test_cancelled, Color.YELLOW, null);
                            return;
                        }

                        String displayMsg = (errorMsg == null || errorMsg.isEmpty()) ?
                                AppApplication.getCurrentActivity().getString(R.string.str_ftp_error_unknown)
                                : errorMsg;
                        Utils.showCustomSnackbar(displayMsg, android.graphics.Color.parseColor("#FF4757"), null);
                    }
                }));
    }

    /**
     * Codes: 99 relist, 100 enter a directory, 101 delete, 102 rename, 103 download, 200 create.
     * For 101, 103 and 200, isFolder is the bundle's "type" flag.
     */
    private FetchResult executeFtpTask(int resCode, Bundle bundle, String name, boolean isFolder) throws Exception {
        // Runs on an io thread while holding mStateLock. Each branch that changes files relists
        // with isRefresh true, so the folder on screen is kept. A null result.list means the rows
        // shown do not change.
        FetchResult result = new FetchResult(resCode);

        switch (resCode) {
            case 200:
                if (name != null && !name.isEmpty()) {
                    createNewResource(isFolder, name);
                    result.list = getRemoteFileList(true, "");
                    requestLocalListFiles();
                }
                break;

            case 99:
                result.list = getRemoteFileList(true, "");
                break;

            case 100:
                // The only branch that moves to another folder; every other branch lists the
                // stored path again.
                result.list = getRemoteFileList(false, name);
                break;

            case 101:
                if (isFolder) deleteFolder(name);
                else deleteFile(name);
                result.list = getRemoteFileList(true, "");
                requestLocalListFiles();
                break;

            case 102:
                String newName = MyFtpUtils.getBundleString(bundle, "name_new");
                if (renameTo(name, newName)) {
                    result.list = getRemoteFileList(true, "");
                    requestLocalListFiles();
                }
                break;

            case 103: {
                // Example: remote path "/pub" and name "a" give "/pub/a".
                String fullRemotePath = String.format("%s/%s", getRemotePath(), name);
                String localRootPath = getLocalPath();
                // Picks an unused local name, so an existing "a" makes the download go to "a(1)".
                String localTargetPath = createNextAutoPathLocal(localRootPath, name);

                if (isFolder) {
                    if (mMyFtpControl != null) {
                        // The two addresses are compared as strings; when they match, the server's
                        // files are also on this device.
                        if (mMyFtpControl.getLocalAddress().equals(mMyFtpControl.getRemoteAddress())) {
                            // 1. 기준 경로 생성
                            String sourceLocalRootPath = new File(getRootLocalPath(), fullRemotePath).getCanonicalPath();
                            String canonicalTargetPath = new File(localTargetPath).getCanonicalPath();

                            // 2. 예외 처리 발생 시 예외를 던져버림
                            if ((canonicalTargetPath + File.separator).startsWith(sourceLocalRootPath + File.separator)) {
                                throw new Exception(AppApplication.getCurrentActivity().getString(R.string.str_ftp_error_circular));
                            }
                            downloadFolderSameIP(fullRemotePath, localTargetPath, String.format("%s/%s", getAddLocalPath(), name));
                        } else {
                            downloadFolder(fullRemotePath, localTargetPath, String.format("%s/%s", getAddLocalPath(), name));
                        }
                    } else {
                        downloadFolder(fullRemotePath, localTargetPath, String.format("%s/%s", getAddLocalPath(), name));
                    }
                } else {
                    String currentRemotePath = getRemotePath();
                    FTPClient ftpClient = getFtpControl();

                    // The working directory is set to the shown folder here, because downloadFile
                    // retrieves by bare file name.
                    if (ftpClient != null && !ftpClient.changeWorkingDirectory(currentRemotePath)) {
                        throw new Exception("DIRECTORY_NOT_FOUND: " + currentRemotePath);
                    }
                    setProgressText(String.format("%s/%s", getAddLocalPath(), name));
                    downloadFile(fullRemotePath, localTargetPath);
                }
                // The folder walks end quietly on cancel, so the flag is checked here to report a
                // cancelled download instead of a finished one.
                if (m_is_cancel)
                    throw new Exception("USER_CANCELED");

                result.list = getRemoteFileList(true, "");
                requestLocalListFiles();
                break;
            }
        }

        return result;
    }

    /**
     * Replaces the rows only when the task returned a list. It then redraws, closes the dialog,
     * shows the done notice for creation codes, and starts the folder counts for the new rows.
     */
    private void updateRemoteUI(FetchResult result) {
        if (m_listRemoteExplorer != null && result.list != null) {
            m_listRemoteExplorer.clear();
            m_listRemoteExplorer.addAll(result.list);
        }

        remoteNotifyDataSetChanged();
        dismissProgressDialog();

        if (result.resCode == 200 || result.resCode == 201) {
            Utils.showCustomSnackbar(R.string.str_ftp_make_complete, Color.parseColor("#2ED573"), null);
        }

        updateRemoteFolderCounts(m_listRemoteExplorer);
    }

    /**
     * Maps a server reply to a message by looking for a code anywhere in its text, checking 550,
     * then 553, then 421. createNewResource passes the literal "550" for a name that already
     * exists. Any other reply is shown through the generic server-reply string.
     */
    private String parseFtpError(Context ctx, String replyStr, boolean isFolder) {
        if (replyStr == null) return ctx.getString(R.string.str_ftp_error_unknown);
        if (replyStr.contains("550")) {
            return ctx.getString(isFolder ? R.string.str_ftp_error_550_folder : R.string.str_ftp_error_550_file);
        }
        if (replyStr.contains("553")) {
            return ctx.getString(R.string.str_ftp_error_553);
        }
        if (replyStr.contains("421")) {
            return ctx.getString(R.string.str_ftp_error_421);
        }
        return ctx.getString(R.string.str_ftp_server_reply, replyStr);
    }

    /**
     * Sorts folders before files whatever the direction, so the descending flag only reverses
     * order within each group. Mode 1 sorts by timestamp, mode 2 by size, and any other value by
     * name ignoring case; this file only uses mode 0.
     */
    private static class FileComparator implements Comparator<FTPFile> {
        private final int m_sort_mode;
        private final boolean m_is_desc;

        public FileComparator(int sort_mode, boolean is_desc) {
            m_sort_mode = sort_mode;
            m_is_desc = is_desc;
        }

        @Override
        public int compare(FTPFile f1, FTPFile f2) {
            if (f1.isDirectory() != f2.isDirectory())
                return f1.isDirectory() ? -1 : 1;

            int cmp;
            switch (m_sort_mode) {
                case 1:
                    cmp = Long.compare(f1.getTimestamp().getTimeInMillis(), f2.getTimestamp().getTimeInMillis());
                    break;
                case 2:
                    cmp = Long.compare(f1.getSize(), f2.getSize());
                    break;
                default:
                    cmp = f1.getName().compareToIgnoreCase(f2.getName());
                    break;
            }
            return m_is_desc ? -cmp : cmp;
        }
    }
}
