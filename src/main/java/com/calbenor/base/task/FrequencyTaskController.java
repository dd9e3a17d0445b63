/*
 * Throttles and debounces task submissions on a Handler. Each accepted postTask call cancels the
 * runnable that is still waiting and schedules the new one after delay, so a burst of calls ends
 * in only the last task running. executedCount counts accepted posts; once it reaches maxCount,
 * further posts are refused and the ForbiddenCallback fires. When a scheduled task runs, the
 * counter is cleared at once if it is below the limit, or only after resetDelay if it is at the
 * limit. The ConditionTask and value-pair overloads wrap the task so that, at run time, it is
 * skipped when no longer needed or when the two values are equal.
 */
package com.calbenor.base.task;

import android.os.Handler;
import android.os.Looper;

/**
 * 控制高频启动某个任务
 * 一般用在热键或事件响应中等有必要出现较高频率响应的场景，避免由于使用频率过高造成压力
 */
public class FrequencyTaskController  {
    public interface ForbiddenCallback { //禁止执行之后的通知回调
        void onForbidden();
    }
    public interface ConditionTask extends Runnable{
        //若该任务已经不太需要再运行了， 则返回false, 可以避免去做一些无用功
        boolean stillNeedToRun();
    }

    private Handler handler;

    private Runnable pendingTask;
    private Runnable resetTask;
    /**
     * Limit on accepted posts before refusal starts; the default is 4 and only setMaxCount changes
     * it.
     */
    private int maxCount = 4;
    private int executedCount;
    /**
     * Cooldown in milliseconds before the counter clears once the limit has been reached.
     */
    private long resetDelay = 10000;
    /**
     * Debounce delay in milliseconds between an accepted post and its run.
     */
    private long delay;

    public FrequencyTaskController(){
        // Uses the default debounce delay of 500 ms.
        this(500);
    }

    public FrequencyTaskController(long delay) {
        // Binds to the calling thread's Looper, so this constructor must run on a thread that has
        // one.
        this(new Handler(Looper.myLooper()),delay);
    }

    public FrequencyTaskController(Handler handler, long delay) {
        this.handler = handler;
        this.delay = delay;
    }

    public void setMaxCount(int maxCount) { //可允许执行的最大频率
        // Zero or negative values are ignored and the previous limit stays.
        if (maxCount > 0){
            this.maxCount = maxCount;
        }
    }

    public void postTask(Runnable task,ForbiddenCallback callback){ //调用任务，callback为频率过高时的回调

        // Example with maxCount 4: five quick calls before anything runs give four accepted posts,
        // each replacing the last, and the fifth is refused with the callback. Only the fourth
        // task runs, and because executedCount is then 4, the counter clears 10 s later.
        if (executedCount < maxCount){
            executedCount ++;

            if (pendingTask != null){ //还没执行的先取消掉
                handler.removeCallbacks(pendingTask);
            }

            // A null task still uses a slot and cancels the waiting one, but schedules nothing.
            if (task != null){
                pendingTask = () -> runTask(task);
                handler.postDelayed(pendingTask, delay);
            }
        } else if (callback != null){
            callback.onForbidden();
        }
    }

    private void runTask(Runnable task){
        task.run();

        // Only a burst that hits the limit before a run gets the long cooldown; a smaller burst
        // frees its slots as soon as its task runs.
        if (executedCount >= maxCount){ //如果频率到了最大值，一段时间后再重置
            resetTask = () -> reset();

            handler.postDelayed(resetTask,resetDelay); //长时间没有操作则重置
        } else { //否则立刻重置count
            executedCount = 0;
        }
    }

    private void reset(){
        executedCount = 0;
        resetTask = null;
    }

    public void postTask(Runnable task){ //调用任务，频率过高时不做回调
        postTask(task,null);
    }

    public void postTask(ConditionTask task, ForbiddenCallback callback){ //调用任务，callback为频率过高时的回调
        if (task != null){
            // The condition is checked when the task runs, not when it is posted.
            postTask(() -> runIfNeeded(task),callback);
        } else {
            // A null task takes the plain Runnable path without the callback, still using a slot
            // and cancelling the pending task.
            postTask((Runnable)null);
        }
    }

    private static void runIfNeeded(ConditionTask task){
        if (task.stillNeedToRun()){
            task.run();
        }
    }

    /**
     * Both values are captured when posted; the task runs only if previousValue does not equal
     * currentValue at run time.
     */
    public <T> void postTask(T previousValue, T currentValue, Runnable task, ForbiddenCallback callback){
        if (task != null){
            ValueChangedTask<T> valueChangedTask = new ValueChangedTask<T>(previousValue,currentValue) {
                @Override
                public void run() {
                    task.run();
                }
            };

            postTask(valueChangedTask,callback);
        } else {
            postTask((Runnable)null);
        }
    }

    public <T> void postTask(T previousValue, T currentValue, Runnable task){
        postTask(previousValue,currentValue,task,null);
    }

    private static abstract class ValueChangedTask<T> implements ConditionTask {
        private T first,second;
        ValueChangedTask(T value1,T value2){
            first = value1;
            second = value2;
        }

        @Override
        public boolean stillNeedToRun() {
            // first must not be null, because equals is called on it on the handler's thread.
            return !first.equals(second);
        }
    }
}
