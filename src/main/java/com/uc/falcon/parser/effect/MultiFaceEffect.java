/*
 * Collects arrays of FaceTexture in the order they are added and hands the whole list, with a
 * display type, to a MultiFaceFilter.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.graphics.filter.MultiFaceFilter;

import java.util.ArrayList;

public class MultiFaceEffect extends BaseEffect {
    private String showType;
    /**
     * Created with the object and never reassigned, so build never gets a null list; with no
     * groups added the filter gets an empty one.
     */
    private ArrayList<FaceTexture[]> faceGroups = new ArrayList<FaceTexture[]>();

    public MultiFaceEffect(EngineContext context, String name) {
        super(context, name, "multi");
    }

    public void addFaceGroup(FaceTexture[] faceGroup) {
        faceGroups.add(faceGroup);
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    @Override
    public IFilter build() {
        return new MultiFaceFilter(context, faceGroups).setShowType(showType);
    }

    @Override
    public long getMask() {
        return 0x01;
    }

    @Override
    public long getCategory() {
        return 0x01;
    }
}
