/*
 * Debug tooling gated by the "is_debug" preference. showVideoDebugInfo fetches server debug data
 * for one video, formats it as sorted key=value lines after the video id and recall strategy, and
 * shows it in a dialog whose Copy button puts the text on the clipboard. Request failures are
 * logged and reported with a toast.
 */
package com.calbenor.android.manager;

import android.annotation.SuppressLint;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.base.util.ExceptionUtils;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.test.fragment.UntilEventBinder;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class DebugHelper {

    public static void bindDebugClickListener(View view, View.OnClickListener l) {
        // Defaults to false, so without the flag the view is hidden and gets no listener.
        boolean isDebug = SharedPrefsUtils.getBoolean2("is_debug", false);
        if (isDebug) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(l);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @SuppressLint("CheckResult")
    public static void showVideoDebugInfo(Context context, MGVideoInfo info) {

        io.reactivex.Observable objectObservable =
                MGHttpManager.getInstance().fetchDebugVideoInfo(info.getId());
        // For a lifecycle owner the request is tied to its ON_DESTROY event through
        // UntilEventBinder; other contexts get no such binding.
        if (context instanceof LifecycleOwner) {
            objectObservable = objectObservable.compose(UntilEventBinder.bindUntilEvent((LifecycleOwner) context,
                    Lifecycle.Event.ON_DESTROY));
        }
        // The request runs on the io scheduler and results arrive on the main thread, where the
        // dialog has to be built.
        objectObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseDataApiModel>() {
                    @Override
                    public void accept(BaseDataApiModel baseDataApiModel) throws Exception {
                        Object data = baseDataApiModel.getData();
                        // Any data that is not a JSONObject is dropped without a dialog or
                        // message.
                        if (data instanceof JSONObject) {
                            String debugInfo = buildDebugInfo(info, (JSONObject) data);
                            showDebugDialog(context, debugInfo);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ExceptionUtils.logError("DebugVideoInfoManager", throwable);
                        // Uses the application context, so the toast does not depend on the
                        // requesting context.
                        ToastUtils.showToast(AppHolder.getContext(), "debug video info failed");
                    }
                });
    }

    private static void showDebugDialog(Context context, String debugInfo) {
        // Cancelable, so back also closes it; Copy copies and then dismisses, while dismiss only
        // closes.
        new AlertDialog.Builder(context)
                .setCancelable(true)
                .setMessage(debugInfo)
                .setPositiveButton("Copy", (dialog, which) -> copyDebugText(context, debugInfo, dialog, which))
                .setNegativeButton("dismiss", (dialog, which) -> dismissDebugDialog(dialog, which))
                .create()
                .show();
    }

    private static void copyDebugText(Context context, String text, DialogInterface dialog,
                                      int which) {
        ActivityUtils.copyToClipboard(context, text);
        dialog.dismiss();
        ToastUtils.showToast(context, "Copy to clipboard");
    }

    private static void dismissDebugDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The video id and strategy lines come first, then every key of the server data in sorted
     * order. Example: keys {"score", "age"} yield "age=..." and then "score=..." after the two
     * fixed lines.
     */
    private static String buildDebugInfo(MGVideoInfo videoInfo, JSONObject debugInfo) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("视频Id").append("=").append(videoInfo.getId()).append("\n");
        stringBuilder.append("召回通道").append("=").append(videoInfo.strategy).append("\n");

        Set<String> keys = debugInfo.keySet();
        // TreeSet sorts the keys in natural string order, so the output is stable whatever order
        // the JSON keys arrive in.
        TreeSet<String> treeSets = new TreeSet<>(keys);
        Iterator iterator = treeSets.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            stringBuilder.append(key).append("=").append(debugInfo.getString(key)).append("\n");
        }
        return stringBuilder.toString();
    }
}
