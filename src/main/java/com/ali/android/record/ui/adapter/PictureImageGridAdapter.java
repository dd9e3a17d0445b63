/*
 * Shows local images and videos in a grid, optionally preceded by a banner row at adapter position
 * 0 when a banner is supplied. While the banner is shown, a media row's list index is its adapter
 * position minus one. Selection is kept in selectedMedia, matched by source path and mirrored into
 * MediaSelectionManager, and maxNum caps it. Binding follows layoutMode: mode 2 hides selection
 * numbers and marks short videos. Other modes show numbers on images and dim videos whenever
 * anything is selected. Taps either hand the media to OnPhotoSelectChangedListener.onPictureClick
 * or toggle selection. Toggling updates numbering, reports through onChange and refreshes rows.
 */
package com.ali.android.record.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.bean.LocalMedia;
import com.ali.android.record.bean.activity.BannerPos;
import com.ali.android.record.manager.MediaSelectionManager;
import com.ali.android.record.ui.widget.AlertDialogHelper;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.SystemUtil;
import com.calbenor.base.util.image.ImageBinder;

import java.util.ArrayList;
import java.util.List;

public class PictureImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnPhotoSelectChangedListener photoSelectListener;
    private Context context;
    private BannerPos.Banner banner;
    /**
     * Derived from whether a banner was passed; it shifts every media index by one and adds one to
     * the item count.
     */
    private boolean showBanner = true;

    private List<LocalMedia> mediaList = new ArrayList<>();
    /**
     * Ordered by selection time; an entry's number is its 1-based index here after
     * renumberSelected runs.
     */
    private List<LocalMedia> selectedMedia = new ArrayList<>();
    private int maxNum;
    /**
     * Only the value 2 selects the compact mode; any other value uses the numbered mode.
     */
    private int layoutMode = 1;
    /**
     * previewable and selectable only decide whether the number badge gets a click listener.
     */
    private boolean previewable;
    private int pageType;
    private boolean selectable = false;
    private boolean showNumber;
    private boolean selectDisabled;

    public PictureImageGridAdapter(Context context, BannerPos.Banner banner, int maxNum, int layoutMode, boolean previewable, boolean selectable, int pageType, boolean showNumber) {
        this.context = context;
        this.layoutMode = layoutMode;
        this.banner = banner;
        this.showBanner = this.banner != null;
        this.maxNum = maxNum;
        this.previewable = previewable;
        this.selectable = selectable;
        this.pageType = pageType;
        this.showNumber = showNumber;
    }

    /**
     * Clears the previous list before replacing the reference, so a list passed in earlier is
     * emptied. getMediaList returns the new reference itself.
     */
    public void setMediaList(List<LocalMedia> mediaList) {
        this.mediaList.clear();
        this.mediaList = mediaList;
        notifyDataSetChanged();
    }

    public List<LocalMedia> getMediaList() {
        return mediaList;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 is the banner, only possible at position 0; everything else is type 2, a
        // media cell.
        if (showBanner && position == 0) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lf_ugc_publish_picture_item_banner, parent, false);
            return new BannerViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lf_ugc_publish_picture_image_grid_item, parent, false);
            return new PictureViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == 1) {
            final PictureImageGridAdapter.BannerViewHolder bannerHolder = (PictureImageGridAdapter.BannerViewHolder) holder;
            if (banner != null) {
                // The banner image is only made visible once the loader delivers a non-null
                // bitmap.
                ImageBinder.loadWithListener(bannerHolder.bannerImage, banner.getCoverUrl(), null, new ImageBinder.ImageBindListener() {
                    @Override
                    public void onImageReady(Bitmap bitmap) {
                        if (bitmap != null) {
                            bannerHolder.bannerImage.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } else {
            final PictureImageGridAdapter.PictureViewHolder pictureHolder = (PictureImageGridAdapter.PictureViewHolder) holder;
            // With the banner shown, adapter position 3 maps to mediaList index 2.
            final LocalMedia media = mediaList.get(showBanner ? position - 1 : position);
            // renumberSelected later passes this stored value to notifyItemChanged.
            media.position = pictureHolder.getAdapterPosition();
            String path = media.getSourcePath();
            // type 1: image, type 2: video
            final int type = media.getType();
            long duration = media.getDuration();

            if (showNumber) {
                updateNumber(pictureHolder, media);
            }

            // Binding applies the selected state without animation; the pop-in animation is only
            // played on a user toggle.
            setItemSelected(pictureHolder, isSelected(media), false);

            // Compact mode never shows the number badge. A video shows its duration in a 40dp box
            // and gets the forbidden overlay when it lasts between 0 and 3000 ms exclusive. For
            // example, 2500 ms displays "00:02" with the overlay.
            if (layoutMode == 2) {
                if (type == 1) {
                    pictureHolder.numberText.setVisibility(View.GONE);
                    pictureHolder.durationText.setVisibility(View.GONE);
                    pictureHolder.forbiddenView.setVisibility(View.GONE);
                } else if (type == 2) {
                    pictureHolder.numberText.setVisibility(View.GONE);
                    pictureHolder.durationText.setVisibility(View.VISIBLE);
                    pictureHolder.durationText.setText(formatDuration(duration));
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) pictureHolder.durationText.getLayoutParams();
                    rlp.width = ScreenUtils.dpToPx(40);
                    pictureHolder.durationText.setLayoutParams(rlp);
                    if (duration < 3000 && duration > 0) {
                        pictureHolder.forbiddenView.setVisibility(View.VISIBLE);
                    } else {
                        pictureHolder.forbiddenView.setVisibility(View.GONE);
                    }
                    // A zero duration is treated as unknown: the text is replaced and the box
                    // widened to 56dp so it fits.
                    if (duration == 0) {
                        pictureHolder.durationText.setText(R.string.ugc_album_unknown);
                        rlp.width = ScreenUtils.dpToPx(56);
                        pictureHolder.durationText.setLayoutParams(rlp);
                    }
                }
            } else {
                pictureHolder.numberText.setVisibility(View.VISIBLE);
                pictureHolder.durationText.setVisibility(View.VISIBLE);

                // In the numbered mode any video under 3000 ms, including 0, is overlaid as
                // forbidden. Its color filter overrides the one setItemSelected applied, dimming
                // videos while selection is disabled or any item is selected.
                if (type == 2) {
                    pictureHolder.numberText.setVisibility(View.GONE);
                    pictureHolder.durationText.setText(formatDuration(duration));
                    if (duration < 3000) {
                        pictureHolder.forbiddenView.setVisibility(View.VISIBLE);
                    } else {
                        pictureHolder.forbiddenView.setVisibility(View.GONE);
                    }
                    if (selectDisabled) {
                        pictureHolder.picture.setColorFilter(ContextCompat.getColor(context, R.color.image_overlay2),
                                PorterDuff.Mode.SRC_ATOP);
                    } else if (selectedMedia.size() > 0) {
                        pictureHolder.picture.setColorFilter(ContextCompat.getColor(this.context, R.color.image_overlay2),
                                PorterDuff.Mode.SRC_ATOP);
                    } else {
                        pictureHolder.picture.setColorFilter(ContextCompat.getColor(this.context, R.color.transparent),
                                PorterDuff.Mode.SRC_ATOP);
                    }
                } else {
                    pictureHolder.numberText.setVisibility(View.VISIBLE);
                    pictureHolder.durationText.setText("");
                    pictureHolder.forbiddenView.setVisibility(View.GONE);
                }

            }

            // 加载图片
            ImageBinder.loadWithResPlaceholder(pictureHolder.picture, path
                    , R.drawable.album_module_bg);

            if (previewable || selectable) {
                // The position passed is the adapter position from this bind, which toggleSelect
                // hands to notifyItemChanged.
                pictureHolder.numberText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSelect(pictureHolder, media, position);
                    }
                });
            }
            pictureHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Drops repeated taps that arrive too quickly.
                    if (!SystemUtil.isFastClick()) {
                        // A video opens via onPictureClick only while nothing is selected.
                        // Otherwise it falls through to toggleSelect, which returns at once for
                        // videos, so such a tap has no effect. An image goes to onPictureClick
                        // whenever a listener is set, and is toggled here only without one. The
                        // index reported is the list index, not the adapter position.
                        if (type == 2 && photoSelectListener != null
                                && selectedMedia.size() <= 0 && !selectDisabled) {
                            int adapterPostion = showBanner ? position - 1 : position;
                            photoSelectListener.onPictureClick(media, adapterPostion);
                        } else if (type == 1 && photoSelectListener != null) {
                            int adapterPostion = showBanner ? position - 1 : position;
                            photoSelectListener.onPictureClick(media, adapterPostion);
                        } else {
                            toggleSelect(pictureHolder, media, position);
                        }
                    }
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        // One extra row for the banner when it is shown.
        return showBanner ? mediaList.size() + 1 : mediaList.size();
    }

    /**
     * Linear scan comparing source paths, so a different LocalMedia instance with the same path
     * counts as selected.
     */
    public boolean isSelected(LocalMedia image) {
        for (LocalMedia media : selectedMedia) {
            if (media.getSourcePath().equals(image.getSourcePath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text is blanked first so a recycled cell of an unselected item shows no stale number. A
     * match copies the stored number onto this item.
     */
    private void updateNumber(final PictureViewHolder contentHolder, LocalMedia image) {
        contentHolder.numberText.setText("");
        for (LocalMedia media : selectedMedia) {
            if (media.getSourcePath().equals(image.getSourcePath())) {
                image.setNum(media.getNum());
                contentHolder.numberText.setText(String.valueOf(image.getNum()));
            }
        }
    }

    /**
     * Whether the cell is checked comes from the badge view's selected state, which
     * setItemSelected sets during bind and toggle, not from selectedMedia.
     */
    private void toggleSelect(PictureViewHolder contentHolder, LocalMedia image, int position) {
        // videos cannot be toggled here
        if (image.getType() == 2) {
            return;
        }
        boolean isChecked = contentHolder.numberText.isSelected();
        // The cap only blocks additions. With maxNum 9 and nine items selected, tapping an
        // unselected image shows the dialog and changes nothing, while deselecting still works.
        if (selectedMedia.size() >= maxNum && !isChecked) {
            AlertDialogHelper.showDialog(context, context.getString(R.string.lf_message_max_num, maxNum),
                    context.getString(R.string.lf_message_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            return;
        }
        if (isChecked) {
                for (LocalMedia media : selectedMedia) {
                    if (media.getSourcePath().equals(image.getSourcePath())) {
                        selectedMedia.remove(media);
                        MediaSelectionManager.getInstance().removeSelectedMedia(media);
                        renumberSelected();
                        // Breaking right after the removal stops the for-each iterator from
                        // advancing over a modified list, which would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
        } else {
            selectedMedia.add(image);
            MediaSelectionManager.getInstance().addSelectedMedia(image);
            // The new item is numbered by the new count, e.g. the third selection gets 3.
            image.setNum(selectedMedia.size());
        }
        if (photoSelectListener != null) {
            photoSelectListener.onChange(selectedMedia);
        }
        // Restyles the tapped cell immediately with animation; the following notifyItemChanged
        // rebinds it from selectedMedia.
        setItemSelected(contentHolder, !isChecked, true);
        notifyItemChanged(position);
        // Video dimming depends on whether anything is selected, and that changes only when the
        // count reaches 0 or 1. Those cases refresh every row; otherwise only
        // notifyItemChanged(position) runs.
        if (selectedMedia.size() == 1 || selectedMedia.size() == 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Renumbers the remaining items 1..n in selection order, e.g. removing #2 of three turns #3
     * into #2. Each entry's stored position goes to notifyItemChanged. Does nothing when numbers
     * are hidden.
     */
    private void renumberSelected() {
        if (!showNumber) {
            return;
        }
        for (int i = 0, size = selectedMedia.size(); i < size; i++) {
            LocalMedia media = selectedMedia.get(i);
            media.setNum(i + 1);
            // media.position was stored during that item's last bind, so this refreshes the row
            // where it was last shown.
            notifyItemChanged(media.position);
        }
    }

    /**
     * Sets the badge's checked state and overlays the picture when selected, or clears the overlay
     * with a transparent filter otherwise.
     */
    private void setItemSelected(final PictureViewHolder contentHolder, boolean select, boolean animation) {
        contentHolder.numberText.setSelected(select);
        if (select) {
            if (animation) {
                Animation animation1 = AnimationUtils.loadAnimation(context, R.anim.lf_ugc_publish_modal_in);
                contentHolder.numberText.startAnimation(animation1);
            }
            contentHolder.picture.setColorFilter(ContextCompat.getColor(context, R.color.image_overlay2), PorterDuff.Mode.SRC_ATOP);

        } else {
            contentHolder.picture.setColorFilter(ContextCompat.getColor(context, R.color.transparent), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void setPhotoSelectListener(OnPhotoSelectChangedListener photoSelectListener) {
        this.photoSelectListener = photoSelectListener;
    }

    public interface OnPhotoSelectChangedListener {

        void onChange(List<LocalMedia> selectMedia);

        void onTakePhoto();

        void onPictureClick(LocalMedia media, int position);
    }

    /**
     * numberText is the view with id check and doubles as the selection badge whose selected state
     * toggleSelect reads.
     */
    public final static class PictureViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView picture;
        TextView numberText;
        TextView durationText;
        View forbiddenView;

        public PictureViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            picture = (ImageView) itemView.findViewById(R.id.picture);
            numberText = (TextView) itemView.findViewById(R.id.check);
            durationText = (TextView) itemView.findViewById(R.id.tv_duration);
            forbiddenView = itemView.findViewById(R.id.select_forbidden);
        }
    }

    /**
     * Holds the banner image, which onBindViewHolder shows once its cover URL has loaded.
     */
    public class BannerViewHolder extends RecyclerView.ViewHolder {
        View bannerRoot;
        ImageView bannerImage;

        public BannerViewHolder(View itemView) {
            super(itemView);
            bannerRoot = itemView;
            bannerImage = itemView.findViewById(R.id.iv_banner);
        }
    }

    /**
     * Formats milliseconds as minutes:seconds, zero-padding both below 10 and never capping
     * minutes. For example, 65000 gives "01:05", 754000 gives "12:34" and 3600000 gives "60:00".
     */
    private static String formatDuration(long duration) {
        StringBuilder retStr = new StringBuilder();
        long minutes = duration / (1000 * 60);
        long seconds = duration % (1000 * 60) / 1000;
        retStr.append("");
        if (minutes < 10) {
            retStr.append("" + "0");
        }
        retStr.append(minutes + ":");
        if (seconds < 10) {
            retStr.append("0");
        }
        retStr.append(seconds);
        return retStr.toString();
    }
}
