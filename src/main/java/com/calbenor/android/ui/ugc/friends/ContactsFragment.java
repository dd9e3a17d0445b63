/*
 * Displays the device's phone contacts as an invite list, with share entries for installed
 * messaging apps and, when the user has a share URL, a header share button. Contact data comes
 * from ContactsPageViewModel. onActivityCreated wires its observers into mPermissionCallback and
 * then calls readContactsTask, which either reports a grant at once or asks through
 * EasyPermissions. Permission answers arrive through onRequestPermissionsResult or, after a visit
 * to the app settings page, through onActivityResult, and both end in mPermissionCallback.
 * MultipleStatusView switches between the list, loading, empty and an error view that doubles as
 * the permission prompt, and each user action and page show or hide is sent to LogDispatcher.
 */
package com.calbenor.android.ui.ugc.friends;

import android.arch.lifecycle.ViewModelProviders;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ali.android.record.ui.widget.SpaceItemDecoration;
import com.alibaba.vaka.video.R;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.firends.Contact;
import com.calbenor.android.entity.firends.FriendInfo;
import com.calbenor.android.manager.share.ShareApi;
import com.calbenor.android.manager.share.ShareHelper;
import com.calbenor.android.ui.widgets.header.HeaderView;
import com.calbenor.android.ui.widgets.statelayout.MultipleStatusView;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.ExposureLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PvLogInfo;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.fragment.BaseFragment;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.CollectionUtils;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.Permission;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.StoreUtils;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.crypto.AesUtil;
import com.calbenor.base.util.layout.LayoutBuilders;
import com.calbenor.base.util.log.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class ContactsFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks{

    public static final String TAG                    = "ContactsFragment";
    /**
     * Request code shared by the runtime permission request and the settings-page round trip. The
     * permission callbacks and onActivityResult ignore any other code, so both paths must use this
     * one.
     */
    public static final int    RC_READ_CONTACT_PERM   = 1;

    private MultipleStatusView    mMultipleStatusView;
    private RecyclerView          mRecyclerView;
    private HeaderView            mHeaderView;
    private InviteFriendsAdapter  mAdapter;
    private ContactsPageViewModel mContactsViewModel;

    private Context         mContext;
    /**
     * Receives every grant or denial for the contacts permission, whether it comes from the direct
     * check in readContactsTask, from EasyPermissions or from onActivityResult. It is null until
     * onActivityCreated assigns it, so none of those paths may run before then.
     */
    public  PermissionCallbacks mPermissionCallback;
    private ViewGroup       mSocialEntryContainer;
    private LinearLayout    mSocialLinearLayout;

    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the hosting activity, which later code uses for the adapter, colors, permission
        // checks and the package name.
        mContext = getActivity();
    }

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        initView(inflater, view);
        return view;
    }

    private void initView(LayoutInflater inflater, View rootView) {
        mMultipleStatusView = (MultipleStatusView) rootView.findViewById(R.id.state_layout);
        mHeaderView = (HeaderView) rootView.findViewById(R.id.header_view);
        mSocialEntryContainer = (ViewGroup) rootView.findViewById(R.id.ll_invite_socials_container);
        mSocialLinearLayout = (LinearLayout) rootView.findViewById(R.id.ll_invite_socials);
        // Stays true only if none of the listed apps is installed, in which case the whole social
        // entry row is hidden.
        boolean isGone = true;

        ShareHelper.PlatformType[] platformShowTypes = new ShareHelper.PlatformType[]{
                ShareHelper.PlatformType.WHATS_APP,
                ShareHelper.PlatformType.MESSENGER,
                ShareHelper.PlatformType.LINE
        };
        // Entries are added in the array's order and only for installed packages, because
        // sharePlatform sends its intent to that exact package.
        for (ShareHelper.PlatformType type : platformShowTypes) {
            if (ActivityUtils.isAppInstalled(getContext(), type.pkgName)) {
                addSocialEntry(inflater, type);
                isGone = false;
            }
        }
        if (isGone) {
            mSocialEntryContainer.setVisibility(View.GONE);
        }
    }

    private void addSocialEntry(LayoutInflater inflater, ShareHelper.PlatformType type) {
        // Inflated against mSocialLinearLayout without attaching, so LayoutBuilders can apply
        // weight 1 before adding it. Equal weights split the row's space evenly among the
        // installed apps.
        LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.social_invite_item, mSocialLinearLayout, false);
        ((TextView) itemView.findViewById(R.id.tv_invite_social)).setText(type.title);
        ((ImageView) itemView.findViewById(R.id.iv_invite_social)).setImageResource(type.icon);
        LayoutBuilders.forLinear(mSocialLinearLayout)
                .view(itemView)
                .weight(1.0F)
                .applyParams()
                .addToParent();
        // The clicked entry's platform type is captured, so each entry shares to its own app.
        itemView.setOnClickListener(v -> sharePlatform(type));
    }

    /**
     * The app's display title string serves as the source for both the click log and the invite
     * link, and the intent is limited to that app's package.
     */
    private void sharePlatform(ShareHelper.PlatformType type) {
        try {
            String shareToSource = getResources().getString(type.title);
            clickInviteBtnLog("", shareToSource);

            String shareText = getString(com.calbenor.base.R.string.invite_sms, makeInviteLinkWithSource(shareToSource));
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.setPackage(type.pkgName);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With several matching activities in the package the user picks through a chooser,
            // and with exactly one it starts directly. With zero, nothing starts and no toast
            // appears.
            int activityCount = ActivityUtils.queryActivityCount(getContext(), sendIntent);
            if (activityCount > 1) {
                // more than one,try to show the activity chooser dialog.
                getContext().startActivity(Intent.createChooser(sendIntent, "Share"));
            } else if (activityCount == 1) {
                // only one,start the activity directly.
                getContext().startActivity(sendIntent);
            }
        } catch (Exception e) {
            // Any exception in building or starting the share, such as a failed activity start,
            // ends here with a short failure toast instead of crashing the page.
            ToastUtils.showShortToast(getContext(), com.calbenor.base.R.string.share_fail);
            e.printStackTrace();
        }
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeaderView.setTitleRes(com.calbenor.base.R.string.invite_contact_title);
        // The back button closes the whole hosting activity, not just this fragment, and does
        // nothing once the fragment is detached.
        mHeaderView.setBackClickListener(v -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });

        // The header share button appears only when a current user exists and has a non-empty
        // share URL. The click handler reads the current user again at click time.
        String userShareUrl = UserManager.getCurrentUser() == null ? null : UserManager.getCurrentUser().getShareUrl();
        if (TextUtils.isEmpty(userShareUrl)) {
            mHeaderView.setEnd1Visibility(View.GONE);
        } else {
            mHeaderView.setEnd1Visibility(View.VISIBLE);
            mHeaderView.setEnd1ImageResource(R.drawable.top_title_share);
            mHeaderView.setOnEnd1ClickListener(v -> {
                ShareApi.shareUser(mContext, UserManager.getCurrentUser());
                clickShareBtnLog();
            });
        }

        // mRecyclerView is assigned only in onContentViewListener. The error view's retry button
        // is where the user can grant the permission again.
        mMultipleStatusView.setOnMultipleStatusListener(new MultipleStatusView.OnMultipleStatusListener() {
            @Override public void onContentViewListener(View contentView) {
                mRecyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
            }

            @Override public void OnEmptyViewListener(View emptyView) {
                ((ImageView) emptyView.findViewById(R.id.img_empty)).setImageResource(com.calbenor.base.R.drawable.ic_contacts);
                ((TextView) emptyView.findViewById(R.id.tv_message)).setText(com.calbenor.base.R.string.invite_no_contacts);
            }

            @Override public void onErrorViewListener(View errorView) {
                ((ImageView) errorView.findViewById(R.id.img_error)).setImageResource(com.calbenor.base.R.drawable.ic_contacts);
                ((TextView) errorView.findViewById(R.id.tv_message)).setText(com.calbenor.base.R.string.request_contacts_permission);
                Button retryBtn = (Button) errorView.findViewById(R.id.tv_retry);
                retryBtn.setText(com.calbenor.base.R.string.invite_click_permission);
                retryBtn.setOnClickListener(v -> this.onRetryClick(v));
            }

            // Runs on each retry click, and the authorization click is logged whichever path is
            // taken.
            private void onRetryClick(View v){
                // permanently denied permissions can only be granted from the app settings page
                if (EasyPermissions.somePermissionPermanentlyDenied(ContactsFragment.this, Arrays.asList(Permission.contactsPermissions))) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.fromParts("package", ContactsFragment.this.mContext.getPackageName(), null));
                    ContactsFragment.this.startActivityForResult(intent, RC_READ_CONTACT_PERM);
                } else {
                    ContactsFragment.this.readContactsTask();
                }
                clickAuthorizationBtnLog();
            }
        });
        // Each status view is shown once here, and showContent comes last so the list is what
        // stays visible. mRecyclerView, assigned only by onContentViewListener, is expected to be
        // set before setLayoutManager below uses it.
        mMultipleStatusView.showEmpty();
        mMultipleStatusView.showError();
        mMultipleStatusView.showContent();

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // Every divider is 0.5dp tall whatever the item count, drawn in divider_color and inset
        // 15dp on the left and right.
        int dividerHeight = ScreenUtils.dpToPx(0.5f);
        final int dividerColor = ContextCompat.getColor(mContext, com.calbenor.base.R.color.divider_color);
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(dividerColor, 8, (measureSpec, parentSpec, itemCount) ->
                dividerHeight);
        itemDecoration.setInsets(ScreenUtils.dpToPx(15.0F), 0, ScreenUtils.dpToPx(15.0F), 0);
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setHasFixedSize(true);

        mAdapter = new InviteFriendsAdapter(mContext);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnInviteClickListener(new InviteFriendsAdapter.OnInviteClickListener() {
            @Override public void onClick(View v, FriendInfo friendInfo) {
                // type 1 carries a phone contact
                if (1 == friendInfo.type) {
                    Contact contact = (Contact) friendInfo.data;
                    String shareToSource = "sms";
                    String shareText = getString(com.calbenor.base.R.string.invite_sms, makeInviteLinkWithSource(shareToSource));
                    // Only the first number is texted. buildFriendInfos in ContactsPageViewModel
                    // skips contacts with no numbers, so lists built there always have an entry at
                    // index 0.
                    String phone = contact.phoneNumbers.get(0);
                    sendSMS(phone, shareText);
                    // The invite is logged after the SMS intent is started. clickInviteBtnLog
                    // encrypts the phone number before adding it.
                    clickInviteBtnLog(phone, shareToSource);
                }
            }
        });

        // load the next page when the list gets close to the end of the current one
        mAdapter.setLoadMoreListener(position -> {
            // Fires when the bound position falls in the last eight slots of any page. With the
            // page size of 20, positions 12 to 19, 32 to 39 and so on call loadMore: position 32
            // gives 32 % 20 = 12, which is >= 12 and triggers it, while 25 gives 5 and does not.
            if (position % mContactsViewModel.getPageSize() >= mContactsViewModel.getPageSize() - 8) {
                mContactsViewModel.loadMore(null);
            }
        });
    }

    /**
     * Builds the store link carried by the invite text, whose referrer tag is invite_ followed by
     * the source. When a user id exists, _ and that id are appended to the end of the returned
     * URL. For source sms and uid 42, the store URL built for invite_sms gets _42 added.
     */
    private String makeInviteLinkWithSource(String shareToSource) {
        String uid = UserManager.getCurrentUid();
        String url = StoreUtils.getPlayStoreUrl(AppHolder.getContext().getPackageName(), "invite_" + shareToSource);
        if (!TextUtils.isEmpty(uid)) {
            url = url + "_" + uid;
        }
        return url;
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The ViewModel is scoped to this fragment and must exist before readContactsTask runs,
        // because a grant immediately observes its pages and load state.
        mContactsViewModel = ViewModelProviders.of(this).get(ContactsPageViewModel.class);
        // A load error with no pages yet shows the empty view rather than the error view, because
        // the error view is used to ask for the contacts permission.
        mContactsViewModel.getLoadError().observe(this, throwable -> {
            if (throwable != null && CollectionUtils.isEmpty(mContactsViewModel.getPages(null).getValue())) {
                mMultipleStatusView.showEmpty();
            }
        });

        this.mPermissionCallback = new PermissionCallbacks() {
            @Override public void onPermissionsGranted(int requestCode, @NonNull List<String> list) {
                if(requestCode == RC_READ_CONTACT_PERM) {
                    // Pages and load state are observed only after a grant on this request code,
                    // with this fragment as lifecycle owner.
                    mContactsViewModel.getPages(null).observe(ContactsFragment.this, friendInfos -> onContactsListLoaded(friendInfos));
                    mContactsViewModel.getLoadState().observe(ContactsFragment.this, integer -> onLoadingStateChanged(integer));
                }
            }

            private void onContactsListLoaded(List<FriendInfo> friendInfos) {
                // An empty or null list shows the empty view, and otherwise the whole list
                // replaces the adapter's data. Either way an authorized exposure is logged.
                if (FP.empty(friendInfos)) {
                    mMultipleStatusView.showEmpty();
                } else {
                    mAdapter.setFriendList(friendInfos);
                    mMultipleStatusView.showContent();
                }
                logExposure(true);
            }

            private void onLoadingStateChanged(Integer integer) {
                // 10 marks the loading state
                if (integer == 10) {
                    // With no pages yet the whole page shows loading, and with rows already shown
                    // only the adapter's footer loading view appears. Any state other than 10
                    // hides that footer.
                    if (CollectionUtils.isEmpty(mContactsViewModel.getPages(null).getValue())) {
                        mMultipleStatusView.showLoading();
                    } else {
                        mAdapter.showLoadingView();
                    }
                } else {
                    mAdapter.hideLoadingView();
                }
            }

            @Override public void onPermissionsDenied(int requestCode, @NonNull List<String> list) {
                if (requestCode == RC_READ_CONTACT_PERM) {
                    // A denial switches to the error view, whose retry button asks again or opens
                    // settings, and logs an unauthorized exposure.
                    mMultipleStatusView.showError();
                    logExposure(false);
                }
            }
        };
        // Runs after mPermissionCallback is assigned, because a permission already held is
        // reported through it synchronously.
        readContactsTask();
    }

    @Override public void onPageShow() {
        // onPageShow and onPageHide log the start and end of a page view under the same page name,
        // contact.
        super.onPageShow();

        PvLogInfo logInfo = new PvLogInfo();
        logInfo.setPage("contact");
        LogDispatcher.logPageStart(logInfo);
    }

    @Override public void onPageHide() {
        super.onPageHide();

        PvLogInfo logInfo = new PvLogInfo();
        logInfo.setPage("contact");
        LogDispatcher.logPageEnd(logInfo);
    }

    private void readContactsTask() {
        // When every contacts permission is held, the grant goes straight to mPermissionCallback.
        // Otherwise EasyPermissions requests them with the given rationale, button texts and
        // dialog theme, and the answer returns through onRequestPermissionsResult.
        if(EasyPermissions.hasPermissions(mContext, Permission.contactsPermissions)) {
            mPermissionCallback.onPermissionsGranted(RC_READ_CONTACT_PERM, Arrays.asList(Permission.contactsPermissions));
        } else {
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, RC_READ_CONTACT_PERM, Permission.contactsPermissions)
                    .setRationale(Permission.getRationaleMessage(Permission.contactsPermissions))
                    .setPositiveButtonText(com.ali.android.R.string.perm_prompt_dlg_positive_btn)
                    .setNegativeButtonText(com.ali.android.R.string.perm_prompt_dlg_negative_btn)
                    .setTheme(com.uc.falcon.R.style.Theme_AppCompat_DayNight_Dialog).build());
        }
    }

    private void sendSMS(String phoneNumber, String content) {
        // An smsto: URI with the number opens an SMS composer addressed to it, and sms_body
        // prefills it with the invite text.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
        smsIntent.putExtra("sms_body", content);
        try {
            startActivity(smsIntent);
        } catch (ActivityNotFoundException e) {
            // No app on this device sends SMS, e.g. a tablet.
            e.printStackTrace();
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which calls this fragment's
        // onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override public void onPermissionsGranted(int requestCode, @NonNull List<String> list) {
        DebugLog.debug(TAG, "onPermissionsGranted " + requestCode + ":" + list.size());
        // Forwards to mPermissionCallback, which acts only on RC_READ_CONTACT_PERM.
        mPermissionCallback.onPermissionsGranted(requestCode, list);
    }

    @Override public void onPermissionsDenied(int requestCode, @NonNull List<String> list) {
        DebugLog.debug(TAG, "onPermissionsDenied:" + requestCode + ":" + list.size());
        mPermissionCallback.onPermissionsDenied(requestCode, list);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings page returns no permission result, so each contacts permission is checked
        // one by one. A partly granted set calls both callbacks, granted first, and the denial
        // that follows leaves the error view showing.
        if(requestCode == RC_READ_CONTACT_PERM) {
            List<String> denied = new ArrayList<>();
            List<String> granted = new ArrayList<>();
            for(String perm : Permission.contactsPermissions) {
                if(!EasyPermissions.hasPermissions(mContext, perm)) {
                    denied.add(perm);
                } else {
                    granted.add(perm);
                }
            }

            DebugLog.debug(TAG, "onActivityResult,mPermissions denied:" + denied);
            if (!granted.isEmpty()) {
                mPermissionCallback.onPermissionsGranted(requestCode, granted);
            }
            if (!denied.isEmpty()) {
                mPermissionCallback.onPermissionsDenied(requestCode, denied);
            }
        }
    }

    /**
     * Has the same shape as the EasyPermissions callbacks, so both the library and
     * onActivityResult can forward to one object.
     */
    public interface PermissionCallbacks{
        void onPermissionsGranted(int requestCode, @NonNull List<String> perms);
        void onPermissionsDenied(int requestCode, @NonNull List<String> perms);
    }

    /**
     * Records that the contact list was seen, with is_authorize set to 1 after a load and 0 after
     * a denial.
     */
    private void logExposure(boolean isAuthorized) {
        ExposureLogInfo exposureLogInfo = new ExposureLogInfo();
        exposureLogInfo.setPage("contact");
        exposureLogInfo.setModule("content");
        exposureLogInfo.setItem("phone");
        exposureLogInfo.addParam("is_authorize", isAuthorized ? "1": "0");
        LogDispatcher.logExposure(exposureLogInfo);
    }

    /**
     * 点击邀请
     */
    private void clickInviteBtnLog(String phone, String sourceType) {
        ClickLogInfo logInfo = new ClickLogInfo();
        logInfo.setPage("contact");
        logInfo.setArea("content");
        logInfo.setAction("invite");
        // An empty phone or source is left out of the log. The social share path passes an empty
        // phone, so only its source is sent.
        if (!TextUtils.isEmpty(phone)) {
            logInfo.addParam("phone", AesUtil.encrypt(phone));
        }
        if (!TextUtils.isEmpty(sourceType)) {
            logInfo.addParam("source", sourceType);
        }
        LogDispatcher.logClick(logInfo);
    }

    /**
     * 点击授权
     */
    private void clickAuthorizationBtnLog() {
        // Logged on every retry click, whether it opened settings or asked again.
        ClickLogInfo logInfo = new ClickLogInfo();
        logInfo.setPage("contact");
        logInfo.setArea("content");
        logInfo.setAction("authorize");
        LogDispatcher.logClick(logInfo);
    }


    /**
     * 分享邀请
     */
    private void clickShareBtnLog() {
        // Logged after ShareApi.shareUser runs from the header's share button.
        ClickLogInfo logInfo = new ClickLogInfo();
        logInfo.setPage("contact");
        logInfo.setArea("friend");
        logInfo.setAction("activeshare");
        LogDispatcher.logClick(logInfo);
    }
}
