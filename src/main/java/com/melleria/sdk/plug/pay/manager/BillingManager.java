/*
 * Wraps one BillingClient, created in the constructor with this object as its purchase listener.
 * Every operation is wrapped in a Runnable and passed to executeServiceRequest, which runs it at
 * once when connected, or queues it and opens one connection for the whole queue. Product details
 * from queries are cached by id, so a purchase can launch without a second query. Purchase results
 * arrive at onPurchasesUpdated and are forwarded with the leitingNo and OrderBean stored by the
 * latest initiatePurchaseFlow, while consume and query results go to the other
 * BillingUpdatesListener methods.
 */
package com.melleria.sdk.plug.pay.manager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.melleria.base.utils.MapUtil;
import com.melleria.sdk.plug.pay.data.OrderBean;
import com.pellarix.framework.callback.SingleCall;
import com.pellarix.framework.log.MLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 谷歌 BillingClient 的封装：连接、查询商品、拉起购买、消耗
 * 所有结果都在调用返回之后由 BillingUpdatesListener 回调
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * onBillingClientSetupFinished fires once the constructor's connection succeeds; on a failed
     * setup, onNotify gets "billing setup" followed by the response code instead.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        /**
         * launchType is empty for results from the billing library, and
         * PayConstant.GOOGLE_PAY_PROCESS_LAUNCH when the purchase could not be launched, in which
         * case purchases is null.
         */
        void onPurchasesUpdated(BillingResult result, List<Purchase> purchases, String leitingNo, OrderBean orderInfo, String launchType);

        void onConsumeFinished(BillingResult result, String token, Purchase purchase, OrderBean orderInfo, String launchType);

        /**
         * checkOutAppPurchase ignores the returned boolean.
         */
        boolean onPurchasesOutApp(Purchase purchase);

        void onNotify(Object msg);
    }

    private final BillingClient mBillingClient;
    private final BillingUpdatesListener mListener;
    private final Activity mActivity;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by the connection callbacks and onDestroy; it is checked together with isReady, so
     * a dropped connection leads to a reconnect.
     */
    private boolean mIsServiceConnected = false;
    /**
     * Requests waiting for a connection; a non-empty list also means a startConnection call is in
     * progress.
     */
    private final List<Runnable> mPendingRequests = new ArrayList<>();
    /** 查询过的商品详情，拉起购买时使用 */
    private final Map<String, ProductDetails> mProductDetails = new ConcurrentHashMap<>();

    /** 当前这次购买的订单，供 onPurchasesUpdated 回调使用 */
    private String mLeitingNo;
    /**
     * Together with mLeitingNo, it keeps the values of the most recent initiatePurchaseFlow call
     * until the next one replaces them.
     */
    private OrderBean mOrderInfo;

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        mActivity = activity;
        mListener = listener;
        // Registering this object as the listener routes every purchase update to
        // onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // Starts the first connection right away, with the setup notification queued behind it.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mListener.onBillingClientSetupFinished();
            }
        });
    }

    /**
     * 已连接则直接执行，否则连接成功后执行
     */
    private void executeServiceRequest(Runnable runnable) {
        // Fast path outside the lock: when the client is ready, the request runs synchronously on
        // the caller's thread.
        if (mIsServiceConnected && mBillingClient.isReady()) {
            runnable.run();
            return;
        }
        synchronized (mPendingRequests) {
            mPendingRequests.add(runnable);
            // Only the request that brings the list to size 1 starts a connection; e.g. three
            // calls made before setup finishes queue three runnables but call startConnection
            // once.
            if (mPendingRequests.size() > 1) {
                return; // 正在连接
            }
        }
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                List<Runnable> pending;
                synchronized (mPendingRequests) {
                    // The list is copied and cleared under the lock and then run outside it, so a
                    // request added during the run starts a new cycle instead of being lost.
                    pending = new ArrayList<>(mPendingRequests);
                    mPendingRequests.clear();
                }
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    for (Runnable request : pending) {
                        request.run();
                    }
                } else {
                    // On failure every queued request is dropped without running; the next
                    // executeServiceRequest call starts a new connection because the list is empty
                    // again.
                    MLog.e("BillingManager | 连接谷歌失败：" + billingResult);
                    mListener.onNotify("billing setup " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is reset; reconnecting waits until the next request.
                mIsServiceConnected = false;
            }
        });
    }

    public void queryProductDetailsAsync(final List<QueryProductDetailsParams.Product> productList, final ProductDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
                mBillingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                        // Every returned detail is cached by product id before the caller's
                        // listener runs, so that listener can read mProductDetails right away.
                        if (list != null) {
                            for (ProductDetails details : list) {
                                mProductDetails.put(details.getProductId(), details);
                            }
                        }
                        listener.onProductDetailsResponse(billingResult, list);
                    }
                });
            }
        });
    }

    /**
     * 拉起谷歌购买；拉起失败以 launchType "1" 回调 onPurchasesUpdated
     */
    public void initiatePurchaseFlow(final String productId, final String productType, final String userId, final String leitingNo, final OrderBean orderInfo) {
        // Stored before the request is queued, so onPurchasesUpdated can attach them even while
        // the connection is still being made.
        mLeitingNo = leitingNo;
        mOrderInfo = orderInfo;
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ProductDetails details = mProductDetails.get(productId);
                if (details == null) {
                    // 未查询过的商品先查询
                    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                    products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build());
                    queryProductDetailsAsync(products, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                            // The cache is read, not the returned list; a product missing from the
                            // query result is reported as ITEM_UNAVAILABLE through launchFailed.
                            ProductDetails found = mProductDetails.get(productId);
                            if (found == null) {
                                launchFailed(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                                        .setDebugMessage("product not found: " + productId).build(), leitingNo, orderInfo);
                            } else {
                                launch(found, userId, leitingNo, orderInfo);
                            }
                        }
                    });
                } else {
                    launch(details, userId, leitingNo, orderInfo);
                }
            }
        });
    }

    private void launch(ProductDetails details, String userId, String leitingNo, OrderBean orderInfo) {
        List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>();
        list.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build());
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(list)
                .setObfuscatedAccountId(userId)
                .setObfuscatedProfileId(leitingNo)
                .build();
        // A non-OK code means the purchase screen did not start; a purchase that does start has
        // its result delivered later to onPurchasesUpdated.
        BillingResult result = mBillingClient.launchBillingFlow(mActivity, params);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            launchFailed(result, leitingNo, orderInfo);
        }
    }

    private void launchFailed(final BillingResult result, final String leitingNo, final OrderBean orderInfo) {
        MLog.e("BillingManager | 拉起谷歌充值失败：" + result);
        // Posting keeps the failure callback after the caller returns, even when launch ran
        // synchronously inside initiatePurchaseFlow.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(result, null, leitingNo, orderInfo, PayConstant.GOOGLE_PAY_PROCESS_LAUNCH);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Forwards every update with the stored leitingNo and order and an empty launchType; e.g.
        // after initiatePurchaseFlow for order A, a cancel result arrives here tagged with A.
        mListener.onPurchasesUpdated(billingResult, purchases, mLeitingNo, mOrderInfo, "");
    }

    /**
     * 消耗商品，结果回调 onConsumeFinished，之后调用 consumeCall（可为 null）
     */
    public void consumeAsync(final Purchase purchase, final OrderBean orderInfo, final SingleCall<BillingResult> consumeCall) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // onConsumeFinished always runs before consumeCall, and both get the same
                // BillingResult.
                mBillingClient.consumeAsync(params, (billingResult, purchaseToken) -> {
                    mListener.onConsumeFinished(billingResult, purchaseToken, purchase, orderInfo, "");
                    if (consumeCall != null) {
                        consumeCall.call(billingResult);
                    }
                });
            }
        });
    }

    /**
     * 只消耗，不回调
     */
    public void consumeAsync(final String purchaseToken) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                // The result is only logged, so a failure here reaches no listener.
                mBillingClient.consumeAsync(params, (billingResult, token) ->
                        MLog.d("BillingManager | 消耗结果：" + billingResult + " token=" + token));
            }
        });
    }

    /**
     * 商品已拥有（7）时消耗该类型的全部已购商品，每个回调 onConsumeFinished；
     * 订单信息只交给同一商品的购买
     */
    public void consumeAllPurchases(final String productType, final OrderBean orderInfo) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();
                mBillingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
                    // A failed query or a null list is reported once through onNotify, and nothing
                    // is consumed.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
                        mListener.onNotify("query purchases " + billingResult.getResponseCode());
                        return;
                    }
                    // E.g. owned purchases for p1 and p2 with orderInfo for p2: p1 is consumed
                    // with a null order and p2 with orderInfo.
                    for (Purchase purchase : purchases) {
                        OrderBean order = null;
                        if (orderInfo != null && orderInfo.getProductId() != null
                                && orderInfo.getProductId().equals(productIdOf(purchase))) {
                            order = orderInfo;
                        }
                        consumeAsync(purchase, order, null);
                    }
                });
            }
        });
    }

    /**
     * 查询已购商品，交给 onPurchasesOutApp 判断外购商品
     */
    public void checkOutAppPurchase() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                mBillingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
                    // Unlike consumeAllPurchases, the response code is not checked; only a null
                    // list stops the loop.
                    if (purchases == null) {
                        return;
                    }
                    for (Purchase purchase : purchases) {
                        mListener.onPurchasesOutApp(purchase);
                    }
                });
            }
        });
    }

    private static String productIdOf(Purchase purchase) {
        // Reads productId from the purchase's original JSON through MapUtil; a missing key becomes
        // the string "null".
        return String.valueOf(MapUtil.getInstance().getMapParams(purchase.getOriginalJson()).get("productId"));
    }

    public void onDestroy() {
        // The flag is cleared as well, so later requests no longer take the fast path.
        mBillingClient.endConnection();
        mIsServiceConnected = false;
    }
}
