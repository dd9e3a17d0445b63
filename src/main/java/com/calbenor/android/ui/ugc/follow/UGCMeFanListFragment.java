/*
 * Follower-list variant of the shared follow list fragment. It supplies the follower request, the
 * empty-state message, the title and the log scene, and the base class uses them.
 */
package com.calbenor.android.ui.ugc.follow;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.calbenor.android.entity.follow.UGCFollowModel;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.R;
import com.calbenor.base.common.AppConstants;

import io.reactivex.Observable;

import java.util.Map;

public class UGCMeFanListFragment extends UGCMeFollowBaseFragment {

	/**
	 * The user id is stored under "user_id", the same key the hosting activity uses for its intent
	 * extra.
	 */
	public static UGCMeFanListFragment newInstance(String userId) {
		UGCMeFanListFragment fragment = new UGCMeFanListFragment();
		Bundle args = new Bundle();
		args.putString("user_id", userId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void setEmptyStatus(View view) {
		TextView textView = (TextView) view.findViewById(com.alibaba.vaka.video.R.id.tv_message);
		textView.setText(R.string.ugc_me_follower_empty);
	}

	@NonNull
	@Override
	protected Observable<UGCFollowModel> getUGCFollowObservable(Map<String, String> paramMap) {
		return MGHttpManager.getInstance().fetchFollowMeList(paramMap);
	}

	@Override
	public String getTitle() {
		// getString needs an attached context, so before attachment the title falls back to a
		// fixed English string.
		if (mActivity !=  null) {
			return getString(R.string.ugc_me_follower);
		}
		return "Follower";
	}

	@Override
	public String getScene() {
		return AppConstants.APP_SCENE.me_follower_list.toString();
	}
}
