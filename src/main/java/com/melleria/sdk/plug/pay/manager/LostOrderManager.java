/*
 * Keeps unfinished purchases on disk as one JSON file per product and replays them to the pay
 * server until it confirms delivery. saveOrder writes an OrderBean under its product id.
 * startDealOrdersTask queues every .json file in the directory and starts a worker thread that
 * polls the shared queue while the switch is on; addTask pushes further tasks onto the same queue.
 * dealTask reads the file and sends it through notifyServer, which blocks until the HTTP callback
 * answers or 30 seconds pass. On success it deletes the file and consumes the purchase; otherwise
 * it requeues the task with one attempt fewer, and the task's callback, if set, gets the final
 * outcome.
 */
package com.melleria.sdk.plug.pay.manager;

import android.app.Activity;

import com.melleria.base.http.HttpNetHelper;
import com.melleria.base.utils.FileUtil;
import com.melleria.base.utils.MD5Util;
import com.melleria.base.utils.MapUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.sdk.plug.pay.PayReportHelper;
import com.melleria.sdk.plug.pay.data.OrderBean;
import com.melleria.sdk.plug.pay.data.OrderTask;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.http.Enum.HttpThreadMode;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.http.callback.StringCallback;
import com.pellarix.framework.log.MLog;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 丢单处理：每个未完成的订单在 <filesDir>/ltSeaOrder/<game>/<channel>/<userId>/<productId>.json 留一个文件，
 * 后台队列对它们重新通知服务器发货，完成后删除文件。
 * 锁单任务：同商品的新充值等它的回调（true 已处理完，false 未能处理）。
 */
public class LostOrderManager {

    /**
     * Holder idiom: the instance is created when getInstance first touches Holder, and class
     * initialization makes it a single instance across threads.
     */
    private static class Holder {
        private static final LostOrderManager INSTANCE = new LostOrderManager();
    }

    public static LostOrderManager getInstance() {
        return Holder.INSTANCE;
    }

    /** 丢单线程是否在运行 */
    public static boolean isOrderTaskRunning = false;
    /** 每个任务的通知次数 */
    public static int DEFAULT_FAIL_TIMES = 3;
    /** 一次通知等待结果的最长时间（秒） */
    private static final int NOTIFY_WAIT_SECONDS = 30;

    /**
     * Shared by the worker thread and by callers of addTask and startDealOrdersTask; the blocking
     * queue lets them offer and poll without extra locking.
     */
    private final LinkedBlockingQueue<OrderTask> mTasks = new LinkedBlockingQueue<>();
    /**
     * volatile so the worker's loop sees setSwitch(false) from another thread; turning it off ends
     * the loop within one 500 ms poll and stops failed tasks from being requeued.
     */
    private volatile boolean mSwitch = false;
    private Activity mActivity;
    private BillingManager mBillingManager;

    private LostOrderManager() {
    }

    /**
     * Must be true before startDealOrdersTask, otherwise the worker leaves its loop at once and
     * queued tasks stay unprocessed.
     */
    public void setSwitch(boolean isOpen) {
        mSwitch = isOpen;
    }

    public void setContext(Activity activity) {
        mActivity = activity;
    }

    /**
     * 把目录下的订单文件加入队列，启动后台处理线程
     */
    public void startDealOrdersTask(BillingManager billingManager, String orderDirPath) {
        mBillingManager = billingManager;
        isOrderTaskRunning = true;
        // Each file found becomes a task with DEFAULT_FAIL_TIMES attempts; its name is resolved
        // against orderDirPath again in dealTask.
        for (File file : getUntreatedOrderFiles(orderDirPath)) {
            OrderTask task = new OrderTask();
            task.setFailTimes(DEFAULT_FAIL_TIMES);
            task.setFileDirPath(orderDirPath);
            task.setFileName(file.getName());
            task.setIsNewTask(false);
            mTasks.offer(task);
        }
        // A new thread is started on every call, and all of them drain the same queue.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MLog.d("LostOrderManager | 丢单线程启动");
                try {
                    while (mSwitch) {
                        // Polls with a timeout instead of take() so the loop rechecks mSwitch at
                        // least every 500 ms.
                        OrderTask task = mTasks.poll(500, TimeUnit.MILLISECONDS);
                        if (task != null) {
                            dealTask(task);
                        }
                    }
                } catch (InterruptedException e) {
                    MLog.e(e);
                } finally {
                    // Reset whether the loop ends through the switch or through interruption.
                    isOrderTaskRunning = false;
                    MLog.d("LostOrderManager | 丢单线程结束");
                }
            }
        }, "LostOrderTask").start();
    }

    /**
     * 目录下未处理完的订单文件（*.json），没有则为空列表
     */
    public List<File> getUntreatedOrderFiles(String orderDirPath) {
        List<File> files = new ArrayList<>();
        // A blank path, a missing directory or a path that is not a directory makes listFiles
        // return null, so the result is an empty list.
        File[] list = PreCheck.isAnyBlankOrNull(orderDirPath) ? null : new File(orderDirPath).listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.isFile() && file.getName().endsWith(".json")) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    public void addTask(OrderTask task) {
        if (task != null) {
            mTasks.offer(task);
        }
    }

    /**
     * Writes to <productId>.json, so a second order for the same product overwrites the first;
     * nothing is written when the order, path or product id is missing.
     */
    public void saveOrder(String orderDirPath, OrderBean orderInfo) {
        if (orderInfo == null || PreCheck.isAnyBlankOrNull(orderDirPath, orderInfo.getProductId())) {
            return;
        }
        if (!FileUtil.saveDataToPath(orderFile(orderDirPath, orderInfo.getProductId() + ".json").getPath(), GsonUtil.toJson(orderInfo))) {
            MLog.e("LostOrderManager | 订单保存失败：" + orderInfo.getLeitingNo());
        }
    }

    /**
     * Removes the same <productId>.json that saveOrder writes; a file that is already gone is not
     * an error.
     */
    public void deleteOrder(String orderDirPath, OrderBean orderInfo) {
        if (orderInfo == null || PreCheck.isAnyBlankOrNull(orderDirPath, orderInfo.getProductId())) {
            return;
        }
        File file = orderFile(orderDirPath, orderInfo.getProductId() + ".json");
        if (file.exists() && !file.delete()) {
            MLog.e("LostOrderManager | 订单删除失败：" + file);
        }
    }

    private File orderFile(String orderDirPath, String fileName) {
        return new File(orderDirPath, fileName);
    }

    /**
     * 处理一个任务：文件已不在视为已完成；没有谷歌购买数据的订单没有付款，删除；
     * 其余通知服务器，完成则删除，未完成则在剩余次数内放回队列
     */
    private void dealTask(OrderTask task) {
        String fileName = task.getFileName();
        // A task that carries an OrderBean but no file name falls back to the product id, which
        // matches the name saveOrder uses.
        if (PreCheck.isAnyBlankOrNull(fileName) && task.getOrderInfo() != null) {
            fileName = task.getOrderInfo().getProductId() + ".json";
        }
        File file = orderFile(task.getFileDirPath(), fileName);
        OrderBean order = null;
        String data = FileUtil.loadDataWithPath(file.getPath());
        if (!PreCheck.isAnyBlankOrNull(data)) {
            try {
                order = GsonUtil.fromJson(data, OrderBean.class);
            } catch (Exception e) {
                MLog.e("LostOrderManager | 订单文件解析失败：" + file, e);
            }
        }
        // A missing, empty or unparsable file counts as already handled: the callback gets true
        // and nothing is retried.
        if (order == null) {
            finish(task, true);
            return;
        }
        // Without purchase data and signature there is nothing for the server to check, so the
        // file is dropped as unpaid.
        if (PreCheck.isAnyBlankOrNull(order.getGooglePurchaseData(), order.getGoogleDataSignature())) {
            MLog.d("LostOrderManager | 订单未付款，删除：" + file);
            deleteOrder(task.getFileDirPath(), order);
            finish(task, true);
            return;
        }
        String result = notifyServer(order);
        if (PayConstant.PAY_ACTION_NOTIFY_SERVER_DONE.equals(result)) {
            deleteOrder(task.getFileDirPath(), order);
            if (mBillingManager != null) {// 未消耗的购买一并消耗
                String token = String.valueOf(MapUtil.getInstance().getMapParams(order.getGooglePurchaseData()).get("purchaseToken"));
                mBillingManager.consumeAsync(token);
            }
            finish(task, true);
            return;
        }
        // Each failed notification costs one attempt. With DEFAULT_FAIL_TIMES at 3, a task is sent
        // up to three times, at least a second apart, and other queued tasks may run in between.
        task.setFailTimes(task.getFailTimes() - 1);
        task.setIsNewTask(false);
        if (task.getFailTimes() > 0 && mSwitch) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mTasks.offer(task);
        } else {
            // The file stays on disk, so the next startDealOrdersTask picks it up again.
            MLog.e("LostOrderManager | 补单失败，订单保留：" + file);
            finish(task, false);
        }
    }

    /**
     * Exceptions from the callback are logged so they cannot end the worker thread.
     */
    private void finish(OrderTask task, boolean done) {
        if (task.getCallBack() != null) {
            try {
                task.getCallBack().call(done);
            } catch (Exception e) {
                MLog.e("LostOrderManager_callBack_error:", e);
            }
        }
    }

    /**
     * 同步通知服务器发货，返回 done / not_done
     */
    private String notifyServer(OrderBean order) {
        // A one-element array lets the anonymous callback write the result. It stays not-done
        // unless a response sets it, which covers errors and timeouts.
        final String[] result = {PayConstant.PAY_ACTION_NOTIFY_SERVER_NOT_DONE};
        final String leitingNo = order.getLeitingNo();
        final String productId = order.getProductId();
        try {
            String signature = order.getGoogleDataSignature();
            final String url = OrderManager.getInstance().mPayOrderUrl + PayConstant.GOOGLE_PAY_NOTIFY_API;
            // Request token: lower-case MD5 of the order number, the signature and
            // PayConstant.G_1, joined in that order.
            String token = MD5Util.getMD5(leitingNo + signature + PayConstant.G_1).toLowerCase();
            final Map<String, Object> logMap = new HashMap<>();
            logMap.put("url", url);
            logMap.put("isLostOrder", "1");
            PayReportHelper.getInstance().chargeReport(PayConstant.ELEMENT_PAY_NOTIFY_SERVER, leitingNo, productId, null, logMap, "补单通知服务器");
            // The request runs on a background thread. The latch turns it into a blocking call for
            // the worker, and whichever callback fires counts it down.
            final CountDownLatch latch = new CountDownLatch(1);
            HttpNetHelper.getInstance().supportBackupDomainsRequestForBusiness(
                    HttpManager.getInstanse().httpRequest().post()
                            .url(url)
                            .setTimeout(5)
                            .httpThreadMode(HttpThreadMode.BACKGROUND)
                            .addParam("data", order.getGooglePurchaseData())
                            .addParam("sign", URLEncoder.encode(signature, "UTF-8"))
                            .addParam("developerPayload", leitingNo)
                            .addParam("token", token),
                    new StringCallback() {
                        @Override
                        public void onError(Throwable e, long stateCode) {
                            logMap.put("failMsg", e.getMessage());
                            PayReportHelper.getInstance().chargeReport(PayConstant.ELEMENT_PAY_NOTIFY_SERVER_RESULT, leitingNo, productId, null, logMap, "onError", "补单通知失败");
                            latch.countDown();
                        }

                        @Override
                        public void onResponse(String response, long stateCode, double totalSize, double transferSize) {
                            String status = "";
                            try {
                                // A body that is not a JSON object leaves status empty, which is
                                // treated as a retry.
                                Map<?, ?> map = GsonUtil.fromJson(response, Map.class);
                                status = map == null ? "" : String.valueOf(map.get("status"));
                            } catch (Exception e) {
                                MLog.e("LostOrderManager | 补单返回解析失败", e);
                            }
                            // 重试：空、error、30001、70007；其余（含失败状态）服务器已处理
                            if (!PreCheck.isAnyBlankOrNull(status) && !"error".equals(status)
                                    && !"30001".equals(status) && !"70007".equals(status)) {
                                result[0] = PayConstant.PAY_ACTION_NOTIFY_SERVER_DONE;
                            }
                            logMap.put("response", response);
                            PayReportHelper.getInstance().chargeReport(PayConstant.ELEMENT_PAY_NOTIFY_SERVER_RESULT, leitingNo, productId, null, logMap, "onResponse", "补单通知返回 " + status);
                            latch.countDown();
                        }
                    });
            // Returns after at most 30 seconds even if no callback has arrived, with the result
            // still not-done.
            latch.await(NOTIFY_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            MLog.e("LostOrderManager_notifyServer_error:", e);
        }
        return result[0];
    }
}
