/*
 * Builds EffectPasterControllers from image descriptors whose sizes and positions are given in a
 * 640-unit reference space, and scales them to the current screen. It keeps the list of created
 * controllers, and separately a list of pasters added through addEffectPaster; removeController
 * drops an entry from both lists. setScreenSize must run first: until it does, the scale is 0 and
 * every paster gets zero width and height.
 */
package com.ali.android.record.manager;

import com.ali.android.record.bean.DynamicImage;
import com.ali.android.record.bean.EffectPaster;
import com.ali.android.record.bean.PasterDescriptor;
import com.ali.android.record.listener.IPasterController;

import java.util.ArrayList;
import java.util.List;

public class PasterManager {

    /**
     * Size of the reference space on both axes; descriptor x, y, width and height are all measured
     * against it.
     */
    private static int REFERENCE_WIDTH = 640;

    private int screenHeight;
    private int screenWidth;
    private int minScreenSize;
    private List<EffectPaster> pasters = new ArrayList<>();
    private List<IPasterController> controllers = new ArrayList<>();
    private PasterSourceWrapper resourceLoader;

    public PasterManager(PasterSourceWrapper loader) {
        super();
        resourceLoader = loader;
    }

    public List<IPasterController> getControllers() {
        return controllers;
    }

    /**
     * Pasters are added here separately from controller creation; removeController also removes
     * the controller's paster from this list.
     */
    public void addEffectPaster(EffectPaster paster) {
        pasters.add(paster);
    }

    public void removeController(IPasterController controller) {
        controllers.remove(controller);
        pasters.remove(controller.getEPaster());
    }

    /**
     * Zero start and zero duration mean the descriptor's own timing is kept.
     */
    public IPasterController createControllerForUri(String uri) {
        return createTimedControllerForUri(uri, 0, 0);
    }

    public IPasterController createTimedControllerForUri(String uri, long startTime, long duration) {
        // If the resource loader returns null, no controller is created or stored and null is
        // returned.
        DynamicImage image = resourceLoader.load(uri, DynamicImage.class);
        if (image == null) {
            return null;
        }

        PasterDescriptor descriptor = new PasterDescriptor();
        image.fillDescriptor(descriptor);

        // Zero counts as "not given", so a start of 0 cannot override the descriptor's start.
        if (startTime != 0) {
            descriptor.start = startTime;
        }

        if (duration != 0) {
            // End is measured from the possibly overridden start: descriptor start 0 with
            // startTime 1000 and duration 3000 gives start 1000 and end 4000.
            descriptor.end = descriptor.start + duration;
        }

        EffectPaster paster = new EffectPaster(uri);
        applyDescriptor(paster, descriptor);

        EffectPasterController controller = new EffectPasterController(paster);
        controllers.add(controller);
        return controller;
    }

    /**
     * Keeps the descriptor's proportional position without the centring offset applied for
     * image-loaded pasters.
     */
    public IPasterController createControllerFromDescriptor(PasterDescriptor descriptor) {
        EffectPaster paster = new EffectPaster(descriptor.uri);
        applyDescriptorWithMode(paster, descriptor, true);

        EffectPasterController controller = new EffectPasterController(paster);
        controllers.add(controller);
        return controller;
    }

    private void applyDescriptor(EffectPaster paster, PasterDescriptor descriptor) {
        applyDescriptorWithMode(paster, descriptor, false);
    }

    private void applyDescriptorWithMode(EffectPaster paster, PasterDescriptor descriptor, boolean originalPosition) {
        float w = descriptor.width;
        float h = descriptor.height;

        // The scale uses the shorter screen side, e.g. 1080x1920 gives 1080/640 = 1.6875, so a
        // width of 200 becomes 337.
        float scale = (float) minScreenSize / (float) REFERENCE_WIDTH;
        paster.width = (int) (w * scale);
        paster.height = (int) (h * scale);

        float deltaX = 0;
        float deltaY;

        if (!originalPosition) {
            float x = descriptor.x * scale;
            float y = descriptor.y * scale;

            // On a landscape screen only x is adjusted, and on a portrait screen only y; a square
            // screen gets neither adjustment.
            if (screenWidth > screenHeight) {
                float diffWidth = REFERENCE_WIDTH - w;
                if (diffWidth != 0) {
                    // The product and division are integer arithmetic before the cast, so the
                    // virtual width is truncated.
                    float virtualWidth = (float) (paster.width * screenWidth / screenHeight);
                    float barWidth = (virtualWidth - paster.width) / 2.0F;
                    // The scaled x is pushed outward in proportion to its distance from the
                    // reference centre (320) relative to half of the unused reference width, so a
                    // paster at the centre does not move.
                    x += barWidth * (descriptor.x - REFERENCE_WIDTH / 2) / (diffWidth / 2.0F);
                }
            } else if (screenHeight > screenWidth) {
                float diffHeight = REFERENCE_WIDTH - h;
                if (diffHeight != 0) {
                    float virtualHeight = (float) (paster.height * screenHeight / screenWidth);
                    float barHeight = (virtualHeight - paster.height) / 2.0F;
                    y += barHeight * (descriptor.y - REFERENCE_WIDTH / 2) / (diffHeight / 2.0F);
                }
            }

            deltaX = screenWidth / 2 - x;
            deltaY = screenHeight / 2 - y;
        } else {
            deltaY = 0;
        }

        // Final position is the proportional screen position minus the centring delta. Both axes
        // divide by REFERENCE_WIDTH, and with originalPosition both deltas are 0.
        paster.x = (int) (descriptor.x / REFERENCE_WIDTH * screenWidth - deltaX);
        paster.y = (int) (descriptor.y / REFERENCE_WIDTH * screenHeight - deltaY);

        paster.start = descriptor.start;
        paster.end = descriptor.end;
        paster.duration = descriptor.duration;
        paster.name = descriptor.name;
        paster.rotation = descriptor.rotation;
        paster.kernelFrame = descriptor.kernelFrame;
        paster.frameArry = descriptor.frameArry;
        paster.timeArry = descriptor.timeArry;
    }

    /**
     * The shorter side set here drives all size scaling in later controller creation.
     */
    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        minScreenSize = Math.min(screenWidth, screenHeight);
    }

}
