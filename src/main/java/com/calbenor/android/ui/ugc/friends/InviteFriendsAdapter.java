/*
 * Adapter for a RecyclerView that shows FriendInfo rows followed by one trailing loading row. The
 * item count is the list size plus one; the last position uses view type 1 for the loading row and
 * every other position uses type 2 for a friend row. Whenever a holder is attached, its position
 * goes to the LoadMoreListener, so the host can decide when to fetch more. The loading row's view
 * is kept so the host can show or hide it. Friend rows for app users show a follow control, and
 * the others show an invite button whose clicks go to the OnInviteClickListener.
 */
package com.calbenor.android.ui.ugc.friends;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.entity.firends.Contact;
import com.calbenor.android.entity.firends.FriendInfo;
import com.calbenor.android.ui.widgets.FollowView;
import com.calbenor.base.language.widget.TextView;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.widget.ThemeDrawables;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendsAdapter extends RecyclerView.Adapter {
    /**
     * Replaced as a whole by setFriendList; friend positions index straight into it.
     */
    private List<FriendInfo> friends = new ArrayList<>();
    private Context        context;
    private LoadMoreListener loadMoreListener;
    private OnInviteClickListener inviteClickListener;
    /**
     * Set when a loading-row holder is created; before that, showLoadingView and hideLoadingView
     * do nothing, and after several are created it refers to the last one.
     */
    private View loadingView;

    public InviteFriendsAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null or empty list is ignored and the current rows stay, so this method cannot clear the
     * list. Otherwise the elements are copied into the adapter's own list.
     */
    public void setFriendList(List<FriendInfo> friendList) {
        if (FP.isEmpty(friendList)) {
            return;
        }
        friends.clear();
        friends.addAll(friendList);
        notifyDataSetChanged();
    }

    public void setOnInviteClickListener(OnInviteClickListener listener) {
        inviteClickListener = listener;
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /**
     * Runs for every attach, including the loading row; the position passed can be
     * RecyclerView.NO_POSITION when the holder is not bound to a position.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (loadMoreListener != null) {
            // Passes holder.getAdapterPosition() on to the load-more listener; nothing is passed
            // when no listener is set.
            loadMoreListener.triggerMore(holder.getAdapterPosition());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 friends the count is 4, so positions 0 to 2 get type 2 and position 3 gets type
        // 1; with no friends the count is 1 and only the loading row is shown.
        return position != getItemCount() - 1 ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only types 1 and 2 come from getItemViewType, so the null branch is not reached through
        // it.
        switch (viewType) {
            case 2:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invite_frient, parent, false);
                return new FriendViewHolder(view);
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_more_lottie, parent, false);
                return new LoadingViewHolder(view);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The loading row binds nothing, so friends.get is only called for positions below the
        // list size.
        if (holder instanceof FriendViewHolder) {
            ((FriendViewHolder) holder).bind(friends.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return friends == null ? 0 : friends.size() + 1;
    }
    public void showLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public interface LoadMoreListener {
        void triggerMore(int position);
    }

    public interface OnInviteClickListener {
        void onClick(View view, FriendInfo info);
    }

    /**
     * Inner rather than static, so that clicks can reach the adapter's inviteClickListener.
     */
    private final class FriendViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarView;
        private TextView nameView;
        private TextView inviteView;
        private TextView vakaUserView;
        private FollowView followView;

        public FriendViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.iv_avatar);
            nameView = itemView.findViewById(R.id.tv_name);
            vakaUserView = itemView.findViewById(R.id.tv_vaka_user);
            followView = itemView.findViewById(R.id.follow_view);
            inviteView = itemView.findViewById(R.id.tv_invite);
        }

        public void bind(FriendInfo info) {
            if (info == null) {
                return;
            }
            // Type 2 shows the avatar and every other type hides it; the visibility is set on each
            // bind because holders are reused.
            if (2 == info.type) {
                avatarView.setVisibility(View.VISIBLE);
            } else {
                avatarView.setVisibility(View.GONE);
            }

            final Context context = itemView.getContext();
            // The invite background is rebuilt on each bind with a 100dp corner radius converted
            // to pixels.
            int cornerRadius = ScreenUtils.dpToPx(100.0F);
            inviteView.setBackground(ThemeDrawables.createGradientDrawable(context, cornerRadius));

            if (info.isVakaUser()) {
                vakaUserView.setVisibility(View.VISIBLE);
                inviteView.setVisibility(View.GONE);
                followView.setAlwaysVisible(true);
                followView.setFollowState(info.getVakaUserId(), info.isFollowing(),
                        "", "");
                // Holders are reused, so the listener from an earlier binding as an invite row
                // must be removed here.
                inviteView.setOnClickListener(null);
            } else {
                vakaUserView.setVisibility(View.GONE);
                inviteView.setVisibility(View.VISIBLE);
                // The lambda captures this bind's info, so a click reports the friend currently
                // shown.
                inviteView.setOnClickListener(view -> onInviteClick(info, view));
            }

            // The name is set only for type 1, and there the cast requires data to be a Contact.
            if (1 == info.type) {
                bindContact((Contact) info.data);
            }
        }

        private void onInviteClick(FriendInfo info, View view) {
            if (inviteClickListener != null) {
                inviteClickListener.onClick(view, info);
            }
        }

        private void bindContact(Contact contact) {
            if (contact == null) {
                return;
            }
            nameView.setText(contact.displayName);
        }
    }

    /**
     * Its constructor stores the loading view in the adapter's loadingView field as a side effect.
     */
    private final class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
            loadingView = itemView.findViewById(R.id.loading_view);
        }
    }
}
