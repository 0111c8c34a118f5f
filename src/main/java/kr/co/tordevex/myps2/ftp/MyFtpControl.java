/*
 * Manages a single FTP client connection for a file browser. connect packs the login fields into a
 * Bundle and sends it through ServerMuxingResultReceiver. Its callback, onReceiveResult, does the
 * disconnect, connect, login and encoding setup on an io thread under mStateLock, then reports the
 * outcome on the main thread through Utils.SendMessage. close and closeFtpNull take the same route
 * with codes 201 and 202, which only tear the client down. getFTPClient probes the live client
 * and, when it is gone, replays the last successful login as request 101. Two lists of folder
 * names track the local and remote browsing paths and mirror them into two TextViews through the
 * UI handler.
 */
package kr.co.tordevex.myps2.ftp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.widget.TextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.co.tordevex.myps2.AppApplication;
import kr.co.tordevex.myps2.MyProgressDialog;
import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.ftp.local.ServerFetchResult;
import kr.co.tordevex.myps2.utilsmy.Utils;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class MyFtpControl implements ServerMuxingResultReceiver.Receiver {

    /**
     * Connect timeout of the main client, 25,000 ms. The progress dialog shows it as 25 seconds
     * (25000 / 1000) and counts down from it.
     */
    private static final int FTP_CONNECT_TIMEOUT = 25000;
    /**
     * Connect timeout used only by getNewFtpConnection, 10 seconds.
     */
    private static final int SOCKET_TIMEOUT = 10000;

    private final Handler mUIHandler;
    private final ServerMuxingResultReceiver mResultReceiver;
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    /**
     * volatile because it is replaced on io threads while UI-side methods read it. isFTPConnect
     * and isFTPDisconnect copy it to a local first, so a concurrent null cannot land between the
     * check and the call.
     */
    private volatile FTPClient mFTPClient;
    /**
     * Bundle of the last login that fully succeeded. getFTPClient and getNewFtpConnection replay
     * it, and close clears it.
     */
    private Bundle mLastConnectBundle;
    private MyProgressDialog mProgress;
    private CountDownTimer mConnectTimer;

    /**
     * Optional action run on the main thread after the next successful connect, in place of the
     * default success message. connect clears it first, so a task meant for a fresh connect has to
     * be set after that call.
     */
    public Runnable mPendingTaskAfterConnect;

    /**
     * Local root folder, filled by init. The local folder list is relative to it.
     */
    private String m_sz_local_path = "";
    /**
     * Folder names below the local root, outermost first; ".." pops the last one.
     */
    private final List<String> m_list_local_path = new ArrayList<>();
    private final List<String> m_list_remote_path = new ArrayList<>();

    private TextView m_tvLocalPath;
    private TextView m_tvRemotePath;

    private long mShowTime = 0;
    /**
     * Set while a request is being handled, so any further request arriving meanwhile, including a
     * close, is dropped. It is reset when the result reaches the main thread.
     */
    private boolean m_is_request_once = false;
    /**
     * Delayed runnable that opens the progress dialog, kept so it can be cancelled before it
     * fires.
     */
    private Runnable mPendingShowProgress;

    public MyFtpControl(Handler uiHandler) {
        mUIHandler = uiHandler;
        mResultReceiver = new ServerMuxingResultReceiver(uiHandler);
        mResultReceiver.setReceiver(this);
    }

    /**
     * Sends a NOOP to test the link and returns the client if that works. If the client is missing
     * or the NOOP fails, it queues a reconnect with the saved login as request 101 (or a 202
     * teardown when nothing is saved) and returns null at once. Callers must handle null and try
     * again after the reconnect completes.
     */
    public FTPClient getFTPClient() {
        if (mFTPClient != null) {
            try {
                mFTPClient.sendNoOp();
                return mFTPClient;
            } catch (IOException e) {
                // Connection lost
            }
        }
        if (mLastConnectBundle != null) {
            connectWithBundle(mLastConnectBundle, 101);
        } else {
            closeFtpNull();
        }
        return null;
    }

    public boolean isFTPClient() {
        return mFTPClient != null;
    }

    public boolean isFTPConnect() {
        FTPClient client = mFTPClient;
        return client != null && client.isConnected();
    }

    public boolean isFTPDisconnect() {
        FTPClient client = mFTPClient;
        return client == null || !client.isConnected();
    }

    /**
     * Stores the two path labels used by the path methods. The root comes from the current
     * activity's context and stays empty when no activity is available.
     */
    public void init(TextView tvLocalPath, TextView tvRemotePath) {
        m_tvLocalPath = tvLocalPath;
        m_tvRemotePath = tvRemotePath;
        Activity activity = AppApplication.getCurrentActivity();
        if (activity != null) {
            m_sz_local_path = MyFtpUtils.getServerPath(activity.getApplicationContext(), "");
        }
    }

    public String getLocalAddress() {
        return MyFtpUtils.getFtpServerConfig().local_ip;
    }

    /**
     * Falls back to the fixed text "Remote: /" when there is no client or its socket is not
     * available.
     */
    public String getRemoteAddress() {
        if (mFTPClient != null && mFTPClient.isAvailable()) {
            InetAddress remoteAddress = mFTPClient.getRemoteAddress();
            if (remoteAddress != null) {
                return remoteAddress.getHostAddress();
            }
        }
        return "Remote: /";
    }

    public String getRootLocalPath() {
        return m_sz_local_path;
    }

    /**
     * Joins the local folder names, each with a leading slash: [a, b] gives "/a/b" and an empty
     * list gives "".
     */
    public String getAddLocalPath() {
        StringBuilder sb = new StringBuilder();
        for (String name : m_list_local_path) {
            sb.append("/").append(name);
        }
        return sb.toString();
    }

    /**
     * Returns root plus the relative part, e.g. root R with [a] gives "R/a". As a side effect it
     * posts a label update to the UI thread, showing the relative path, or the configured local IP
     * when at the root.
     */
    public String getCurrentLocalPath() {
        String add_path = getAddLocalPath();
        String local_ip = MyFtpUtils.getFtpServerConfig() != null
                ? MyFtpUtils.getFtpServerConfig().local_ip : "";
        mUIHandler.post(() -> {
            if (m_tvLocalPath != null) {
                if (add_path != null && !add_path.isEmpty()) {
                    m_tvLocalPath.setText(add_path);
                } else {
                    m_tvLocalPath.setText(local_ip);
                }
            }
        });
        return String.format("%s%s", m_sz_local_path, add_path);
    }

    /**
     * An empty name is ignored and still counts as success. ".." removes the last folder and
     * returns false only when the list is already empty. Any other name is appended as given, so
     * the caller passes one folder name at a time.
     */
    public boolean addLocalPath(String sz_path) {
        if (!sz_path.isEmpty()) {
            if (sz_path.equals("..")) {
                int size = m_list_local_path.size();
                if (size <= 0) return false;
                m_list_local_path.remove(Math.max(0, size - 1));
            } else {
                m_list_local_path.add(sz_path);
            }
        }
        return true;
    }

    /**
     * Returns to the local root and refreshes the label.
     */
    public void removeLocalPath() {
        m_list_local_path.clear();
        getCurrentLocalPath();
    }

    /**
     * Returns only the joined remote folder names: [games, iso] gives "/games/iso" and the root
     * gives "". At the root the label shows the server address instead.
     */
    public String getCurrentRemotePath() {
        StringBuilder sb = new StringBuilder();
        for (String name : m_list_remote_path) {
            sb.append("/").append(name);
        }
        String add_path = sb.toString();
        String tv_path = add_path.isEmpty() ? getRemoteAddress() : add_path;
        mUIHandler.post(() -> {
            if (m_tvRemotePath != null) {
                m_tvRemotePath.setText(tv_path);
            }
        });
        return add_path;
    }

    /**
     * Same rules as addLocalPath, applied to the remote list.
     */
    public boolean addRemotePath(String sz_path) {
        if (!sz_path.isEmpty()) {
            if (sz_path.equals("..")) {
                int size = m_list_remote_path.size();
                if (size <= 0) return false;
                m_list_remote_path.remove(Math.max(0, size - 1));
            } else {
                m_list_remote_path.add(sz_path);
            }
        }
        return true;
    }

    public void removeRemotePath() {
        m_list_remote_path.clear();
        getCurrentRemotePath();
    }

    /**
     * Drops one remote level, leaving the list untouched at the root, then refreshes the label.
     */
    public void removeRemotePathLast() {
        int size = m_list_remote_path.size();
        if (size > 0) {
            m_list_remote_path.remove(Math.max(0, size - 1));
        }
        getCurrentRemotePath();
    }

    /**
     * Cleans host, port, user and password with Utils.replaceAll, keeps buffer and encoding as
     * given, and queues request 100. The network work itself happens in onReceiveResult.
     */
    public void connect(String host, String port, String user, String pw, String buffer, String encode, boolean isAnonymous) {
        mPendingTaskAfterConnect = null;
        Bundle data = new Bundle();
        data.putString("host", Utils.replaceAll(host));
        data.putString("port", Utils.replaceAll(port));
        data.putString("user", Utils.replaceAll(user));
        data.putString("pw", Utils.replaceAll(pw));
        data.putString("buffer", buffer);
        data.putString("encode", encode);
        data.putBoolean("isAnonymous", isAnonymous);
        connectWithBundle(data, 100);
    }

    private void connectWithBundle(Bundle data, int requestId) {
        if (mResultReceiver != null) {
            mResultReceiver.send(requestId, data);
        }
    }

    /**
     * Codes 201 and 202 only disconnect and are echoed back. Any other code, such as 100 from
     * connect or 101 from getFTPClient, rebuilds the client. Outcome codes are 1 for logged in, -3
     * when the greeting reply is not positive, 530 when the server refuses the login, and -4 for
     * other login failures. An exception such as a timeout goes to onError.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if(m_is_request_once) return;
        m_is_request_once = true;
        showProgressDialog(resultCode);
        Single<ServerFetchResult> single = Single.fromCallable(() -> {
            synchronized (mStateLock) {
                ServerFetchResult result = new ServerFetchResult(resultCode);
                // The old client is always logged out and dropped first, so a reconnect never
                // leaves two sessions open.
                disconnect();
                if (resultCode == 201 || resultCode == 202) { result.resCode = resultCode; return result; }
                String host = MyFtpUtils.getBundleString(resultData, "host");
                int port_int = Utils.parseInt(MyFtpUtils.getBundleString(resultData, "port"));
                String user = MyFtpUtils.getBundleString(resultData, "user");
                String pw = MyFtpUtils.getBundleString(resultData, "pw");
                String buffer = MyFtpUtils.getBundleString(resultData, "buffer");
                String encode = MyFtpUtils.getBundleString(resultData, "encode");
                boolean is_anonymous = MyFtpUtils.getBundleBoolean(resultData, "isAnonymous");

                mFTPClient = new FTPClient();
                mFTPClient.setBufferSize(Utils.parseInt(buffer));
                mFTPClient.setConnectTimeout(FTP_CONNECT_TIMEOUT);
                // During transfers a NOOP is sent on the control connection every 30 s, with up to
                // 3 s allowed for each reply.
                mFTPClient.setControlKeepAliveTimeout(Duration.ofSeconds(30));
                mFTPClient.setControlKeepAliveReplyTimeout(Duration.ofSeconds(3));

                // Before login, AUTO is treated as UTF-8 so the greeting and the user and password
                // are handled in UTF-8; the final choice is made after login.
                if ("AUTO".equals(encode) || "UTF-8".equals(encode)) {
                    mFTPClient.setControlEncoding("UTF-8");
                } else {
                    mFTPClient.setControlEncoding(encode);
                }

                mFTPClient.connect(host, port_int);
                int reply = mFTPClient.getReplyCode();

                // A greeting that is not a 2xx reply ends with -3 after the socket is closed.
                if (!FTPReply.isPositiveCompletion(reply)) {
                    disconnect();
                    result.resCode = -3;
                    return result;
                }

                // Anonymous login sends the user "anonymous" with an empty password and ignores
                // user and pw.
                boolean login = is_anonymous
                        ? mFTPClient.login("anonymous", "")
                        : mFTPClient.login(user, pw);

                if (login) {
                    // AUTO asks the server's feature list. If it has UTF8, both sides switch to
                    // UTF-8; otherwise CP949 is assumed and no OPTS is sent.
                    if ("AUTO".equals(encode)) {
                        if (mFTPClient.hasFeature("UTF8")) {
                            mFTPClient.setControlEncoding("UTF-8");
                            mFTPClient.sendCommand("OPTS UTF8", "ON");
                        } else {
                            mFTPClient.setControlEncoding("CP949");
                        }
                    } else {
                        // An explicit encoding turns the server's UTF-8 mode on only for UTF-8 and
                        // off for anything else, then applies that charset locally.
                        if ("UTF-8".equals(encode)) {
                            mFTPClient.sendCommand("OPTS UTF8", "ON");
                        } else {
                            mFTPClient.sendCommand("OPTS UTF8", "OFF");
                        }
                        mFTPClient.setControlEncoding(encode);
                    }
                    // Binary type, passive mode and hidden-file listing belong to the session, so
                    // they are applied after each login.
                    mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                    mFTPClient.enterLocalPassiveMode();
                    mFTPClient.setListHiddenFiles(true);
                    // Saved only after full success, so a failed attempt never replaces the login
                    // that getFTPClient and getNewFtpConnection replay.
                    mLastConnectBundle = resultData;
                    result.resCode = 1;
                } else {
                    // Reply 530 is passed on as is so the UI can report wrong credentials; other
                    // refusals become -4.
                    result.resCode = mFTPClient.getReplyCode() == 530 ? 530 : -4;
                    disconnect();
                }
                return result;
            }
        });

        mDisposables.add(
                single.subscribeOn(Schedulers.io())
                        // logout talks to the server, so a failed client is closed on the io thread.
                        .doOnError(e -> { synchronized (mStateLock) { disconnect(); } })
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(() -> m_is_request_once = false)
                        .subscribeWith(new DisposableSingleObserver<ServerFetchResult>() {
                        @Override
                        public void onSuccess(@NonNull ServerFetchResult item) {
                            dismissProgressDialog();
                            m_is_request_once = false;
                            // On success a pending task replaces the default message and is
                            // cleared after running. Otherwise message 200 goes out when the
                            // result's reqCode is 100, and 0 otherwise.
                            if (item.resCode == 1) {
                                if (mPendingTaskAfterConnect != null) {
                                    mPendingTaskAfterConnect.run();
                                    mPendingTaskAfterConnect = null;
                                } else {
                                    Utils.SendMessage(
                                            item.reqCode == 100 ? 200 : 0,
                                            0, 0, "");
                                }
                            } else {
                                // A login refusal goes out as 530 and teardown 201 as 201.
                                // Teardown 202 is reported as 201 with 1 as its second argument.
                                // Other failures go out as -200 carrying the outcome code, e.g. -3
                                // or -4.
                                if (item.resCode == 530) {
                                    Utils.SendMessage(item.resCode, 0, 0, "");
                                } else if (item.resCode == 201) {
                                    Utils.SendMessage(item.resCode, 0, 0, "");
                                } else if (item.resCode == 202) {
                                    Utils.SendMessage(201, 1, 0, "");
                                } else {
                                    Utils.SendMessage(-200, item.resCode, 0, "");
                                }
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            dismissProgressDialog();
                            m_is_request_once = false;
                            // Exceptions such as an unreachable host or a timeout are reported as
                            // -200 with -2.
                            Utils.SendMessage(-200, -2, 0, "");
                        }
                    })
        );
    }

    /**
     * Logout errors are ignored so the socket is still closed, and the field is nulled last. Every
     * caller holds mStateLock.
     */
    private void disconnect() {
        if (mFTPClient != null) {
            try {
                mFTPClient.logout();
            } catch (IOException e) {
                // ignore
            }
            try {
                mFTPClient.disconnect();
            } catch (IOException e) {
                // ignore
            }
            mFTPClient = null;
        }
    }

    /**
     * Forgets the saved login, so getFTPClient will not reconnect afterwards, then queues teardown
     * 201. The teardown is dropped if a request is still running.
     */
    public void close() {
        mLastConnectBundle = null;
        if (mResultReceiver != null) {
            mResultReceiver.send(201, null);
        }
    }

    /**
     * Queues teardown 202 but keeps the saved login.
     */
    public void closeFtpNull() {
        if (mResultReceiver != null) {
            mResultReceiver.send(202, null);
        }
    }

    /**
     * Disposes pending requests so their results are never delivered. The client itself is not
     * disconnected here.
     */
    public void closeFinal() {
        mDisposables.clear();
    }

    /**
     * Guards building and tearing down mFTPClient across io threads, including the doOnError
     * cleanup.
     */
    private final Object mStateLock = new Object();

    /**
     * Opens the dialog only if the request is still running 3 s later, so quick requests show
     * nothing. A newer request cancels an older pending one. Only request 100 gets the message and
     * a countdown.
     */
    private void showProgressDialog(int requestCode) {
        Activity activity = AppApplication.getCurrentActivity();
        if (activity == null) return;

        cancelPendingProgress();

        mPendingShowProgress = () -> {
            activity.runOnUiThread(() -> {
                if (mConnectTimer != null) {
                    mConnectTimer.cancel();
                    mConnectTimer = null;
                }

                mProgress = new MyProgressDialog(activity);

                if (requestCode == 100) {
                    mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgress.setMessage(activity.getString(
                            R.string.str_ftp_connect_message,
                            FTP_CONNECT_TIMEOUT / 1000));
                }

                mProgress.setCancelable(true);
                mProgress.show();
                mShowTime = System.currentTimeMillis();

                if (requestCode == 100) {
                    mConnectTimer = new CountDownTimer(FTP_CONNECT_TIMEOUT, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (mProgress != null && mProgress.isShowing()) {
                                // Rounded to whole seconds, e.g. 24,600 ms left shows 25.
                                int seconds = Math.round(millisUntilFinished / 1000f);
                                mProgress.setMessage(activity.getString(
                                        R.string.str_ftp_connect_message, seconds));
                            } else {
                                // Stops counting once the dialog has been closed.
                                cancel();
                            }
                        }

                        @Override
                        public void onFinish() {
                            if (mProgress != null && mProgress.isShowing()) {
                                // After 25 s the message switches to a waiting text while the
                                // connect attempt goes on.
                                mProgress.setMessage(activity.getString(R.string.str_ftp_delayed_message));
                            }
                        }
                    };
                    mConnectTimer.start();
                }
            });
        };

        mUIHandler.postDelayed(mPendingShowProgress, 3000);
    }

    private void cancelPendingProgress() {
        if (mPendingShowProgress != null) {
            mUIHandler.removeCallbacks(mPendingShowProgress);
            mPendingShowProgress = null;
        }
    }

    /**
     * Stops the countdown and any dialog not yet shown, then closes a visible one.
     */
    private void dismissProgressDialog() {
        if (mConnectTimer != null) {
            mConnectTimer.cancel();
            mConnectTimer = null;
        }
        cancelPendingProgress();

        if (mProgress != null && mProgress.isShowing()) {
            final long nDuration = System.currentTimeMillis() - mShowTime;
            // Keeps a dialog up at least 200 ms, e.g. one shown 50 ms ago is closed 150 ms later.
            if (nDuration < 200) {
                mUIHandler.postDelayed(() -> {
                    try {
                        if (mProgress != null && mProgress.isShowing()) {
                            mProgress.dismiss();
                            mProgress = null;
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }, 200 - nDuration);
            } else {
                try {
                    mProgress.dismiss();
                    mProgress = null;
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * 독립 FTP 연결 생성.
     * 메인 FTP 연결과 별도로 연결을 유지함.
     * 사용 후 반드시 logout() + disconnect() 호출 필요.
     */
    public FTPClient getNewFtpConnection() {
        // Needs a saved login. Repeats the main login with a 10 s connect timeout, but without the
        // buffer size, keep-alive or greeting check. Returns null on any failure.
        if (mLastConnectBundle == null) return null;
        FTPClient ftpClient = new FTPClient();
        try {
            String host = MyFtpUtils.getBundleString(mLastConnectBundle, "host");
            int port = Utils.parseInt(MyFtpUtils.getBundleString(mLastConnectBundle, "port"));
            String user = MyFtpUtils.getBundleString(mLastConnectBundle, "user");
            String pw = MyFtpUtils.getBundleString(mLastConnectBundle, "pw");
            String encode = MyFtpUtils.getBundleString(mLastConnectBundle, "encode");
            boolean isAnonymous = MyFtpUtils.getBundleBoolean(mLastConnectBundle, "isAnonymous");

            ftpClient.setConnectTimeout(SOCKET_TIMEOUT);

            if ("AUTO".equals(encode) || "UTF-8".equals(encode)) {
                ftpClient.setControlEncoding("UTF-8");
            } else {
                ftpClient.setControlEncoding(encode);
            }

            ftpClient.connect(host, port);

            boolean login = isAnonymous
                    ? ftpClient.login("anonymous", "")
                    : ftpClient.login(user, pw);

            if (login) {
                if ("AUTO".equals(encode)) {
                    if (ftpClient.hasFeature("UTF8")) {
                        ftpClient.setControlEncoding("UTF-8");
                        ftpClient.sendCommand("OPTS UTF8", "ON");
                    } else {
                        ftpClient.setControlEncoding("CP949");
                    }
                } else {
                    if ("UTF-8".equals(encode)) {
                        ftpClient.sendCommand("OPTS UTF8", "ON");
                    } else {
                        ftpClient.sendCommand("OPTS UTF8", "OFF");
                    }
                    ftpClient.setControlEncoding(encode);
                }
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
                ftpClient.setListHiddenFiles(true);
                return ftpClient;
            } else {
                ftpClient.disconnect();
            }
        } catch (Exception e) {
            // A failed connect or an exception closes whatever socket was opened before null is
            // returned.
            try {
                ftpClient.disconnect();
            } catch (IOException ignored) {
            }
        }
        return null;
    }

}
