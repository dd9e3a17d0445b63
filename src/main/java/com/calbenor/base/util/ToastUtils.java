/*
 * Shows toasts through one shared Toast created lazily from the application context, so a new
 * message replaces the text of the same toast instead of stacking. A call off the main thread,
 * with a null context before the toast exists, with blank text, or with resource id 0 does nothing
 * and returns null, and so does any exception. On success the shared instance is returned.
 */
package com.calbenor.base.util;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/*
*
* 同一个toast变量， 使用它显示出去的信息在一定时间内只能显示一个
* */
public class ToastUtils {
    /**
     * Built from the application context, so it holds no Activity.
     */
    private static Toast toast;

    private static boolean ensureToast(Context context){
        // Once the toast exists, the context passed to later calls is ignored.
        if (toast == null && context != null){
            toast = Toast.makeText(context.getApplicationContext(), "",Toast.LENGTH_SHORT);//第三个参数  应在生成实例是指定。
        }
        return toast != null;
    }

    private static boolean isMainThread(){
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static Toast showToast(Context ctx, String tst){
        try {
            // The main-thread check runs first, so the toast is only ever created on the main
            // thread.
            if (isMainThread() && ensureToast(ctx) && !isBlank(tst)) {
                toast.setText(tst);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
                return toast;
            }
        } catch (Exception e){
            //nothing to do
        }
        return null;
    }

    public static Toast show(Context ctx, String tst) {
        return showToast(ctx, tst);
    }

    public static Toast showShortToast(Context ctx,int tstId){
        try {
            if (isMainThread() && ensureToast(ctx) && tstId != 0) {
                ensureToast(ctx);
                // Ids resolve through the context the toast was first created with.
                toast.setText(tstId);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
                return toast;
            }
        } catch (Exception e){
            //nothing to do here
        }
        return null;
    }

    public static Toast showLongToast(Context ctx,int tstId){
        try {
            if (isMainThread() && ensureToast(ctx) && tstId != 0) {
                ensureToast(ctx);
                toast.setText(tstId);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
                return toast;
            }
        } catch (Exception e){
            //nothing to do here
        }

        return null;
    }

    private static boolean isBlank(String text){
        // Only empty or whitespace-only strings count as blank; null does not.
        return text != null ? TextUtils.isEmpty(text.trim()) : false;
    }
}
