/*
 * Manages one-time consumable Google Play purchases. It covers the billing connection, the
 * purchase flow, consumption of bought items and a SharedPreferences set of purchase tokens still
 * waiting to be consumed. purchaseConsumable queries the product, launchBilling opens the flow,
 * and onPurchasesUpdated passes each result to handlePurchase. That method consumes the purchase
 * and calls buyok on success, or saves the token on failure. Each successful connection runs
 * synchronizePurchases, which adds every PURCHASED token Play reports to the stored set.
 * processAllPendingTokens then tries to consume each stored token. The MainActivity is kept weakly
 * and is set only by purchaseConsumable.
 */
package kr.co.tordevex.myps2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.co.tordevex.myps2.utilsmy.Utils;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Created lazily by getInstance and shared by later callers.
     */
    private static BillingManager instance;
    /**
     * Always the application context, so a long-lived instance does not hold an activity.
     */
    private final Context m_context;
    /**
     * Set on each purchaseConsumable call and read by onPurchasesUpdated. It stays null until the
     * first purchase attempt.
     */
    private WeakReference<MainActivity> m_activityRef;
    private BillingClient m_billingClient;
    /**
     * Last product sent to the billing flow, reused by the network-error retry button.
     */
    private ProductDetails m_selectedProductDetails = null;

    // ✅ 저장 키 정의
    private static final String PREF_NAME = "BillingPrefs";
    /**
     * Key of a string set holding tokens that are bought but not yet confirmed as consumed.
     */
    private static final String KEY_PENDING_TOKENS = "pending_tokens_set";

    public BillingManager(Context context) {
        this.m_context = context.getApplicationContext();
        initBillingClient();
    }

    public static synchronized BillingManager getInstance(Context context) {
        if (instance == null) {
            instance = new BillingManager(context);
        }
        return instance;
    }

    private void initBillingClient() {
        // This object is registered as the purchase listener, so every purchase result arrives in
        // onPurchasesUpdated. Pending purchases are enabled for one-time products.
        m_billingClient = BillingClient.newBuilder(m_context)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        // The connection starts right away, so constructing the manager also triggers a purchase
        // sync once setup succeeds.
        startConnection();
    }

    public void startConnection() {
        m_billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Only a successful setup triggers the sync; other setup results and disconnects
                // do nothing here.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    synchronizePurchases(m_context);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

    }

    // ✅ [핵심] 구글플레이 구매 내역과 내 저장소(Pending)를 대조 소진
    public void synchronizePurchases(Context context) {
        // Returns silently when the client is not connected; the next successful setup runs the
        // sync again.
        if (m_billingClient == null || !m_billingClient.isReady()) return;

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        m_billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // 1. 구글에서 내려준 유효한 구매 정보가 있다면 저장소에 백업
                for (Purchase purchase : purchases) {
                    // Only completed purchases are recorded; purchases still in the PENDING state
                    // are skipped until Play reports them as PURCHASED.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        savePendingToken(context, purchase.getPurchaseToken());
                    }
                }
                // 2. 현재 대기 중인(소진되지 않은) 모든 토큰을 소진 시도
                processAllPendingTokens(context);
            }
        });
    }

    private void processAllPendingTokens(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Set 복제 (저장된 Set을 직접 수정하지 않기 위함)
        Set<String> tokens = new HashSet<>(prefs.getStringSet(KEY_PENDING_TOKENS, new HashSet<>()));

        // Nothing stored means no consume calls and no snackbar.
        if (tokens.isEmpty()) return;

        // 성공 여부 카운터 (스낵바 안내용)
        final int[] successCount = {0};
        final int totalCount = tokens.size();
        final int[] processedCount = {0};

        for (String token : tokens) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(token)
                    .build();

            // Each token gets its own consume request; results may arrive in any order, and
            // processedCount counts them.
            m_billingClient.consumeAsync(consumeParams, (result, outToken) -> {
                processedCount[0]++;

                // Only an OK result counts toward the recovery message.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    successCount[0]++;
                    removePendingToken(context, outToken);
                }
                else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                    removePendingToken(context, outToken);
                }

                // 모든 작업(성공 or 실패)이 끝났을 때 스낵바 출력
                if (processedCount[0] == totalCount && successCount[0] > 0) {
                    Utils.ShowSnackbar(R.string.str_billing_consume_app_recovery_message, 1);
                }
            });
        }
    }


    // --- Helper Methods ---
    private static void savePendingToken(Context context, String token) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Edits a copy and writes the whole set back, so the change replaces the stored value.
        // Duplicates collapse in the set.
        Set<String> currentTokens = new HashSet<>(prefs.getStringSet(KEY_PENDING_TOKENS, new HashSet<>()));
        currentTokens.add(token);
        prefs.edit().putStringSet(KEY_PENDING_TOKENS, currentTokens).apply();
    }

    private static void removePendingToken(Context context, String token) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Set<String> currentTokens = new HashSet<>(prefs.getStringSet(KEY_PENDING_TOKENS, new HashSet<>()));
        // Writes only when the token was present, so repeated removals are no-ops.
        if (currentTokens.remove(token)) {
            prefs.edit().putStringSet(KEY_PENDING_TOKENS, currentTokens).apply();
        }
    }


    public void purchaseConsumable(MainActivity activity, String productId) {
        // Sets the weak reference first, so later purchase results can reach this activity.
        m_activityRef = new WeakReference<>(activity);

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(List.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()))
                .build();

        m_billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsResult) -> {
            // The dialogs and launchBilling need the activity's UI thread.
            activity.runOnUiThread(() -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                    // An OK query with no matching product shows the not-found dialog instead of
                    // launching a flow.
                    if (!productDetailsList.isEmpty()) {
                        ProductDetails productDetails = productDetailsList.get(0);
                        launchBilling(activity, productDetails);
                    } else {
                        new MaterialAlertDialogBuilder(activity)
                                .setTitle(R.string.str_billing_product_not_found_title)
                                .setMessage(R.string.str_billing_product_not_found_message)
                                .setPositiveButton(R.string.str_popup_ok, null)
                                .setCancelable(false)
                                .show();
                    }
                } else {
                    // Network state decides the title, message, icon and tint colour. Connected
                    // means a server-side load error; disconnected means a network error.
                    boolean isNetworkConnected = Utils.isNetworkAvailable(activity.getApplicationContext());

                    // 1. 제목 선정 (네트워크 미연결 시 정보 제공용 타이틀)
                    int titleRes = isNetworkConnected ? R.string.str_billing_product_error_title : R.string.str_billing_product_error_info;

                    // 2. 메시지 선정
                    int messageRes;
                    if (isNetworkConnected) {
                        // 구글 서버 공통 에러
                        messageRes = R.string.str_billing_load_error_polite;
                    } else {
                        // 네트워크 꺼짐 상태
                        messageRes = R.string.str_billing_network_error_polite;
                    }

                    // 3. 아이콘 선정
                    Drawable warningIcon = ContextCompat.getDrawable(activity,
                            isNetworkConnected ? R.drawable.ic_info_outline : R.drawable.ic_wifi_off);

                    if (warningIcon != null) {
                        // wrap plus mutate gives this dialog its own drawable, so the tint does
                        // not change other users of the same icon resource.
                        warningIcon = DrawableCompat.wrap(warningIcon).mutate();
                        int color = isNetworkConnected ?
                                ContextCompat.getColor(activity, R.color.color_info) :
                                ContextCompat.getColor(activity, R.color.color_error);
                        DrawableCompat.setTint(warningIcon, color);
                    }

                    // 4. 최종 얼럿 출력
                    new MaterialAlertDialogBuilder(activity)
                            .setTitle(titleRes)
                            .setMessage(messageRes)
                            .setIcon(warningIcon)
                            .setPositiveButton(R.string.str_popup_ok, null)
                            .setCancelable(false)
                            .show();
                }
            });
        });
    }

    private void launchBilling(MainActivity activity, ProductDetails productDetails) {
        if (productDetails == null) return;
        // Saved before launching, so the network-error retry can relaunch the same product.
        m_selectedProductDetails = productDetails;
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(List.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()))
                .build();
        m_billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // May be null if no purchase was started in this process or the activity was collected.
        // Then only the OK branch still acts.
        MainActivity activity = m_activityRef != null ? m_activityRef.get() : null;
        int responseCode = billingResult.getResponseCode();

        // Each purchase in the list is handled on its own. Response codes other than OK,
        // USER_CANCELED and NETWORK_ERROR get no handling here.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(activity, purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (activity != null) activity.runOnUiThread(() ->
                    Toast.makeText(activity, R.string.str_billing_user_canceled, Toast.LENGTH_SHORT).show());
        } else if (responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR) {
            if (activity != null) activity.runOnUiThread(() ->
                    new MaterialAlertDialogBuilder(activity)
                            .setTitle(R.string.str_billing_network_error_title)
                            .setMessage(R.string.str_billing_network_error_message)
                            .setNegativeButton(R.string.str_billing_network_error_button_cancel, null)
                            .setPositiveButton(R.string.str_billing_network_error_button_retry, (dialog, which) -> {
                                // Retry relaunches the flow for the last selected product with the
                                // activity captured when the error arrived.
                                if (m_selectedProductDetails != null) launchBilling(activity, m_selectedProductDetails);
                            })
                            .setCancelable(false)
                            .show());
        }
    }

    private void handlePurchase(MainActivity activity, Purchase purchase) {
        // Purchases that are not PURCHASED (for example pending ones) are not consumed here;
        // synchronizePurchases picks them up once they complete.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            m_billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
                // With no activity, the consume request is still sent, but its callback takes no
                // action on the token.
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Clears any copy of this token saved by an earlier failed attempt or
                            // by a sync before the purchase is granted through buyok.
                            removePendingToken(activity.getApplicationContext(), outToken);
                            activity.buyok();
                        } else {
                            // Storing the token lets processAllPendingTokens retry consumption on
                            // the next successful connection, even if the user picks Later.
                            savePendingToken(activity.getApplicationContext(), purchase.getPurchaseToken());
                            new MaterialAlertDialogBuilder(activity)
                                    .setTitle(R.string.str_billing_consume_error_title)
                                    .setMessage(R.string.str_billing_consume_error_message)
                                    .setPositiveButton(R.string.str_billing_consume_error_button_retry, (dialog, which) -> handlePurchase(activity, purchase))
                                    .setNegativeButton(R.string.str_billing_consume_error_button_later, (dialog, which) -> {
                                        Toast.makeText(activity, R.string.str_billing_consume_app_retry_auto_update, Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    });
                }
            });
        }
    }

}
