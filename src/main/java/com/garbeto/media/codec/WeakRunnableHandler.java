/*
 * Posts Runnables to an Android Handler while the queued message holds them only weakly. Each post
 * creates a TaskNode that keeps the Runnable strongly and is linked after the taskList head in a
 * doubly linked list guarded by one shared lock. The queue gets the node's WeakTask, which on
 * running unlinks its node and then runs the Runnable. If the WeakRunnableHandler and its list
 * become unreachable, those references may be cleared and the task does nothing.
 */
package com.garbeto.media.codec;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garbeto.media.annotation.GarbeToAPI;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@GarbeToAPI(tips="This should be not used again!")
public class WeakRunnableHandler {

    private final CallbackHandler handler;
    /**
     * Head node with a null Runnable, never unlinked; keeping it reachable keeps every pending
     * node and its Runnable alive.
     */
    final TaskNode taskList;
    private final Handler.Callback callback;
    private Lock lock = new ReentrantLock(); // 维护双向链表

    public WeakRunnableHandler() {
        this.taskList = new TaskNode(lock, null);
        this.callback = null;
        handler = new CallbackHandler();
    }

    public WeakRunnableHandler(Looper looper) {
        this.taskList = new TaskNode(lock, null);
        this.callback = null;
        handler = new CallbackHandler(looper);
    }

    public final boolean post(Runnable r) {
        return handler.post(wrapTask(r));
    }

    public final boolean postDelayed(Runnable r, long delayMillis) {
        return handler.postDelayed(wrapTask(r), delayMillis);
    }

    /**
     * A null token removes every pending task and message.
     */
    public final void cancelCallbacks(Object token) {
        handler.removeCallbacksAndMessages(token);
    }

    private WeakTask wrapTask(Runnable r) {
        if (r == null) {
            throw new NullPointerException("Runnable can't be null");
        }
        final TaskNode task = new TaskNode(lock, r);
        taskList.insertAfter(task);
        return task.task;
    }

    /**
     * Without a Looper argument the Handler binds to the calling thread's Looper; posted tasks run
     * as message callbacks and never reach handleMessage.
     */
    private static class CallbackHandler extends Handler {
        private final WeakReference<Handler.Callback> callbackRef;

        CallbackHandler() {
            callbackRef = null;
        }

        CallbackHandler(Looper mainLooper) {
            super(mainLooper);
            callbackRef = null;
        }

        @Override
        public void handleMessage(Message msg) {
            if (callbackRef == null) return;
            final Callback callback = callbackRef.get();
            if (callback == null) return;
            callback.handleMessage(msg);
        }
    }

    //WeakTask弱引用持有Runnable和TaskNode，执行时先把节点从链表中移除，再运行Runnable
    static class WeakTask implements Runnable {
        @Override
        public void run() {
            // The Runnable is held in a local before the node is unlinked, so it cannot be
            // collected between unlinking and running.
            final Runnable runnable = runnableRef.get();
            final TaskNode node = nodeRef.get();
            if (node != null) node.unlink();
            if (runnable != null) {
                runnable.run();
            }
        }

        private final WeakReference<Runnable> runnableRef;
        private final WeakReference<TaskNode> nodeRef;

        WeakTask(WeakReference<Runnable> r, WeakReference<TaskNode> t) {
            this.runnableRef = r;
            this.nodeRef = t;
        }
    }

    //双向链表
    static class TaskNode {
        final Runnable runnable;
        final WeakTask task;
        TaskNode next;
        TaskNode prev;

        Lock lock;

        public TaskNode(Lock lock, Runnable r) {
            this.runnable = r;
            this.lock = lock;
            task = new WeakTask(new WeakReference<>(runnable), new WeakReference<>(this));
        }

        /**
         * Clearing prev and next makes a second unlink a no-op.
         */
        public WeakTask unlink() {
            lock.lock();
            try {
                if (this.prev != null) {
                    this.prev.next = this.next;
                }
                if (this.next != null) {
                    this.next.prev = this.prev;
                }
                this.prev = null;
                this.next = null;
                return task;
            } finally {
                lock.unlock();
            }
        }

        /**
         * New nodes go directly after the head, so the list runs from latest to earliest post.
         */
        public void insertAfter(TaskNode candidate) {
            lock.lock();
            try {
                if (this.next != null) {
                    this.next.prev = candidate;
                }
                candidate.next = this.next;
                this.next = candidate;
                candidate.prev = this;
            } finally {
                lock.unlock();
            }
        }

    }
}
