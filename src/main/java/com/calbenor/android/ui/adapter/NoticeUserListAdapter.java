/*
 * List adapter for a list of users: each row shows an avatar, the nickname, the text "ID "
 * followed by the uid, and a follow button set from the user's follow flag. Rows are reused
 * through a holder stored in the view tag, so view lookups run only when a row is inflated.
 */
package com.calbenor.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.entity.msg.MsgUserDetail;
import com.calbenor.android.ui.widgets.FollowView;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.image.ImageBinder;

import java.util.List;

public class NoticeUserListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<MsgUserDetail> mListData;
    private Context mContext;
    private int mLeftImgWidth, mLeftImgHeight;

    public NoticeUserListAdapter(Context context, List<MsgUserDetail> listData) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mListData = listData;
        // Both sizes are set to the same 32dp pixel value.
        mLeftImgWidth = mLeftImgHeight = ScreenUtils.dpToPx(32.0F);
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserItemViewHolder userItemViewHolder;
        if (convertView == null) {
            // Inflated without a parent; a new holder caches the four views and is stored as the
            // row's tag.
            convertView = mInflater.inflate(
                    R.layout.notice_user_list_item, null);
            userItemViewHolder = new UserItemViewHolder();
            convertView.setTag(userItemViewHolder);

            userItemViewHolder.avatarView = convertView.findViewById(R.id.itemLeft);
            userItemViewHolder.nameText = convertView.findViewById(R.id.itemName);
            userItemViewHolder.desText = convertView.findViewById(R.id.itemDes);
            userItemViewHolder.followView = convertView
                    .findViewById(R.id.itemRightFollow);

        } else {
            userItemViewHolder = (UserItemViewHolder) convertView.getTag();
        }

        MsgUserDetail itemData = mListData.get(position);
        // Loads the avatar URL with the default avatar resource as placeholder.
        ImageBinder.loadWithResPlaceholder(userItemViewHolder.avatarView, itemData.getAvatarUrl(), R.drawable.ugc_user_default_avatar);
        userItemViewHolder.nameText.setText(itemData.getNickName());
        // A uid of 123 is shown as "ID 123".
        userItemViewHolder.desText.setText("ID " + itemData.getUid());

        // A follow flag that is not 0 shows the user as followed; it uses the same source tags as
        // the follow notices in NoticeAdapter.
        userItemViewHolder.followView.setFollowState(itemData.getUid(), itemData.getFollowFlag() != 0, "notice_feed", "UGCMe");
        return convertView;
    }

    /**
     * Inner, non-static holder that caches the row's four views.
     */
    class UserItemViewHolder {
        public ImageView avatarView;
        public TextView nameText;
        public TextView desText;
        public FollowView followView;
    }

}
