/*
 * Shows a full-width bottom dialog offering choose photo, take photo and cancel, and routes the
 * first two to AvatarHelper's gallery or camera flow. showAvatarDialog inflates the list layout
 * into a transparent, titleless dialog, sets its window width to the display width, fills a
 * ListView through DialogListAdapter, and shows it at the bottom with the DialogBottomAnim window
 * animation. DialogListAdapter puts each string into a centered item layout and reuses recycled
 * rows through a ViewHolder stored as the view's tag.
 */
package com.calbenor.android.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calbenor.android.helper.avatar.AvatarHelper;
import com.calbenor.base.R;

public class UserHelper {

    public static void showAvatarDialog(Activity context) {
        if (context == null) {
            return;
        }

        // The item order sets the positions the click handler checks: 0 is choose photo, 1 is take
        // photo, 2 is cancel.
        final String[] dataArray = {context.getString(R.string.ugc_me_profile_avatar_dialog_item_choose_photo),
                context.getString(R.string.ugc_me_profile_avatar_dialog_item_take_photo),
                context.getString(R.string.g_cancel)};

        View contentView = LayoutInflater.from(context).inflate(com.alibaba.vaka.video.R.layout.dialog_list_layout, null);
        final Dialog mDialog = new Dialog(context, com.alibaba.vaka.video.R.style.DialogTransparentTheme);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setContentView(contentView);

        //params
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = context.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        // Screen width in pixels from the Activity's default display, used so the dialog spans the
        // whole width.
        display.getMetrics(dm);

        final Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = dm.widthPixels;

        //init list view
        ListView listView = (ListView) mDialog.findViewById(com.alibaba.vaka.video.R.id.dlv);
        final DialogListAdapter adapter = new DialogListAdapter(context, dataArray);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap first dismisses the dialog if it is showing. Cancel stops there, position
                // 0 opens the gallery, and any other position opens the camera.
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                    if (position == 2) {
                        return;
                    }
                }

                if (position == 0) {
                    AvatarHelper.openGallery(context);
                } else {
                    AvatarHelper.openCamera(context);
                }
            }
        });

        // Gravity and the window animation are set before show, so the dialog first appears
        // anchored to the bottom edge.
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(com.alibaba.vaka.video.R.style.DialogBottomAnim);

        mDialog.show();
    }


    public static class DialogListAdapter extends BaseAdapter {

        private String[] dataArray;
        private LayoutInflater layInflater;
        private Context mContext;

        /**
         * The inflater is taken once from the given context and reused for every row.
         */
        public DialogListAdapter(Context context, String[] array) {
            mContext = context;
            layInflater = LayoutInflater.from(mContext);
            dataArray = array;
        }

        @Override
        public int getCount() {
            return dataArray.length;
        }

        @Override
        public Object getItem(int position) {
            return dataArray[position];
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            View mView;
            // A null convertView means a new row: inflate it and cache its label in a ViewHolder
            // tag. A recycled row reuses that holder, so its tag must always be a ViewHolder.
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                mView = layInflater.inflate(com.alibaba.vaka.video.R.layout.dialog_list_center_item, null);
                mViewHolder.label = (TextView) mView.findViewById(com.alibaba.vaka.video.R.id.dialog_item_name);
                mView.setTag(mViewHolder);
            } else {
                mView = convertView;
                mViewHolder = (ViewHolder) mView.getTag();
            }

            mViewHolder.label.setText(dataArray[position]);
            return mView;
        }

        private class ViewHolder {
            public TextView label;
        }
    }
}
