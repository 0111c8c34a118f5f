/*
 * Scans a game folder for disc image files, shows them as a grid of cover thumbnails and turns
 * touch and key input into play, choose-image or delete-thumbnail actions. A scan starts from
 * refreshData (a file-system path) or refreshData_Document (a document tree URI). It reloads the
 * cover cache, walks the folder on an I/O thread, and on the main thread filters entries by
 * extension, restores cached thumbnails, looks up a serial through NativeApp and appends items.
 * When the walk completes it sorts the items by name. The list m_assetsFiles, the name-keyed cache
 * m_assetsFilesCache and the index m_select_position are shared by the scan, the bind code, the
 * input handlers and addFileDataCache. The cache is written as JSON to config_covers.dat in the
 * covers directory whenever a thumbnail is added or deleted.
 */
package kr.co.tordevex.myps2;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import kr.co.tordevex.myps2.utilsmy.Utils;

/**
 * Suppresses the lint warning for the notifyDataSetChanged calls below, which follow whole-list
 * changes such as clearing, sorting and thumbnail edits.
 */
@SuppressLint("NotifyDataSetChanged")
public class MainAdapter extends RecyclerView.Adapter<MainAdapter.MainViewHolder> {

    /**
     * Holds the item views plus per-holder key long-press state; longPressRunnable and
     * m_isLongPressed are used only by the key listener set in onCreateViewHolder.
     */
    public static class MainViewHolder extends RecyclerView.ViewHolder {
        /**
         * The timer posted on the shared handler at key down, kept so key up, a new press or
         * detaching the view can remove it before it fires.
         */
        private Runnable longPressRunnable;
        /**
         * Set by the timer when it fires; key up reads it so a press that already opened the
         * delete dialog does not also run the short-press action.
         */
        private boolean m_isLongPressed = false;

        /**
         * The thumbnail title is a fallback label shown over the image only while the cover load
         * has failed.
         */
        private final TextView m_tv_game_title, m_tv_game_serial, m_tv_thumbnail_title;
        /**
         * Checked for null before use in both onCreateViewHolder and onBindViewHolder, so a layout
         * without it still binds the text views.
         */
        private final ShapeableImageView m_shapeImageview;

        public MainViewHolder(View view) {
            super(view);
            m_tv_game_title = view.findViewById(R.id.tv_game_title);
            m_tv_game_serial = view.findViewById(R.id.tv_game_serial);
            m_tv_thumbnail_title = view.findViewById(R.id.tv_thumbnail_title);
            m_shapeImageview = view.findViewById(R.id.shape_imageview);
        }
    }

    // Glide
    private final RequestOptions m_options = new RequestOptions()
            .centerInside()
            .diskCacheStrategy(DiskCacheStrategy.DATA);
    /**
     * Cross-fade applied to every cover load; m_options above fits the image inside the view and
     * lets Glide's disk cache keep the original fetched data.
     */
    private final TransitionOptions<DrawableTransitionOptions, Drawable> m_transitionOptions =
            DrawableTransitionOptions.withCrossFade();
    /**
     * Combines a press scale animation with GestureDetector long-press detection and forwards the
     * result to OnTouchEventListener, using the view's tag as the item position. The tag must hold
     * an Integer before any touch arrives; onBindViewHolder sets it.
     */
    private static final class ImageTouchListener implements View.OnTouchListener {

        // 롱 프레스 감지기
        private final GestureDetector m_GestureDetector;
        /**
         * True once the detector has reported a long press in the current gesture and reset on
         * each down, so the up event can choose between onLongPressUp and onPressUp.
         */
        private boolean m_isLongPress;
        /**
         * May stay null; every callback site checks it before calling.
         */
        private OnTouchEventListener m_TouchEventListener;

        public void setOnTouchEventListener(OnTouchEventListener listener) {
            m_TouchEventListener = listener;
        }

        /**
         * The detector is built once per holder and keeps its own timing state across the gestures
         * fed to it in onTouch.
         */
        public ImageTouchListener(Context context) {
            m_GestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(@NonNull MotionEvent e) {
                    // Set before the listener is told, so the later up event of the same gesture
                    // already sees the long press.
                    m_isLongPress = true;
                    if (m_TouchEventListener != null) {
                        m_TouchEventListener.onLongPress();
                    }
                }

                @Override
                public boolean onDown(@NonNull MotionEvent e) {
                    // Returning true from onDown keeps the detector tracking the gesture, which it
                    // needs before it can report onLongPress; the flag reset keeps one gesture's
                    // long press from leaking into the next.
                    m_isLongPress = false;
                    return true;
                }
            });
        }

        /**
         * The switch runs before the detector sees the event. At down, onPressDown records the
         * selection first, and the detector's long press fires later from a delayed message, so
         * onLongPress reads the position chosen by this same press.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // 1. 액션 처리
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // Press starts: shrink the view and report the pressed position.
                case MotionEvent.ACTION_DOWN:
                    // 가. 버튼 Scale 애니메이션
                    startScaleAnimation(v);

                    // 나. 버튼 눌림 콜백
                    if (m_TouchEventListener != null) {
                        // The tag is the index written at bind time, so the callback receives the
                        // list position of this item.
                        m_TouchEventListener.onPressDown((int) v.getTag());
                    }
                    break;
                // Release: restore the scale and report either a short press or the end of a long
                // press.
                case MotionEvent.ACTION_UP:
                    // 가. perform Click
                    v.performClick();

                    // 나. 버튼 Scale 애니메이션
                    cancelScaleAnimation(v);

                    // 다. 버튼 롱 프레스 업 콜백
                    if (m_TouchEventListener != null) {
                        // A long press has already opened the delete dialog, so its release only
                        // records the selection and does not start the game.
                        if (m_isLongPress) {
                            m_TouchEventListener.onLongPressUp((int) v.getTag());
                        }
                        else {
                            m_TouchEventListener.onPressUp((int) v.getTag());
                        }
                    }
                    break;
                // Cancel only restores the scale and calls no listener, so a scroll that steals
                // the gesture never plays or deletes anything.
                case MotionEvent.ACTION_CANCEL:
                    // 가. 버튼 Scale 애니메이션
                    cancelScaleAnimation(v);
                    break;
            }

            // 2. 롱 프레스 처리 (안드로이드 내장 API 사용)
            return m_GestureDetector.onTouchEvent(event);
        }

        /**
         * Each call creates fresh animators that shrink the view to 80% over 150 ms from whatever
         * scale it has now.
         */
        private void startScaleAnimation(View v) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 0.8f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 0.8f);
            scaleX.setDuration(150);
            scaleY.setDuration(150);
            scaleX.start();
            scaleY.start();
        }

        /**
         * Returns the view to full size over 150 ms, starting from the current scale, so a release
         * during the shrink still ends at 1.0.
         */
        private void cancelScaleAnimation(View v) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 1.0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 1.0f);
            scaleX.setDuration(150);
            scaleY.setDuration(150);
            scaleX.start();
            scaleY.start();
        }
    }
    /**
     * Callbacks from ImageTouchListener. The position arguments come from the view tag;
     * onLongPress takes none and relies on the selection that onPressDown stored for the same
     * gesture.
     */
    public interface OnTouchEventListener {
        void onLongPress();
        void onPressUp(int position);
        void onLongPressUp(int position);
        void onPressDown(int position);
    }

    // send Activity
    private final WeakReference<MainActivity> m_activityRef;

    // Fields
    private final CompositeDisposable m_disposables = new CompositeDisposable();
    /**
     * Compared with equals against Utils.getFileExtension's result, so an entry matches only that
     * exact string.
     */
    private final String[] EXTENSIONS = {"iso","mdf","nrg","bin","img","gz","cso","chd"};
    /**
     * The items backing the grid. During a scan they are appended in walk order and sorted by name
     * on completion; the indices are the adapter positions.
     */
    private final ArrayList<clsMainFileData> m_assetsFiles = new ArrayList<>();
    /**
     * Set only while attached and null otherwise, which is why every focus update checks it.
     */
    private RecyclerView mRecyclerView;
    /**
     * Maps a file name to its saved thumbnail entry. Files with the same name in different folders
     * share one entry, and readCoverCache replaces the whole map.
     */
    private HashMap<String, clsMainFileCache> m_assetsFilesCache = new HashMap<>();
    /**
     * Read only at bind time, so a change shows as rows are rebound.
     */
    private boolean mIsShowFileName = false;
    /**
     * Supplied by the caller and used for the key long-press timers. Before playing,
     * selectedThumbnail removes all of its callbacks and messages, not just this adapter's.
     */
    private final Handler m_longPressHandler;
    /**
     * Index into m_assetsFiles of the selected item, copied from data.position; addFileDataCache
     * and the touch long press act on it.
     */
    private int m_select_position;

    public MainAdapter(MainActivity activity, Handler longPressHandler) {
        m_longPressHandler = longPressHandler;
        m_activityRef = new WeakReference<>(activity);
        m_select_position = 0;
        // Stable ids require getItemId to give each item its own id, which comes from
        // clsMainFileData.getStableId.
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so a finished scan can make the grid focusable or unfocusable.
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    /**
     * Removes a pending key long-press timer so a holder scrolled off screen cannot open the
     * delete dialog afterwards.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull MainViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder.longPressRunnable != null) {
            m_longPressHandler.removeCallbacks(holder.longPressRunnable);
        }
    }

    /**
     * Does not notify the adapter; the new setting shows up only as rows are rebound, as after the
     * next scan.
     */
    public void setShowFileName(boolean isShowFileName) {
        // 파일명 표시 유무 판단
        mIsShowFileName = isShowFileName;
    }

    /**
     * A null element gives NO_ID; otherwise the id comes from the item itself, so it follows the
     * item when sorting moves it.
     */
    @Override
    public long getItemId(int position) {
        clsMainFileData data = m_assetsFiles.get(position);
        if (data == null) {
            return RecyclerView.NO_ID;
        }
        return data.getStableId();
    }

    /**
     * Disposes any running scan; a cleared CompositeDisposable still accepts new subscriptions, so
     * later refreshes keep working.
     */
    public void disposablesClear() {
        m_disposables.clear();
    }

    /**
     * True for 0 through size-1; with three items, 2 passes while 3 and -1 fail. Every lookup by a
     * stored or tagged position goes through this check.
     */
    public boolean isBindingPosition(int position) {
        return (position >= 0 && position < m_assetsFiles.size());
    }

    // Files Data Observable
    private Observable<Path> getFilesObservable(@NonNull final Path path) {
        // Emits every entry of the root and, for each subfolder, its direct children; deeper
        // levels are not visited. So root/a/b.iso is found but root/a/b/c.iso is not. Folders are
        // emitted too, and the subscriber skips them with isFile.
        return Observable.<Path>create(emitter -> {
                    // DirectoryStream 사용으로 메모리 효율적 파일 읽기
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
                        for (Path entry : stream) {
                            // Checked between entries so clearing m_disposables during a new
                            // refresh stops the old walk early.
                            if (emitter.isDisposed()) {
                                return;
                            }

                            // 파일 처리
                            emitter.onNext(entry);

                            // 서브 디렉토리 처리
                            if (Files.isDirectory(entry)) {
                                // A subfolder that cannot be read is skipped so the rest of the
                                // root is still scanned.
                                try (DirectoryStream<Path> subStream = Files.newDirectoryStream(entry)) {
                                    for (Path subEntry : subStream) {
                                        if (emitter.isDisposed()) {
                                            return;
                                        }
                                        emitter.onNext(subEntry);
                                    }
                                }
                                catch (Exception e) {
                                    // 서브 디렉토리 접근 실패 시 무시
                                }
                            }
                        }
                        // Completion is signalled only after the whole walk, which is when the
                        // subscriber sorts and rebinds.
                        emitter.onComplete();
                    }
                    catch (Exception e) {
                        // Once the subscriber has been disposed, the error is dropped instead of
                        // delivered.
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.io()) // I/O 작업은 백그라운드 스레드에서 수행
                .observeOn(AndroidSchedulers.mainThread()); // UI 업데이트는 메인 스레드에서 수행
    }

    /**
     * Rescans the local image folder. It resets the list and selection, shows a loading dialog
     * while subscribed, adds matching files one by one and, when the walk completes, sorts,
     * rebinds and updates the empty message and focus. All list changes happen in main-thread
     * callbacks because of observeOn.
     */
    private void setFileData() {
        MainActivity activity = m_activityRef.get();
        // Without a live activity there is nowhere to show the dialog or the result, so nothing is
        // scanned.
        if (activity == null) { return; }

        // 1. 커버 캐시 읽기
        readCoverCache();

        // 2. 변수 초기화
        try {
            // Stores 0 for the local folder source; the document scan stores 1 under the same key.
            Utils.setIntPref(activity, "home_index", 0);

            // The selection is reset because the items it pointed at are removed next.
            m_select_position = 0;
            m_assetsFiles.clear();
            // Notifying right away empties the grid before new items start arriving through
            // notifyItemInserted.
            notifyDataSetChanged();

            //로딩 창 사용법
            AlertDialog dialog = SilentLoadingHelper.createTransparent(activity, 5000L);

            // RxJava3를 사용하여 백그라운드에서 파일 목록을 불러옵니다.
            final Path resourcesPath = Paths.get(MainUtils.getLocalImagePath(""));
            // Ends any earlier scan first so two scans never append into the same list.
            m_disposables.clear();
            // The dialog is shown on subscription and dismissed in both the error and the
            // completion handlers.
            m_disposables.add(getFilesObservable(resourcesPath)
                .doOnSubscribe(disposable -> { dialog.show(); })
                .subscribe(resource -> {
                    // 파일이 디렉토리인 경우 파일인 경우 아이템 추가
                    File file = resource.toFile();
                    // Folders emitted by the walk are skipped; only files whose extension is in
                    // EXTENSIONS become items.
                    if (file.isFile()) {
                        String gameTitle;
                        String extension = Utils.getFileExtension(file.getName());
                        // The break after the first match adds a file at most once.
                        for (String ext : EXTENSIONS) {
                            if (ext.equals(extension)) {
                                // namePath holds the absolute file path, which the native title
                                // lookup and startFilePlay receive.
                                clsMainFileData data = new clsMainFileData(file.getAbsolutePath(), file.getName(), file.length(), file.lastModified());
                                // Restores a thumbnail saved for a file of this name, together
                                // with its key, which onBindViewHolder uses as the Glide
                                // signature.
                                if (m_assetsFilesCache.containsKey(data.name)) {
                                    clsMainFileCache it = m_assetsFilesCache.get(data.name);
                                    if (it != null) {
                                        data.thumb = it.thumb;
                                        data.thumbKey = it.thumbKey;
                                    }
                                }

                                String[] part = null;
                                // The title from the native side is split on a literal "|" (the
                                // regex "\\|"), and part[0] is taken as the serial. A title such
                                // as "ABCD-12345|Name" would give the serial "ABCD-12345".
                                gameTitle = NativeApp.safeGetGameTitle(data.namePath);
                                if (!TextUtils.isEmpty(gameTitle)) {
                                    part = MainUtils.parseWithSeparator(gameTitle, "\\|");
                                }
                                if (part != null && part.length > 0) {
                                    // serial cover
                                    data.serial = part[0];
                                    // The network cover address is a fixed prefix plus the serial
                                    // and ".jpg"; onBindViewHolder uses it only while thumb is
                                    // empty.
                                    data.coverUrl = "https://raw.githubusercontent.com/xlenore/ps2-covers/main/covers/default/" + data.serial + ".jpg";
                                }
                                // Each item is shown as soon as it is found, at the end of the
                                // list; the name order is applied only when the walk completes.
                                m_assetsFiles.add(data);
                                notifyItemInserted(m_assetsFiles.size() - 1);
                                break;
                            }
                        }
                    }
                },
                error -> {
                    // 오류 발생 시 로딩 중지
                    dialog.dismiss();

                    // The folder could not be listed: an empty list shows the no-games message
                    // and is not focusable, as after a scan that found nothing.
                    activity.setMessageGameNotFoundShow();
                    // Items added before the failure stay in the list, and in that case
                    // focusability is left unchanged.
                    if (mRecyclerView != null && m_assetsFiles.isEmpty()) {
                        mRecyclerView.setFocusable(false);
                        mRecyclerView.setFocusableInTouchMode(false);
                    }
                },
                () -> {
                    // 로딩 중지
                    dialog.dismiss();

                    // 파일 정렬
                    m_assetsFiles.sort(Comparator.comparing(a -> a.name));

                    // ui 업데이트
                    notifyDataSetChanged();

                    // 게임 데이터 없음 메시지 표시
                    activity.setMessageGameNotFoundShow();

                    // 리사이클러뷰 포커스
                    if (mRecyclerView != null) {
                        // Sorting has moved items by now, and notifyDataSetChanged rebinds them,
                        // which rewrites each item's position field. An empty grid is made
                        // unfocusable so D-pad focus cannot land on it.
                        if (m_assetsFiles.isEmpty()) {
                            mRecyclerView.setFocusable(false);
                            mRecyclerView.setFocusableInTouchMode(false);
                        }
                        else {
                            mRecyclerView.setFocusable(true);
                            mRecyclerView.setFocusableInTouchMode(true);
                        }
                    }
                })
            );
        }
        catch(Exception ignored) {
        }
    }

    /**
     * Same one-level walk as getFilesObservable, over a document tree: each root entry, then the
     * direct children of each folder.
     */
    private Observable<DocumentFile> getDocumentFilesObservable(@NonNull final DocumentFile doc) {
        return Observable.<DocumentFile>create(emitter -> {
                    try {
                        DocumentFile[] rootFiles = doc.listFiles();
                        for (DocumentFile rootFile : rootFiles) {
                            if (emitter.isDisposed()) {
                                return;
                            }

                            // 파일 처리
                            emitter.onNext(rootFile);

                            // 디렉토리 처리
                            if (rootFile.isDirectory()) {
                                // Unlike the path walk, an exception while listing a subfolder
                                // reaches the outer catch and ends the whole scan with onError.
                                DocumentFile[] subFiles = rootFile.listFiles();
                                for (DocumentFile subFile : subFiles) {
                                    if (emitter.isDisposed()) {
                                        return;
                                    }
                                    emitter.onNext(subFile);
                                }
                            }
                        }

                        // Completion comes after all entries, which starts the subscriber's sort
                        // and result callback.
                        emitter.onComplete();
                    }
                    catch (Exception e) {
                        // A disposed subscriber gets no error.
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.io()) // I/O 작업은 백그라운드 스레드에서 수행
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Rescans a folder chosen as a document tree URI. It follows the same steps as setFileData,
     * but items hold document URIs, and completion calls refreshData_Document_Result instead of
     * showing the empty message.
     */
    private void setFileData_Document(Uri uri) {
        MainActivity activity = m_activityRef.get();
        // Without a live activity nothing is scanned and no result callback is made.
        if (activity == null) { return; }

        // 1. 커버 캐시 읽기
        readCoverCache();

        // 2. 파일 읽기
        try {
            // Stores 1 for the document source, using the application context.
            Utils.setIntPref(activity.getApplicationContext(), "home_index", 1);

            // Selection and list are reset before the scan, as in setFileData.
            m_select_position = 0;
            m_assetsFiles.clear();
            notifyDataSetChanged();

            // 로딩 창 사용법
            AlertDialog dialog = SilentLoadingHelper.createTransparent(activity, 5000L);

            // RxJava3를 사용하여 백그라운드에서 파일 목록을 불러옵니다.
            DocumentFile resourcesPath = DocumentFile.fromTreeUri(activity.getApplicationContext(), uri);
            // Stops any earlier scan so its items do not mix into this one.
            m_disposables.clear();
            // The dialog appears on subscription and is dismissed in both the error and the
            // completion handlers.
            m_disposables.add(getDocumentFilesObservable(resourcesPath)
                .doOnSubscribe(disposable -> { dialog.show(); })
                .subscribe(resource -> {
                    // 파일이 디렉토리인 경우 파일인 경우 아이템 추가
                    if (resource.isFile()) {
                        String gameTitle;
                        String extension = Utils.getFileExtension(resource.getName());
                        for (String ext : EXTENSIONS) {
                            if (ext.equals(extension)) {
                                // namePath holds the document URI string rather than a file path,
                                // so the native title lookup and startFilePlay receive that URI
                                // string.
                                clsMainFileData data = new clsMainFileData(resource.getUri().toString(), resource.getName(), true, resource.length(), resource.lastModified());
                                // The cache is keyed by display name, so a file with the same name
                                // as a local file shares its saved thumbnail.
                                if (m_assetsFilesCache.containsKey(data.name)) {
                                    clsMainFileCache it = m_assetsFilesCache.get(data.name);
                                    if (it != null) {
                                        data.thumb = it.thumb;
                                        data.thumbKey = it.thumbKey;
                                    }
                                }

                                String[] part = null;
                                // The serial is taken from the text before the "|" separator in
                                // the native title, as in setFileData.
                                gameTitle = NativeApp.safeGetGameTitle(data.namePath);
                                if (!TextUtils.isEmpty(gameTitle)) {
                                    part = MainUtils.parseWithSeparator(gameTitle, "\\|");
                                }
                                if (part != null && part.length > 0) {
                                    // serial cover
                                    data.serial = part[0];
                                    data.coverUrl = "https://raw.githubusercontent.com/xlenore/ps2-covers/main/covers/default/" + data.serial + ".jpg";
                                }
                                // Shown immediately at the end of the list; the name order comes
                                // on completion.
                                m_assetsFiles.add(data);
                                notifyItemInserted(m_assetsFiles.size() - 1);
                                break;
                            }
                        }
                    }
                },
                error -> {
                    // 오류 발생 시 로딩 중지
                    dialog.dismiss();
                },
                () -> {
                // 로딩 중지
                dialog.dismiss();

                // 파일 정렬
                m_assetsFiles.sort(Comparator.comparing(a -> a.name));

                // ui 업데이트
                notifyDataSetChanged();

                // Uri Load Result
                activity.refreshData_Document_Result();

                // 리사이클러뷰 포커스
                if (mRecyclerView != null) {
                    // Reached only on completion. The error handler above only dismisses the
                    // dialog, so after a failed listing neither the result callback nor this focus
                    // update runs.
                    if (m_assetsFiles.isEmpty()) {
                        mRecyclerView.setFocusable(false);
                        mRecyclerView.setFocusableInTouchMode(false);
                    }
                    else {
                        mRecyclerView.setFocusable(true);
                        mRecyclerView.setFocusableInTouchMode(true);
                    }
                }
            }));
        }
        catch(Exception ignored) {
        }
    }

    @Override
    public int getItemCount() {
        return m_assetsFiles.size();
    }

    /**
     * Clearing the Glide request cancels a pending load so a recycled holder never receives the
     * previous item's cover.
     */
    @Override
    public void onViewRecycled(@NonNull MainViewHolder holder) {
        super.onViewRecycled(holder);
        // Glide 리소스 해제
        Glide.with(holder.itemView.getContext()).clear(holder.m_shapeImageview);
    }

    /**
     * Wires the touch and key listeners once per holder. They read the position at event time,
     * from the tag or the binding position, so they stay correct when the holder is rebound to
     * another item.
     */
    @NonNull
    @Override
    public MainViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // ViewHolder가 생성될 때 호출됩니다.
        // 여기서는 아이템 뷰의 레이아웃을 설정합니다.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_main_grid_adapter, parent, false);

        MainViewHolder viewHolder = new MainViewHolder(view);
        // Without the image view the holder gets no input handling and shows only text.
        if (viewHolder.m_shapeImageview != null) {
            viewHolder.m_shapeImageview.setFocusable(true);
            viewHolder.m_shapeImageview.setClickable(true);
            viewHolder.m_shapeImageview.setFocusableInTouchMode(true);

            // Each holder gets its own listener and detector, so gestures on different items do
            // not share state.
            ImageTouchListener touchListener = new ImageTouchListener(view.getContext());
            touchListener.setOnTouchEventListener(new OnTouchEventListener() {
                @Override
                public void onLongPress() {
                    // Uses m_select_position because this callback carries no position;
                    // onPressDown set it at the start of the same gesture.
                    selectedThumbnailDelete(m_select_position);
                }

                @Override
                public void onPressUp(int position) {
                    // A short press plays the game or, for a failed cover, offers to play or to
                    // pick an image.
                    selectedThumbnail(position);
                }

                @Override
                public void onLongPressUp(int position) {
                    // The dialog already opened at onLongPress, so release only records the
                    // selection again.
                    if (isBindingPosition(position)) {
                        clsMainFileData data = m_assetsFiles.get(position);
                        if (data != null) {
                            // data.position is the index written at bind time, which
                            // addFileDataCache later uses to find this item.
                            m_select_position = data.position;
                        }
                    }
                }

                @Override
                public void onPressDown(int position) {
                    if (isBindingPosition(position)) {
                        clsMainFileData data = m_assetsFiles.get(position);
                        if (data != null) {
                            m_select_position = data.position;
                        }
                    }
                }
            });
            // The touch listener returns the detector's result, so the view keeps receiving the
            // gesture after down.
            viewHolder.m_shapeImageview.setOnTouchListener(touchListener);
            // Handles A and DPAD_CENTER for controllers and TV remotes: key down starts an 800 ms
            // timer that opens the delete dialog, and key up before it fires runs the short-press
            // action.
            viewHolder.m_shapeImageview.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) { // OK/Enter 버튼의 키 코드
                    // NO_POSITION means the holder is not bound to an item right now, so the key
                    // is left unconsumed.
                    int position = viewHolder.getBindingAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return false;
                    }
                    // Captured on each event and used by both the timer and the short press below.
                    int it_pos = m_assetsFiles.get(position).position;

                    // Only the first down starts the timer. Auto-repeat downs while the key is
                    // held match neither branch and fall through to return false.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        // 버튼이 눌렸을 때 롱 클릭 타이머 시작
                        viewHolder.m_isLongPressed = false;
                        if (viewHolder.longPressRunnable != null) {
                            m_longPressHandler.removeCallbacks(viewHolder.longPressRunnable); // 기존 타이머 제거
                        }

                        // When it fires, it marks the press as long, gives haptic feedback and
                        // opens the delete dialog for the item captured at key down.
                        viewHolder.longPressRunnable = () -> {
                            viewHolder.m_isLongPressed = true;
                            // Long click logic for OK/Enter button on TV
                            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            selectedThumbnailDelete(it_pos);
                        };

                        // 800 ms is the hold time that turns a press into a long press.
                        m_longPressHandler.postDelayed(viewHolder.longPressRunnable, 800L);
                        return true;
                    }
                    else if (event.getAction() == KeyEvent.ACTION_UP) {
                        // 버튼이 떼어졌을 때 롱 클릭 여부 체크
                        if (viewHolder.longPressRunnable != null) {
                            // Cancelling here keeps a short press from opening the delete dialog
                            // as well.
                            m_longPressHandler.removeCallbacks(viewHolder.longPressRunnable); // 타이머 취소
                        }
                        // After a long press the dialog is already open, so nothing more runs.
                        if (!viewHolder.m_isLongPressed) {
                            // 롱 클릭이 아니라면 짧게 눌린 것이므로 일반 클릭 로직 실행
                            selectedThumbnail(it_pos);
                        }
                        return true;
                    }
                }
                // Other keys are not consumed, so D-pad navigation between items keeps working.
                return false;
            });
        }

        return viewHolder;
    }

    /**
     * Records the selection, then either asks what to do when the item has no loaded cover or
     * starts the game at once.
     */
    private void selectedThumbnail(int position) {
        if (!isBindingPosition(position)) return;

        clsMainFileData data = m_assetsFiles.get(position);
        // Elements are not expected to be null, but a null one is ignored rather than
        // dereferenced.
        if (data == null) { return; }

        // Select Data Position
        m_select_position = data.position;

        MainActivity activity = m_activityRef.get();
        if (activity == null || activity.isFinishing()) { return; }

        // Set by the bind listener when the cover load failed, and by a thumbnail delete.
        if (data.thumbNetFailed) {
            AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                    .setMessage(R.string.str_popup_main_thumnail_add)
                    .setNeutralButton(R.string.str_popup_cancel2, null)
                    .setPositiveButton(R.string.str_popup_main_button_play, (dialog1, which) -> {
                        // Clears every pending callback on the shared handler, including any key
                        // long-press timer, so no delete dialog appears while the game starts.
                        m_longPressHandler.removeCallbacksAndMessages(null);
                        activity.startFilePlay(data.namePath);
                    })
                    .setNegativeButton(R.string.str_popup_main_button_add, (dialog1, which) -> {
                        // Opens a single-file picker for any type; the result returns through the
                        // activity's launcher. addFileDataCache writes to the item at
                        // m_select_position, which was set above.
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                        intent.setType("*/*");

                        // 실행 안전 처리
                        Utils.safeLaunchIntent(activity.startActivityResultLocalFileSelect, intent);
                    })
                    .create();
            // The buttons are read once the dialog is shown, and the add-image button takes focus
            // so a D-pad user lands on it. The null check covers a missing button.
            dialog.setOnShowListener(dialogInterface -> {
                Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (b != null) {
                    b.setFocusable(true);
                    b.setFocusableInTouchMode(true);
                    b.requestFocus();
                }
            });
            dialog.show();
        }
        else {
            m_longPressHandler.removeCallbacksAndMessages(null);
            activity.startFilePlay(data.namePath);
        }
    }

    /**
     * Offers replace or delete only for an item whose cover loaded. For an item already marked
     * failed, nothing happens here and a short press offers adding instead.
     */
    private void selectedThumbnailDelete(int position) {
        if (!isBindingPosition(position)) return;
        clsMainFileData data = m_assetsFiles.get(position);
        if (!data.thumbNetFailed) {
            MainActivity activity = m_activityRef.get();
            if (activity == null || activity.isFinishing()) { return; }

            AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                    .setMessage(R.string.str_popup_main_thumnail_delete)
                    .setNeutralButton(R.string.str_popup_cancel2, null)
                    .setNegativeButton(R.string.str_popup_main_button_replace, (dialog1, which) -> {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                        intent.setType("*/*");

                        // 실행 안전 처리
                        Utils.safeLaunchIntent(activity.startActivityResultLocalFileSelect, intent);
                    })
                    .setPositiveButton(R.string.str_popup_delete, (dialog1, which) -> {
                        // 썸네일 삭제 처리
                        for (clsMainFileData item : m_assetsFiles) {
                            // Every item with the same name is reset because they share one cache
                            // entry. A new key changes the Glide signature, so the old image is
                            // not served from Glide's cache.
                            if (item.name.equals(data.name)) {
                                item.thumbNetFailed = true;
                                item.thumb = "";
                                item.thumbKey = String.valueOf(System.currentTimeMillis());
                            }
                        }
                        // Removing and saving the entry keeps the next scan from restoring the
                        // deleted thumbnail.
                        m_assetsFilesCache.remove(data.name);

                        // 설정값 변경 내용 저장
                        saveCoverCache();

                        // ui 업데이트
                        notifyDataSetChanged();
                    })
                    .create();
            dialog.setOnShowListener(dialogInterface -> {
                Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (b != null) {
                    b.setFocusable(true);
                    b.setFocusableInTouchMode(true);
                    b.requestFocus();
                }
            });
            dialog.show();
        }
    }

    /**
     * Reads the item through getBindingAdapterPosition rather than the position parameter, writes
     * that index back into the item and loads its cover. A load failure marks the item so later
     * presses offer adding an image.
     */
    @Override
    public void onBindViewHolder(@NonNull MainViewHolder viewHolder, final int position) {
        // ViewHolder에 데이터를 바인딩할 때 호출됩니다.
        int it_pos = viewHolder.getBindingAdapterPosition();
        // A holder that is no longer bound to an item is left as it is.
        if (it_pos == RecyclerView.NO_POSITION) {
            return;
        }

        clsMainFileData _clsFileData;
        _clsFileData = m_assetsFiles.get(it_pos);
        if (_clsFileData == null) {
            return;
        }
        // The stored index is what the input handlers copy into m_select_position. It is rewritten
        // on every bind, which is why the sort at scan end is followed by a full rebind.
        _clsFileData.position = it_pos;

        viewHolder.m_tv_game_title.setText(_clsFileData.name);
        // The serial row shows only when enabled and the item has a serial; otherwise it is
        // emptied and hidden so a recycled view shows no stale serial.
        if (mIsShowFileName) {
            if (_clsFileData.serial.isEmpty()) {
                viewHolder.m_tv_game_serial.setText("");
                viewHolder.m_tv_game_serial.setVisibility(View.GONE);
            }
            else {
                viewHolder.m_tv_game_serial.setText(_clsFileData.serial);
                viewHolder.m_tv_game_serial.setVisibility(View.VISIBLE);
            }
        }
        else {
            viewHolder.m_tv_game_serial.setText("");
            viewHolder.m_tv_game_serial.setVisibility(View.GONE);
        }

        if (viewHolder.m_shapeImageview != null) {
            // ImageTouchListener casts this tag to int, so it has to be set before the view can
            // receive touches.
            viewHolder.m_shapeImageview.setTag(_clsFileData.position);

            // Glide Thumbnail Load image
            String url = !_clsFileData.thumb.isEmpty() ? _clsFileData.thumb : _clsFileData.coverUrl;
            // Loads a local thumbnail when one is set, otherwise the network cover, at 256x368.
            // The thumbKey signature gives a replaced or deleted thumbnail a new cache key.
            Glide.with(viewHolder.m_shapeImageview.getContext())
                    .load(url)
                    .apply(m_options)
                    .override(256, 368)
                    .signature(new ObjectKey(_clsFileData.thumbKey))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                            // Marks the item as having no cover and shows its name over the image.
                            // Returning false lets Glide carry on with its normal failure handling
                            // of the target.
                            _clsFileData.thumbNetFailed = true;
                            viewHolder.m_tv_thumbnail_title.setText(_clsFileData.name);
                            viewHolder.m_tv_thumbnail_title.setVisibility(View.VISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                            // A successful load clears the failed mark, so presses play directly
                            // and long presses offer deleting.
                            _clsFileData.thumbNetFailed = false;
                            viewHolder.m_tv_thumbnail_title.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .transition(m_transitionOptions)
                    .into(viewHolder.m_shapeImageview);
        }
    }

    /**
     * Decodes the image at url to 256x368 and saves it as a JPEG thumbnail for the item at
     * m_select_position. After a successful write it updates the key and the cache, saves the
     * cache and rebinds the grid.
     */
    public void addFileDataCache(String url, Context context) {
        // The selection must still point into the list; after a rescan has emptied it, the call
        // does nothing.
        if (!isBindingPosition(m_select_position)) return;
        clsMainFileData _clsFileData = m_assetsFiles.get(m_select_position);

        if (_clsFileData == null) {
            return;
        }
        // The thumbnail path is the covers directory plus the serial. For example, serial
        // "ABCD-12345" becomes "<covers>/ABCD-12345.jpg", so items sharing a serial share one
        // file. An item without a serial uses its file name instead, e.g. "<covers>/x.iso.jpg".
        _clsFileData.thumb = String.format("%s/%s.jpg", MainUtils.getExternalFilesDirAdd("covers"),
                TextUtils.isEmpty(_clsFileData.serial) ? _clsFileData.name : _clsFileData.serial);

        // 로컬 이미지 데이터 캐시 파일 추가
        Glide.with(context).asBitmap()
            .load(url)
            .override(256,368)
            .into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                    FileOutputStream fos = null;
                    try {
                        // Writes the bitmap as JPEG at quality 90, replacing any earlier file at
                        // that path.
                        fos = new FileOutputStream(_clsFileData.thumb);
                        resource.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    }
                    catch (Exception e) {
                        // Nothing was written, so the cache is not pointed at the file.
                        return;
                    }
                    finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            }
                            catch (IOException ignored) {
                            }
                        }
                    }

                    // A new key makes the next bind reload the image instead of using Glide's
                    // cached copy of the old file.
                    _clsFileData.thumbKey = String.valueOf(System.currentTimeMillis());
                    // The cache entry is keyed by file name and built from the path alone.
                    m_assetsFilesCache.put(_clsFileData.name, new clsMainFileCache(_clsFileData.thumb));

                    // 설정값 변경 내용 저장
                    saveCoverCache();

                    // ui 업데이트
                    notifyDataSetChanged();
                }

                // The bitmap is only written out in onResourceReady and not kept, so there is
                // nothing to release.
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                    // This is called when the Target is removed or cleared from memory.
                }
            });
    }

    /**
     * Entry point for a local folder rescan.
     */
    public void refreshData() {
        setFileData();
    }

    /**
     * Entry point for a rescan of a document tree.
     */
    public void refreshData_Document(Uri uri) {
        setFileData_Document(uri);
    }

    // 커버 캐시 읽기
    public void readCoverCache() {
        // 1. 설정값 데이터 생성
        // 2. 설정값 데이터 읽기
        String addPath = MainUtils.getExternalFilesDirAdd("covers");
        // Same file that saveCoverCache writes.
        String path = String.format("%s/%s", addPath, "config_covers.dat");
        File file = new File(path);
        try {
            // A missing file reports length 0, so the current map is kept unchanged.
            int length = (int)file.length();
            if (length > 0) {
                byte[] bytes = new byte[length];
                FileInputStream inputStream = new FileInputStream(file);
                inputStream.read(bytes);
                inputStream.close();

                // Decoded with the platform default charset, the same one saveCoverCache encodes
                // with.
                String response = new String(bytes);
                if (!TextUtils.isEmpty(response)) {
                    HashMap<String, clsMainFileCache> cache = new GsonBuilder().create().fromJson(response, new TypeToken<HashMap<String, clsMainFileCache>>() { }.getType());
                    // The map is replaced only when parsing gives a result, so JSON "null" leaves
                    // the current cache in place.
                    if (cache != null) m_assetsFilesCache = cache;
                }
            }
        }
        // A file cut short or not JSON is read as no file.
        catch (IOException | JsonParseException ignored) {}
    }

    // 커버 캐시 저장
    public void saveCoverCache()
    {
        // The whole map is serialized each time, so the file always holds the full cache.
        String response =
                new GsonBuilder().create().toJson(m_assetsFilesCache);

        String addPath = MainUtils.getExternalFilesDirAdd("covers");
        String path = String.format("%s/%s", addPath, "config_covers.dat");
        try {
            File file = new File(path);

            // Opening the stream truncates the file, which is then rewritten with the new JSON.
            FileOutputStream fos = new FileOutputStream(file);
            // The bytes use the platform default charset, the same one readCoverCache uses when
            // decoding.
            fos.write(response.getBytes());
            fos.flush();
            // Any IOException here is ignored, so a failed save leaves only the in-memory cache
            // changed.
            fos.close();
        }
        catch(IOException ignored) {
        }
    }
}
