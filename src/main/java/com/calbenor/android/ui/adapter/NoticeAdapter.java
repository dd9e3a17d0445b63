/*
 * List adapter that turns notification messages into rows. getView reuses a row through a cached
 * holder and first resets every view state that a previous row may have changed. It then fills the
 * time, avatar and nickname from the first user detail and branches on the notice type (2, 3, 4,
 * 5, 7, 10 or 15) to set the text, video thumbnail, follow button, join text, red point or banner.
 * Each bind logs an exposure event, and each row tap logs a click and then navigates according to
 * the notice type. Both kinds of log get extra fields from the MessageModel when one is given. For
 * type 10, a shared-preference flag keyed on type and ctime shows a red point until the row is
 * tapped.
 */
package com.calbenor.android.ui.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.calbenor.android.analytics.MessageLogInfo;
import com.calbenor.android.base.router.Router;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.entity.msg.Msg;
import com.calbenor.android.entity.msg.MsgContentDetail;
import com.calbenor.android.entity.msg.MsgUserDetail;
import com.calbenor.android.entity.msg.MsgVideoDetail;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.ugc.userinfo.CurrentUserUtils;
import com.calbenor.android.ui.widgets.FollowView;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.ExposureLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.image.ImageLoader;
import com.vaka.message.service.MessageModel;

import java.util.List;
import java.util.Map;

public class NoticeAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Held by reference; rows index into it directly, so callers' changes show after
     * notifyDataSetChanged.
     */
    private List<Msg> mListData;
    private Context mContext;
    /**
     * May be null, in which case appendExtraLog adds nothing to the logs.
     */
    private MessageModel mMessage;

    public NoticeAdapter(Context context, List<Msg> listData, MessageModel message) {
        mMessage = message;
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mListData = listData;
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public Msg getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable when the list changes.
        return position;
    }

    /**
     * Stored as the row's tag so that findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        public ImageView leftIcon;
        public ImageView rightImage;
        public TextView titleText;
        public TextView descText;
        public TextView timeText;
        public FollowView followView;
        public LinearLayout rightLayout;
        public ImageView bannerImage;
        public TextView joinText;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.notice_list_item, null);
            viewHolder = new ViewHolder();
            convertView.setTag(viewHolder);
            viewHolder.leftIcon = convertView.findViewById(R.id.iv_left);
            // The title id comes from a different package's R class than the other views.
            viewHolder.titleText = convertView.findViewById(com.ali.android.R.id.tv_title);
            viewHolder.descText = convertView.findViewById(R.id.tv_desc);
            viewHolder.timeText = convertView.findViewById(R.id.tv_time);
            viewHolder.rightImage = convertView.findViewById(R.id.iv_right);
            viewHolder.followView = convertView.findViewById(R.id.ll_follow);
            viewHolder.rightLayout = convertView.findViewById(R.id.ll_right);
            viewHolder.bannerImage = convertView.findViewById(R.id.iv_banner);
            viewHolder.joinText = convertView.findViewById(R.id.tv_join);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final Msg item = mListData.get(position);
        // reset view visible
        viewHolder.followView.setIconVisible(false);
        // A recycled row keeps the visibility, listeners and padding of whatever notice it showed
        // before, so every optional view is hidden here and each type branch turns on only what it
        // needs.
        viewHolder.followView.setVisibility(View.GONE);
        viewHolder.rightImage.setVisibility(View.GONE);
        viewHolder.bannerImage.setVisibility(View.GONE);
        viewHolder.joinText.setVisibility(View.GONE);

        // 设置默认头像
        viewHolder.leftIcon.setImageResource(R.drawable.ic_vaka_circle);
        // The avatar starts inert; only types 2, 3, 4 and 15 with a user detail make it clickable
        // again.
        viewHolder.leftIcon.setOnClickListener(null);
        viewHolder.leftIcon.setClickable(false);
        viewHolder.leftIcon.setFocusable(false);

        // 设置关注按钮点击事件
        viewHolder.rightLayout.setOnClickListener(null);
        // Padding is reset because type 5 rows enlarge it.
        viewHolder.rightLayout.setPadding(0, 0, 0, 0);

        viewHolder.timeText.setText(UgcUtils.formatRelativeTime(mContext, item.getCtime()));
        // bindUserData
        List<MsgUserDetail> userDetailList = item.getUserDetailList();
        // bindVideoData
        final MsgVideoDetail videoDetail = item.getVideoDetail();

        MsgUserDetail userDetail = null;
        // Only the first user detail sets the title and avatar; a null or empty list leaves the
        // default icon.
        if (userDetailList != null && !userDetailList.isEmpty()) {
            userDetail = userDetailList.get(0);
            if (userDetail != null) {
                viewHolder.titleText.setText(userDetail.getNickName());
                // Circle-cropped avatar, with the default avatar drawable both while loading and
                // on failure.
                Glide.with(mContext)
                    .asBitmap()
                    .transition(ImageLoader.getDefaultOptions())
                    .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.ugc_user_default_avatar)
                        .error(R.drawable.ugc_user_default_avatar))
                    .load(userDetail.getAvatarUrl())
                    .into(viewHolder.leftIcon);
            }
        }

        if (item.getNoticeType() == 2) {
            // liked
            viewHolder.descText.setText(com.calbenor.base.R.string.notice_type_like);
            if (videoDetail != null) {
                viewHolder.rightImage.setVisibility(View.VISIBLE);
                bindRightImage(viewHolder, videoDetail);
            }

            // 设置点击头像
            if (userDetail != null) {
                // The uid is captured at bind time, and the tap opens that profile only if the uid
                // is non-empty.
                final String uid = userDetail.getUid();
                viewHolder.leftIcon.setClickable(true);
                viewHolder.leftIcon.setFocusable(true);
                viewHolder.leftIcon.setOnClickListener(v -> {
                    if (!TextUtils.isEmpty(uid)) {
                        Navigation.openUserInfo(mContext, uid, "");
                    }
                });
            }
        } else if (item.getNoticeType() == 5) {
            // followed
            viewHolder.descText.setText(com.calbenor.base.R.string.notice_type_follow);
            if (userDetail != null) {
                viewHolder.followView.setVisibility(View.VISIBLE);
                // A follow flag that is not 0 means the user is already followed; the two strings
                // are the source tags passed to FollowView.
                viewHolder.followView.setFollowState(userDetail.getUid(),
                        userDetail.getFollowFlag() != 0, "notice_feed", "UGCMe");
                viewHolder.followView.setAlwaysVisible(true);
                FollowView followView = viewHolder.followView;
                // Adds 20dp of vertical padding to enlarge the touch area, and taps on the right
                // area are forwarded to the follow button.
                int padding = ScreenUtils.dpToPx(20.0F);
                viewHolder.rightLayout.setPadding(0, padding, 0, padding);
                viewHolder.rightLayout.setOnClickListener(v -> {
                    followView.performClick();
                });
            }

        } else if (item.getNoticeType() == 3) {
            // comment video
            String prefix = mContext.getString(com.calbenor.base.R.string.notice_type_comment);
            // Expects a comment detail for type 3; the localized prefix and the comment text are
            // joined with no separator.
            String des = item.getCommentDetail().getContent();
            String content = prefix + des;
            viewHolder.descText.setText(content);
            if (videoDetail != null) {
                viewHolder.rightImage.setVisibility(View.VISIBLE);
                bindRightImage(viewHolder, videoDetail);
            }
            if (userDetail != null) {
                final String uid = userDetail.getUid();
                viewHolder.leftIcon.setClickable(true);
                viewHolder.leftIcon.setFocusable(true);
                viewHolder.leftIcon.setOnClickListener(v -> {
                    if (!TextUtils.isEmpty(uid)) {
                        Navigation.openUserInfo(mContext, uid, "");
                    }
                });
            }
        } else if (item.getNoticeType() == 15) {
            // comment video
            MsgContentDetail contentDetail = item.getContentDetail();
            // Type 15 takes its title from the content detail, replacing the nickname set above.
            viewHolder.titleText.setText(contentDetail.getTitle());
            viewHolder.descText.setText(contentDetail.getDesc());

            if (videoDetail != null) {
                viewHolder.rightImage.setVisibility(View.VISIBLE);
                bindRightImage(viewHolder, videoDetail);
            }
            if (userDetail != null) {
                final String uid = userDetail.getUid();
                viewHolder.leftIcon.setClickable(true);
                viewHolder.leftIcon.setFocusable(true);
                viewHolder.leftIcon.setOnClickListener(v -> {
                    if (!TextUtils.isEmpty(uid)) {
                        Navigation.openUserInfo(mContext, uid, "");
                    }
                });
            }
        } else if (item.getNoticeType() == 4) {
            // Uses the localized word for "you" when the replied-to user is the current user, the
            // nickname otherwise, or "" with no user; with reply word R, name Ann and comment hi,
            // the text becomes "R Ann: hi".
            String name = (userDetail != null) ? (CurrentUserUtils.isCurrentUserId(userDetail.getUid()) ? mContext
                    .getString(com.calbenor.base.R.string.notice_type_reply_name_you) : userDetail.getNickName()) : "";
            String des = item.getCommentDetail().getContent();
            String replyCopy = mContext.getString(com.calbenor.base.R.string.notice_type_reply);
            String prefix = replyCopy + " " + name + ": ";
            String content = prefix + des;
            viewHolder.descText.setText(content);
            if (videoDetail != null) {
                bindRightImage(viewHolder, videoDetail);
                viewHolder.rightImage.setVisibility(View.VISIBLE);
            }
            if (userDetail != null) {
                final String uid = userDetail.getUid();
                viewHolder.leftIcon.setClickable(true);
                viewHolder.leftIcon.setFocusable(true);
                viewHolder.leftIcon.setOnClickListener(v -> {
                    if (!TextUtils.isEmpty(uid)) {
                        Navigation.openUserInfo(mContext, uid, "");
                    }
                });
            }
        } else if (item.getNoticeType() == 7) {
            // shared
            viewHolder.descText.setText(com.calbenor.base.R.string.notice_type_share);
            if (videoDetail != null) {
                viewHolder.rightImage.setVisibility(View.VISIBLE);
                // The arrow drawable is set first, and bindRightImage then starts the poster load
                // into the same view.
                viewHolder.rightImage.setImageResource(R.drawable.arrow_right);
                bindRightImage(viewHolder, videoDetail);
            }
        } else if (item.getNoticeType() == 10) {
            // bind data
            final MsgContentDetail detailContent = item.getContentDetail();
            // Type 10 expects a content detail and fills both title and description from it.
            viewHolder.titleText.setText(detailContent.getTitle());
            viewHolder.descText.setText(detailContent.getDesc());
            // When there is button text the join label shows, and a tap on the right area calls
            // the row's own click listener, so it logs and routes like a tap on the row.
            if (!TextUtils.isEmpty(detailContent.getButtonText())) {
                viewHolder.joinText.setVisibility(View.VISIBLE);
                viewHolder.joinText.setText(detailContent.getButtonText());
                final View rowView = convertView;
                viewHolder.rightLayout.setOnClickListener(v -> {
                    rowView.callOnClick();
                });
            } else {
                // Without button text, a red point shows while the flag is missing (default true)
                // or true; onItemClickNotice writes false under the same key expression.
                if (SharedPrefsUtils.getBoolean2(item.getNoticeType() + item.getCtime(), true)) {
                    viewHolder.rightImage.setVisibility(View.VISIBLE);
                    viewHolder.rightImage.setImageResource(R.drawable.red_point);
                }
            }
            // The banner shows only when a banner URL is present, with a flat color placeholder.
            if (!TextUtils.isEmpty(detailContent.getBannerPic())) {
                viewHolder.bannerImage.setVisibility(View.VISIBLE);
                Glide.with(mContext)
                    .asBitmap()
                    .apply(RequestOptions.placeholderOf(com.ali.android.R.color.color_0d2c2c2c))
                    .load(detailContent.getBannerPic())
                    .into(viewHolder.bannerImage);
            }
        }

        // Set again on every bind so the handler holds this row's current item and position.
        convertView.setOnClickListener(v -> {
            logClickInfo(item, position);
            onItemClickNotice(item);
        });
        // Runs on every getView call, so a row that scrolls back into view is logged again.
        logExposeInfo(item, position);
        return convertView;
    }

    private void bindRightImage(ViewHolder viewHolder, MsgVideoDetail video) {
        // Center-cropped poster with 10dp rounded corners and a solid color placeholder.
        Glide.with(mContext)
            .asBitmap()
            .apply(new RequestOptions().centerCrop()
                .transform(new RoundedCorners(ScreenUtils.dpToPx(10.0F)))
                .placeholder(new ColorDrawable(
                    ContextCompat.getColor(mContext, com.calbenor.base.R.color.otherColorSecondary))))
            .load(video.getPoster())
            .into(viewHolder.rightImage);
    }

    /**
     * With a video detail, logs the video id and title; otherwise logs every user's uid and
     * nickname, each followed by "|" (uids a and b give "a|b|"). feed_pos is 1-based, so position
     * 0 is logged as "1".
     */
    private void logExposeInfo(Msg item, int index) {
        if (item == null) {
            return;
        }
        if (item.getVideoDetail() != null) {
            ExposureLogInfo expose = new ExposureLogInfo();
            expose.setContentType("video");
            expose.setColumn("content");
            expose.addParam("video_id", item.getVideoDetail().getId());
            expose.addParam("video_title", item.getVideoDetail().getTitle());
            expose.addParam("feed_pos", String.valueOf(index + 1));
            appendExtraLog(expose);
            LogDispatcher.logExposure(expose);
        } else {
            ExposureLogInfo expose = new ExposureLogInfo();
            List<MsgUserDetail> userDetails = item.getUserDetailList();
            if (userDetails != null && !userDetails.isEmpty()) {
                StringBuilder uids = new StringBuilder();
                StringBuilder uidTitles = new StringBuilder();
                for (MsgUserDetail user : userDetails) {
                    uids.append(user.getUid()).append("|");
                    uidTitles.append(user.getNickName()).append("|");
                }
                expose.addParam("avatar_id", uids.toString());
                expose.addParam("avatar_title", uidTitles.toString());
            }
            expose.setContentType("avatar");
            expose.setColumn("content");
            expose.addParam("feed_pos", String.valueOf(index + 1));
            appendExtraLog(expose);
            LogDispatcher.logExposure(expose);
        }
    }

    /**
     * Does nothing without a message; otherwise marks the log as referer "outside" and source
     * "push" and merges the parameters built from the message.
     */
    public void appendExtraLog(BaseLogInfo info) {
        if (mMessage == null) {
            return;
        }
        Map<String, String> extras = MessageLogInfo.buildLogParams(mMessage);
        info.setReferer("outside");
        info.setSource("push");
        info.addParams(extras);
    }

    private void onItemClickNotice(Msg item) {
        // Each type needs its own detail object; when that detail is missing the tap does nothing
        // beyond the click log.
        switch (item.getNoticeType()) {
            case 2:
                // liked
                if (item.getVideoDetail() != null) {
                    Navigation.openVideoDetailById(mContext, item.getVideoDetail().getId(), null);
                }
                break;
            case 5:
                // followed
                if (item.getUserDetailList() != null) {
                    // Exactly one user opens that profile; an empty list or several users open the
                    // notice user list for the message.
                    if (item.getUserDetailList().size() == 1) {
                        Navigation.openUserInfo(mContext, item.getUserDetailList().get(0).getUid(),
                                "notice_feed");
                    } else {
                        Navigation.openNoticeUsers(mContext, item);
                    }
                }
                break;
            case 4:
            // Comment and reply notices open the video at the comment id, and only when both video
            // and comment details exist.
            case 3:
                // comment、reply
                if (item.getVideoDetail() != null && item.getCommentDetail() != null) {
                    Navigation.openVideoDetailById(mContext, item.getVideoDetail().getId(),
                            item.getCommentDetail().getCommentId());
                }
                break;
            case 7:
                if (item.getVideoDetail() != null) {
                    Navigation.openVideoDetailById(mContext, item.getVideoDetail().getId(), null);
                }
                break;
            case 10:
                // Clears the red-point flag before routing, and notifyDataSetChanged below rebinds
                // the rows so the red point disappears.
                SharedPrefsUtils.putBoolean(item.getNoticeType() + item.getCtime(), false);
                final MsgContentDetail detail = item.getContentDetail();
                if (detail != null) {
                    String link = detail.getLink();
                    if (!TextUtils.isEmpty(link)) {
                        Uri uri = Uri.parse(link);
                        // The link is parsed as a URI and handed to the router with its query.
                        Router.routeWithQuery(mContext, uri);
                    }
                }
                notifyDataSetChanged();
                break;
            case 15:
                if (item.getVideoDetail() != null && item.getCommentDetail() != null) {
                    String vid = item.getVideoDetail().getId();
                    String cid = item.getCommentDetail().getCommentId();
                    Navigation.openVideoDetailById(mContext, vid, cid);
                }
                break;
            default:
                break;
        }
    }

    private void logClickInfo(Msg item, int index) {
        // Logs the same parameters that logExposeInfo builds, but as a click; unlike that method
        // it does not check the item for null.
        if (item.getVideoDetail() != null) {
            ClickLogInfo clickLog = new ClickLogInfo();
            clickLog.setContentType("video");
            clickLog.setColumn("content");
            clickLog.addParam("video_id", item.getVideoDetail().getId());
            clickLog.addParam("video_title", item.getVideoDetail().getTitle());
            clickLog.addParam("feed_pos", String.valueOf(index + 1));
            appendExtraLog(clickLog);
            LogDispatcher.logClick(clickLog);
        } else {
            ClickLogInfo clickLog = new ClickLogInfo();
            List<MsgUserDetail> userDetails = item.getUserDetailList();
            if (userDetails != null && !userDetails.isEmpty()) {
                StringBuilder uids = new StringBuilder();
                StringBuilder uidTitles = new StringBuilder();
                for (MsgUserDetail user : userDetails) {
                    uids.append(user.getUid()).append("|");
                    uidTitles.append(user.getNickName()).append("|");
                }
                clickLog.addParam("avatar_id", uids.toString());
                clickLog.addParam("avatar_title", uidTitles.toString());
            }
            clickLog.setContentType("avatar");
            clickLog.setColumn("content");
            clickLog.addParam("feed_pos", String.valueOf(index + 1));
            appendExtraLog(clickLog);
            LogDispatcher.logClick(clickLog);
        }
    }
}
