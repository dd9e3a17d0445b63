/*
 * Adapts one EffectPaster data object to the paster controller API: geometry and timing getters
 * read its fields directly, and the setters edit them in place. Timing is held as start and end,
 * and duration is always derived as end minus start. When editing finishes, editCompleted copies
 * position, size and rotation back from the editor view, if one is attached. The first time the
 * edited flag is false, it also hands the paster to the callback, so setControllerCallback must be
 * called before editCompleted.
 */
package com.ali.android.record.manager;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.ali.android.R;
import com.ali.android.record.bean.EffectPaster;
import com.calbenor.base.util.image.ImageBinder;

import java.io.File;
import java.util.Locale;

public class EffectPasterController extends PasterControllerBaseImpl<EffectPaster> {

    EffectPasterController(EffectPaster paster) {
        super(paster);
    }

    @Override
    public int getPasterCenterY() {
        return data.y;
    }

    @Override
    public int getPasterCenterX() {
        return data.x;
    }

    @Override
    public int getPasterWidth() {
        return data.width;
    }

    @Override
    public int getPasterHeight() {
        return data.height;
    }

    @Override
    public float getPasterRotation() {
        return data.rotation;
    }

    @Override
    public void editStart() {
    }

    @Override
    public void editCompleted() {
        // With no editor view attached, the stored geometry is kept unchanged.
        if (pasterView != null) {
            applyEditorValues();
        }
        // The edited flag keeps addEffectPaster from being called again on later completions.
        if (!edited) {
            callback.addEffectPaster(data);
            edited = true;
        }
    }

    /**
     * Because zero means "no value", the editor can never set a width, height or centre coordinate
     * to exactly 0.
     */
    protected void applyEditorValues() {
        // zero values from the editor view are ignored; rotation is always taken
        int newValue = pasterView.getScaledWidth();
        if (newValue != 0) {
            data.width = newValue;
        }

        newValue = pasterView.getScaledHeight();
        if (newValue != 0) {
            data.height = newValue;
        }

        newValue = pasterView.getCenterX();
        if (newValue != 0) {
            data.x = newValue;
        }

        newValue = pasterView.getCenterY();
        if (newValue != 0) {
            data.y = newValue;
        }

        data.rotation = pasterView.getRotation();
    }

    @Override
    public void setPasterStartTime(long startTime) {
        // End is computed from the old duration before start moves, so the duration is kept: start
        // 1000, end 3000, new start 5000 gives end 7000. Swapping the two lines would measure
        // duration against the new start.
        data.end = getPasterDuration() + startTime;
        data.start = startTime;
    }

    @Override
    public int removePaster() {
        isPasterExists();
        return 0;
    }

    @Override
    public boolean isPasterExists() {
        return new File(data.getPath()).exists();
    }

    @Override
    public void setPasterDuration(long duration) {
        // Start stays fixed and only end moves.
        data.end = getPasterStartTime() + duration;
    }

    @Override
    public long getPasterStartTime() {
        return data.start;
    }

    @Override
    public long getPasterDuration() {
        return data.end - data.start;
    }

    @Override
    public EffectPaster getEPaster() {
        return data;
    }

    @Override
    public int getPasterType() {
        return 0;
    }


    @Override
    public String getPasterIconPath() {
        // Icon file is the paster folder plus name and key frame number, e.g. path "/p", name
        // "star", kernelFrame 3 gives "/p/star3.png". Locale.ENGLISH keeps the digits ASCII.
        return String.format(Locale.ENGLISH, "%s/%s%d.png", data.getPath(),
                data.name, data.kernelFrame);
    }

    @Override
    public ImageView createPasterImg(Context context) {
        ImageView imgView = new ImageView(context);
        imgView.setId(R.id.ugc_paster_img_id);
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Loading is deferred through the view's message queue instead of running inside
        // createPasterImg.
        imgView.post(() -> loadIcon(imgView));
        return imgView;
    }

    private void loadIcon(ImageView imgView) {
        // The icon path is turned into a file URI string for the image binder, with a background
        // drawable passed as the third argument.
        ImageBinder.bindImage(imgView, Uri.fromFile(new File(getPasterIconPath())).toString(), R.drawable.lf_module_background);
    }

    @Override
    public void setControllerCallback(
            PasterControllerBaseImpl.PasterControllerCallback callback) {
        this.callback = callback;
    }

}
