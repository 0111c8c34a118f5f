package kr.co.tordevex.myps2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import io.reactivex.rxjava3.exceptions.UndeliverableException;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.io.IOException;
import java.lang.ref.WeakReference;

// 앱 관련
public class AppApplication extends Application {
    /**
     * Weak references let the static holders point at the current Activity, dialog or adapter
     * without keeping any of them from being collected.
     */
    private static WeakReference<Activity> mActivityReference;
    private static WeakReference<ParentDialog> mDialogReference;
    private static WeakReference<ParentAdapter> mAdapterReference;

    @Override
    public void onCreate() {
        super.onCreate();
        // 1. 커스텀 핸들러 생성
        CustomExceptionHandler customHandler = new CustomExceptionHandler(this);

        // 2. 전역 핸들러로 설정
        Thread.setDefaultUncaughtExceptionHandler(customHandler);

        // 3. RxJava 비동기 에러 핸들링
        RxJavaPlugins.setErrorHandler(throwable -> {
            // UndeliverableException은 원인 예외를 꺼내서 처리
            if (throwable instanceof UndeliverableException) {
                // The cause can be null; the null check below then drops the error instead of
                // forwarding it.
                throwable = throwable.getCause();
            }

            // IOException 계열은 별도 크래시 처리 없이 로그만 남기고 무시
            if (throwable instanceof IOException) {
                Log.d("RxJavaLog", "무시해도 되는 에러: " + throwable.getMessage());
                return;
            }

            // 그 외의 RxJava 에러는 커스텀 핸들러로 전달
            if (throwable != null) {
                // Forwarded on the calling thread, so RxJava errors reach the same handler as
                // uncaught thread crashes.
                customHandler.uncaughtException(Thread.currentThread(), throwable);
            }
        });

        // ✅ WebView 멀티 프로세스 충돌 방지
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Process names and WebView data-directory suffixes exist only from API 28; any
            // failure leaves WebView on its default directory.
            try {
                String processName = getProcessName();
                // The main process keeps the default directory; every other process gets its own
                // name as suffix, so two processes never share one WebView data directory.
                if (!getPackageName().equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                }
            } catch (Exception e) {
                // 무시
            }
        }
    }

    /**
     * 현재 프로세스 이름을 가져오는 함수
     */
    private String getProcessName(Context activityContext) {

        // Returns null for a null context or when no running process matches this pid.
        if (activityContext == null) return null;

        ActivityManager activityManager = (ActivityManager) activityContext.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {

            if (process.pid == android.os.Process.myPid()) {  // ✅ android.os.Process 사용
                return process.processName;
            }
        }
        return null;
    }

    // ========================================================================
    // Activity 관련 메소드
    // ========================================================================

    // 현재 Activity 설정
    public static synchronized void setCurrentActivity(Activity activity) {
        // 기존 참조 정리
        if (mActivityReference != null) {
            // Clearing first drops the old referent even for callers still holding the old
            // reference object.
            mActivityReference.clear();
            mActivityReference = null;
        }
        // 새 Activity 참조 저장
        if (activity != null) {
            mActivityReference = new WeakReference<>(activity);
        }
    }

    // ✅ 현재 Activity 가져오기
    public static Activity getCurrentActivity() {
        if (mActivityReference != null) {
            // May be null after a non-null set once the Activity has been collected.
            return mActivityReference.get();
        }
        return null;
    }

    // 현재 Dialog 설정
    public static void setCurrentDialog(ParentDialog dialog) {
        // 기존 참조 정리
        if (mDialogReference != null) {
            mDialogReference.clear();
            mDialogReference = null;
        }
        // 새 Dialog 참조 저장
        if (dialog != null) {
            mDialogReference = new WeakReference<>(dialog);
        }
    }

    // ✅ 현재 Dialog 가져오기
    public static ParentDialog getCurrentDialog() {
        if (mDialogReference != null) {
            return mDialogReference.get();
        }
        return null;
    }

    // 현재 Adapter 설정
    public static void setCurrentAdapter(ParentAdapter adapter) {
        // 기존 참조 정리
        if (mAdapterReference != null) {
            mAdapterReference.clear();
            mAdapterReference = null;
        }
        // 새 Adapter 참조 저장
        if (adapter != null) {
            mAdapterReference = new WeakReference<>(adapter);
        }
    }
}
