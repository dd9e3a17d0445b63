/*
 * Owns the topic screen's views. It looks them up in the activity's layout, binds the template and
 * topic detail, forwards clicks to the activity through TopicViewClickCallBack, and hosts the list
 * fragments in a ViewPager with tabs. The activity must implement TopicViewClickCallBack and be a
 * FragmentActivity, since the constructor casts it to both. The record button appears only when
 * UgcUtils.isCodecSupported() and is animated in or out as the lists scroll. The selected page's
 * fragment is handed to ScrollableLayout so the outer header and the inner list scroll together.
 */
package com.calbenor.android.ui.ugc.topic;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.calbenor.android.base.util.StringUtils;
import com.calbenor.android.entity.hashtag.TopicDetailResponse;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.ugc.topic.anim.TopicAnimations;
import com.calbenor.android.ui.ugc.topic.template.ITopicTemplate;
import com.calbenor.android.ui.ugc.topic.template.TopicTemplateFactory;
import com.calbenor.android.ui.widgets.ScrollableLayout;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.image.ImageLoader;
import com.calbenor.base.util.log.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class TopicViewManager implements View.OnClickListener, ITopicRequestStateListener, TopicBaseFragment.OnScrollListener, ViewPager.OnPageChangeListener {
    private ImageView backButton;
    private ImageView shareButton;
    private TextView hashTagView;
    private ScrollableLayout scrollableLayout;
    private ImageView avatarView;
    private TextView descView;
    private TextView likesView;
    private TextView videoNumView;
    private View recordView;
    private Activity activity;
    /**
     * Mirrors whether the record button is shown, so scrollShowRecordView animates only on a real
     * change; it starts from the visibility set in initViews.
     */
    private boolean recordVisible;
    private TopicViewClickCallBack callBack;
    private TopicAnimations recordAnimator;
    /**
     * Set by bindTemplate; left null for an unknown template type, in which case the scroll and
     * record hooks are skipped.
     */
    private ITopicTemplate template;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    private FragmentManager fragmentManager;
    /**
     * Pages for the ViewPager, indexed by pager position; loadFragments fills it with the hot
     * fragment.
     */
    private List<TopicBaseFragment> fragments = new ArrayList<>();
    /**
     * Pager position to restore when fragments are rebuilt and to hand to ScrollableLayout.
     */
    private int currentPage = 0;
    private ImageView errorView;

    public TopicViewManager(Activity activity) {
        // The views are found in initViews before bindClickListeners attaches handlers to them, so
        // the order matters.
        this.activity = activity;
        this.callBack = (TopicViewClickCallBack) activity;
        recordAnimator = new TopicAnimations();
        fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        initViews();
        bindClickListeners();
    }

    private void initViews() {
        backButton = (ImageView) activity.findViewById(R.id.iv_back);
        shareButton = (ImageView) activity.findViewById(R.id.iv_share);
        hashTagView = (TextView) activity.findViewById(R.id.tv_hash_tag);
        scrollableLayout = (ScrollableLayout) activity.findViewById(R.id.sl_root);
        avatarView = (ImageView) activity.findViewById(R.id.iv_avatar);
        avatarView.setVisibility(View.VISIBLE);
        descView = (TextView) activity.findViewById(R.id.topic_desc);
        likesView = (TextView) activity.findViewById(R.id.tv_likes_num);
        videoNumView = (TextView) activity.findViewById(R.id.tv_video_num);
        recordView = activity.findViewById(R.id.topic_record);

        // Without codec support the record button stays hidden here and in every later visibility
        // change.
        if (UgcUtils.isCodecSupported()) {
            recordView.setVisibility(View.VISIBLE);
        } else {
            recordView.setVisibility(View.GONE);
        }
        recordVisible = (recordView.getVisibility() == View.VISIBLE);

        errorView = (ImageView) activity.findViewById(R.id.topic_content_error_layout);

        viewPager = (ViewPager) activity.findViewById(R.id.sl_vp);
        tabLayout = (TabLayout) activity.findViewById(R.id.sl_tabs);
    }

    public void bindTemplate(TopicModel model) {
        // The template type picks a template from the factory. onActivityShow is called only when
        // a template was created; otherwise a debug line is logged.
        if (model == null) return;

        int templateType = model.getTemplateType();
        template = TopicTemplateFactory.create(templateType);
        if (template != null) {
            template.adapt(activity, model);
            callBack.onActivityShow();
        } else {
            DebugLog.debug("Topic-ViewManager", "无效的活动页面模板类型:" + templateType);
        }
    }

    public void bindTopicDetail(TopicDetailResponse detail, String refer, boolean needCreateFragments) {
        // A null detail leaves the current views unchanged.
        if (detail == null) return;

        setContentVisible(true);

        // Every "#" is removed, so "#dance" shows as "dance".
        hashTagView.setText(detail.getHashTag().replace("#", ""));
        int margin;
        // An empty brief hides the description and gives the video count a 30dp bottom margin; a
        // non-empty brief shows it with an 8dp margin.
        if (TextUtils.isEmpty(detail.getBrief())) {
            descView.setVisibility(View.GONE);
            margin = ScreenUtils.dpToPx(30.0F);
        } else {
            descView.setVisibility(View.VISIBLE);
            descView.setText(detail.getBrief());
            margin = ScreenUtils.dpToPx(8.0F);
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoNumView.getLayoutParams();
        params.bottomMargin = margin;
        videoNumView.setLayoutParams(params);

        likesView.setText(StringUtils.formatCount(detail.getTotalLike()));
        videoNumView.setText(StringUtils.formatCount(detail.getTotalVideo()));

        // Only the identity "Host", matched exactly, picks the host binding; any other value picks
        // the guest binding.
        bindUserRole("Host".equals(detail.getUserDetail().getIdentity()), detail);

        // Fragments are built only when the caller asks for them, so rebinding a detail does not
        // rebuild the pager each time.
        if (needCreateFragments)
            loadFragments(detail.getHashTagId(), refer);

        String avatarUrl = detail.getUserDetail().getAvatarUrl();
        // The avatar is loaded only for a non-empty URL, with the default avatar as placeholder
        // and on error.
        if (!TextUtils.isEmpty(avatarUrl)) {
            Glide.with(avatarView).asBitmap().load(avatarUrl).transition(ImageLoader.getDefaultOptions()).apply(
                    new RequestOptions().placeholder(R.drawable.ugc_user_default_avatar).error(R.drawable.ugc_user_default_avatar)).into(avatarView);
        }
    }


    public void hideContent() {
        setContentVisible(false);
    }

    /**
     * Switches between the content and the error image. The record button follows the content only
     * when the codec is supported.
     */
    private void setContentVisible(boolean visible) {
        scrollableLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (UgcUtils.isCodecSupported()) {
            recordView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        errorView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void bindClickListeners() {
        // The back icon calls onBackIconClick directly; share, record and avatar taps go through
        // onClick and its enableClick check.
        backButton.setOnClickListener(this::onBackClick);
        shareButton.setOnClickListener(this);
        recordView.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        scrollableLayout.setOnScrollListener(this::onContentScroll);
    }

    private void onBackClick(View view) {
        if (callBack != null)
            callBack.onBackIconClick();
    }

    /**
     * Forwards the outer layout's current and maximum scroll offsets to the template.
     */
    private void onContentScroll(int currentY, int maxY) {
        if (template != null)
            template.onVideoContentScroll(activity, currentY, maxY);
    }

    @Override
    public void onClick(View view) {
        // No click is handled until the activity reports a valid user.
        if (callBack == null || !callBack.enableClick()) return;
        switch (view.getId()) {
            case R.id.iv_share:
                callBack.onShareIconClick();
                break;
            case R.id.topic_record: // 录制视频
                // The activity handles the record tap (logging and download or recorder start)
                // before the template's own hook runs.
                callBack.onRecordViewClick();
                if (template != null)
                    template.onRecordViewClick(activity);
                break;
            case R.id.iv_avatar:
                callBack.onCreatorInfoClick();
                break;
        }
    }

    @Override
    public boolean canPullDown() {
        return scrollableLayout.getCurY() <= 0;
    }

    @Override
    public void scrollShowRecordView(boolean show) {
        // Acts only on a change of state; a run of hide calls during one upward scroll animates
        // once, and nothing happens without codec support.
        if (recordVisible != show && UgcUtils.isCodecSupported()) {
            recordVisible = show;
            if (show) {
                recordAnimator.showRecordView(recordView);
            } else {
                recordAnimator.hideRecordView(recordView);
            }
        }
    }

    @Override
    public void onRequestStart() {

    }


    @Override
    public void onRequestResult() {
        // Shows the record button when a request completes, but only with codec support.
        if (UgcUtils.isCodecSupported()) {
            recordView.setVisibility(View.VISIBLE);
        }
    }

    private void bindUserRole(boolean isHost, TopicDetailResponse response) {
        if (isHost) {
            bindHostInfo(response);
        } else {
            bindGuestInfo(response);
        }
    }


    /**
     * Implemented by TopicActivity and obtained by casting the activity in the constructor.
     */
    public interface TopicViewClickCallBack {
        void onBackIconClick();

        void onShareIconClick();

        void onCreatorInfoClick();

        void onRecordViewClick();

        void onActivityShow();

        boolean enableClick();
    }


    private void bindHostInfo(TopicDetailResponse detail) {
        String avatarUrl = detail.getUserDetail().getAvatarUrl();

        if (TextUtils.isEmpty(avatarUrl)) {

        }
    }

    private void bindGuestInfo(TopicDetailResponse detail) {

    }

    private void loadFragments(String hashTagId, String refer) {
        // The list is cleared first so a rebuild does not add a second hot fragment, and this
        // manager is passed as its scroll listener.
        fragments.clear();
        fragments.add(TopicHotFragment.newInstance(hashTagId, refer, this));

        viewPager.setOffscreenPageLimit(2);
        UGCTopicPagerAdapter pagerAdapter = new UGCTopicPagerAdapter(fragmentManager, fragments);
        // Any exception during pager setup is caught and printed, leaving the screen without a
        // working pager. currentPage must index an existing fragment for setScrollableContainer.
        try {
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentPage);
            tabLayout.setupWithViewPager(viewPager);
            viewPager.addOnPageChangeListener(this);

            scrollableLayout.getHelper().setScrollableContainer(fragments.get(currentPage));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        scrollableLayout.getHelper().setScrollableContainer(fragments.get(currentPage));
        TopicSession.setTabIndex(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
