/*
 * Shows a full-screen country list over the host activity's content area, sliding it in from the
 * bottom and out again. show() attaches the inflated root view and starts a fetch. The response
 * JSON is parsed into a flat list in which each group key is followed by its countries, and that
 * list goes to the adapter while a multi-state layout switches between loading, empty, error and
 * content. The shown, dismissing and loading flags are shared by show, dismiss and the retry
 * handlers, and finishDismiss clears all three once the view is removed so the picker can be shown
 * again.
 */
package com.calbenor.android.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.vaka.video.R;
import com.calbenor.android.entity.user.CountryModel;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.ui.adapter.CountryAdapter;
import com.calbenor.android.ui.widgets.pickerview.listener.OnDismissListener;
import com.calbenor.android.ui.widgets.recycleview.layoutmanager.WrapContentLinearLayoutManager;
import com.calbenor.android.ui.widgets.statelayout.MultipleStatusView;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CountryPickerView implements OnClickListener {

    /**
     * Looked up from the activity's content frame on the first show() and reused afterwards;
     * finishDismiss relies on it having been set there.
     */
    public ViewGroup contentContainer;
    private RecyclerView recyclerView;

    private Context context;
    private View rootView;
    private MultipleStatusView statusLayout;
    private CountryAdapter adapter;

    private CountryModel selectedCountry;
    private OnDismissListener dismissListener;
    private boolean shown;// 是否显示
    private boolean dismissing;// 是否动画消失过程中
    /**
     * True from the start of a fetch until its success or failure callback runs; the retry taps
     * check it so they don't start a second request while one is pending.
     */
    private boolean loading;

    /**
     * The context is cast to Activity in show(), so it must be an activity context.
     */
    public CountryPickerView(Context context, OnDismissListener dismissListener, CountryAdapter.OnCountrySelectedListener listener) {
        this.context = context;
        this.dismissListener = dismissListener;
        rootView = LayoutInflater.from(context).inflate(R.layout.me_profile_edit_country_pick_view, null);
        rootView.findViewById(R.id.country_close).setOnClickListener(this);
        statusLayout = (MultipleStatusView) rootView.findViewById(R.id.state_layout);
        statusLayout.setOnMultipleStatusListener(new MultipleStatusView.OnMultipleStatusListener() {

            // Each time the empty view is bound, its message is replaced by the data-error text,
            // and both the message and the image become retry targets.
            @Override
            public void OnEmptyViewListener(View v) {
                ((TextView) v.findViewById(R.id.tv_message)).setText(com.calbenor.base.R.string.g_data_error);
                v.findViewById(R.id.tv_message).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!loading) {
                            loadCountries();
                        }
                    }
                });
                v.findViewById(R.id.img_empty).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!loading) {
                            loadCountries();
                        }
                    }
                });
            }

            @Override
            public void onErrorViewListener(View v) {
                v.findViewById(R.id.tv_retry).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!loading) {
                            loadCountries();
                        }
                    }
                });

            }

            @Override
            public void onContentViewListener(View v) {
                // This callback is the only place recyclerView is assigned, and the lookup goes
                // through the root view.
                recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_country);
            }
        });
        // Each state is shown once in turn so each listener above gets its chance to wire its
        // view; showContent must stay last before the setup below, because recyclerView is null
        // until the content callback assigns it.
        statusLayout.showEmpty();
        statusLayout.showError();
        statusLayout.showContent();

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        adapter = new CountryAdapter(listener);
        recyclerView.setAdapter(adapter);
    }

    public void show(final CountryModel model) {
        // Repeated calls while attached, or before a dismiss has finished, return here instead of
        // adding a view that already has a parent, which addView would reject.
        if (isShowing()) {
            return;
        }
        shown = true;
        if (contentContainer == null) {
            contentContainer = (ViewGroup) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        }
        // On API 21 and above, pushes the content below the status bar, and only while no top
        // padding is set, so repeated shows don't stack the inset.
        if (rootView.getPaddingTop() == 0 && Build.VERSION.SDK_INT >= 21) {
            rootView.setPadding(rootView.getPaddingLeft(), getStatusBarHeight(context), rootView.getPaddingRight(), rootView.getPaddingBottom());
        }
        contentContainer.addView(rootView);
        rootView.requestFocus();
        rootView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.in_from_bottom));
        this.selectedCountry = model;
        // Every show refetches the list, even if items from an earlier load are still in the
        // adapter.
        loadCountries();
    }

    /**
     * Reads the platform's status_bar_height dimension and returns 0 when that resource is not
     * found.
     */
    protected static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int result = 0;
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public boolean isShowing() {
        // Already true in show() before addView, and stays true after the view has left its parent
        // until finishDismiss clears shown.
        return rootView.getParent() != null || shown;
    }

    private void loadCountries() {
        loading = true;
        statusLayout.showLoading();
        MGHttpManager.getInstance().fetchCountryList(new MGHttpCallback<BaseDataApiModel<String>>() {
            @Override
            public void handleResponse(BaseDataApiModel<String> result) {
                parseCountries(result);
            }

            public void parseCountries(BaseDataApiModel<String> result) {
                loading = false;
                List<CountryModel> allCountries = new ArrayList<>();
                try {
                    // The TreeMap keeps keys in ascending string order, so groups come out sorted:
                    // for example {"B":[b1],"A":[a1,a2]} becomes [A entry, a1, a2, B entry, b1].
                    TreeMap<String, List<CountryModel>> countries = JSON.parseObject(result.getData(), new TypeReference<TreeMap<String, List<CountryModel>>>() {
                    }, new Feature[0]);
                    for (Map.Entry<String, List<CountryModel>> entry : countries.entrySet()) {
                        // Each key becomes an extra CountryModel with id -1 and type -2, placed
                        // just before that key's countries.
                        CountryModel countryModel = new CountryModel(-1, entry.getKey(), "");
                        countryModel.setType(-2);
                        allCountries.add(countryModel);
                        List<CountryModel> countryModels = entry.getValue();
                        allCountries.addAll(countryModels);
                    }
                } catch (Throwable ignore) {
                }
                adapter.setItems(allCountries);
                if (adapter.isDataEmpty()) {
                    statusLayout.showEmpty();
                } else {
                    statusLayout.showContent();
                }
            }

            @Override
            public void onResponseFail(Throwable ex) {
                loading = false;
                // On failure, items from an earlier successful load stay visible; the error view
                // with its retry button appears only when the adapter has nothing.
                if (adapter.isDataEmpty()) {
                    statusLayout.showError();
                } else {
                    statusLayout.showContent();
                }

            }
        });
    }

    public void dismiss() {
        // A second dismiss while the exit animation runs is ignored; the flag is cleared only in
        // finishDismiss.
        if (dismissing) {
            return;
        }
        dismissing = true;
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.out_to_bottom);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finishDismiss();
            }
        });
        rootView.startAnimation(animation);
    }

    /**
     * dismiss动画执行完成后,从根布局中去除pickerview view
     */
    private void finishDismiss() {
        // The removal is posted rather than done inside the animation-end callback, so the view
        // leaves its parent after that callback has returned.
        contentContainer.post(new Runnable() {

            @Override
            public void run() {
                contentContainer.removeView(rootView);
                // Clearing all three flags here lets show() attach the view again and lets the
                // retry taps fetch again.
                shown = false;
                dismissing = false;
                loading = false;
                if (dismissListener != null) {
                    // The listener always receives null as its argument.
                    dismissListener.onDismiss(null);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.country_close) {
            dismiss();
        }
    }

}
