/*
 * Runs registered ILifecycleIntercept steps one after another in ascending priority, feeding each
 * step's completed data into the next and ending in the caller's OptCallBack. depatch copies the
 * current set into a queue. dispatchQueue takes one item, calls it, and moves on only when that
 * step reports back through its callback, so steps may finish asynchronously. The queue is the
 * only state shared along one chain, and each depatch call builds its own.
 */
package com.pellarix.framework.intercept;

import android.content.Context;

import com.pellarix.framework.M;
import com.pellarix.framework.base.Singleton;
import com.pellarix.framework.callback.OptCallBack;

import java.util.Comparator;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class InterceptDepatch {

    public static final Singleton<InterceptDepatch> singleton = new Singleton<InterceptDepatch>() {
        @Override
        public InterceptDepatch create() {
            return new InterceptDepatch();
        }
    };

    public static InterceptDepatch intercept() {
        return singleton.get();
    }

    public static class InterceptItem {
        public boolean stopOnError = false;
        public int priority = 0;
        public ILifecycleIntercept interceptor = null;

        public InterceptItem(int priority, boolean stopOnError, ILifecycleIntercept i) {
            this.priority = priority;
            this.stopOnError = stopOnError;
            this.interceptor = i;
        }

        public boolean getStopOnError() {
            return stopOnError;
        }

        public int getPriority() {
            return priority;
        }

        public static ILifecycleIntercept getInterceptor(InterceptItem interceptItem) {
            return interceptItem.interceptor;
        }
    }

    // Ordered by priority; equal priorities are kept as separate entries
    public TreeSet<InterceptItem> interceptors = new TreeSet<InterceptItem>(new Comparator<InterceptItem>() {
        @Override
        public int compare(InterceptItem interceptItem, InterceptItem t1) {
            // Lower priority values sort first. Returning 1 for ties places a new item after
            // existing equal ones, because TreeSet adds by comparing the new item against those
            // already present. For example, registering 10, 2, 2 iterates as the first 2, the
            // second 2, then 10.
            int diff = interceptItem.getPriority() - t1.getPriority();
            return diff == 0 ? 1 : diff;
        }
    });

    /**
     * Registering the same interceptor twice adds two entries, and both run.
     */
    public void register(int priority, boolean stopOnError, ILifecycleIntercept i) {
        interceptors.add(new InterceptItem(priority, stopOnError, i));
    }


    /**
     * Takes the context from getHostContext() and passes null data.
     */
    public void depatch(OptCallBack callBack) {
        depatch(M.getInstance().getHostContext() ,callBack);
    }

    public void depatch(Context context, OptCallBack callBack) {
        depatch(context, null, callBack);
    }

    public void depatch(final Context context, final Object data, final OptCallBack callBack) {
        try {
            // Snapshot sized to the current set, so interceptors registered during a dispatch are
            // not picked up by it. With none registered the capacity is 1, as LinkedBlockingQueue
            // rejects 0, and the empty queue completes at once.
            final LinkedBlockingQueue<InterceptItem> queue = new LinkedBlockingQueue<>(Math.max(1, interceptors.size()));

            for(InterceptItem item: interceptors){
               queue.put(item);
            }

            dispatchQueue(queue, context, data, callBack);
        } catch (Exception e) {
            // Failures while filling the queue, such as an interrupted put, are reported through
            // onError.
            callBack.onError(e);
        }
    }

    public final void dispatchQueue(final LinkedBlockingQueue<InterceptItem> queue, final Context context, final Object data, final OptCallBack callBack) {
        try {
            if (queue != null && queue.size() > 0) {
                // The queue is filled before dispatch starts, so poll returns at once. An empty
                // queue (no interceptors) goes straight to the final callback with data.
                final InterceptItem item = queue.poll(1, TimeUnit.SECONDS);
                InterceptItem.getInterceptor(item).intercept(context, data, new OptCallBack() {

                    @Override
                    public void onComplete(Object data, Object... args) {
                        // Data completed by this step becomes the next step's input. Only the last
                        // step's args reach the final onComplete; args from earlier steps are
                        // dropped.
                        if (queue.size() > 0) {
                            dispatch(InterceptDepatch.this, queue, context, data, callBack);
                        } else {
                            callBack.onComplete(data, args);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // With stopOnError the chain ends here. Otherwise the error is dropped and
                        // the next step runs with null data; if this was the last step, the error
                        // is still reported.
                        if (item.getStopOnError()) {
                            callBack.onError(e);
                        } else {
                            if (queue.size() > 0) {
                                dispatch(InterceptDepatch.this, queue, context, null, callBack);
                            } else {
                                callBack.onError(e);
                            }
                        }

                    }
                });
            } else {
                callBack.onComplete(data);
            }
        } catch (Exception e) {
            // Exceptions thrown synchronously from a step's intercept are reported here instead of
            // propagating.
            callBack.onError(e);
        }
    }

    /**
     * Static hop used from the anonymous callback to re-enter dispatchQueue on the same queue.
     */
    public static void dispatch(InterceptDepatch me, LinkedBlockingQueue<InterceptItem> queue, Context context, Object data, OptCallBack callBack) {
        me.dispatchQueue(queue, context, data, callBack);
    }

}
