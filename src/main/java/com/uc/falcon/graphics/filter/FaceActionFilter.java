/*
 * Runs the model only while a trigger-driven flag is set. onEvent always forwards the event to the
 * content first, then flips the flag with the trigger. glProcess draws the content only while the
 * flag is on. dispose turns the flag off before freeing the content.
 */
package com.uc.falcon.graphics.filter;

import com.uc.falcon.base.FBO;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.context.EngineContext;

/**
 * The filter of a "faceAction" element: the OBJ model is drawn on the faces from the frame its
 * start trigger fires until its stop trigger fires. Like ActionScreenStickerFilter, nothing shows
 * without a trigger.
 */
public class FaceActionFilter extends TriggerFilter {

    /**
     * What is drawn. The public constructor sets it to the same ObjFilter held in model.
     */
    private IFilter content;
    private ObjFilter model;
    /**
     * Starts hidden, so nothing is drawn before the start trigger fires.
     */
    private boolean showing = false;

    public FaceActionFilter(EngineContext context, String modelPath) {
        super(context);
        model = new ObjFilter(context, modelPath);
        content = model;
    }

    /**
     * For subclasses that show another filter on the trigger.
     */
    protected FaceActionFilter(EngineContext context, IFilter content) {
        super(context);
        this.content = content;
    }

    public FaceActionFilter setScale(float scale) {
        model.setScale(scale);
        return this;
    }

    @Override
    public int glInit() {
        // The content is initialized whether or not it is showing, so a later trigger can draw at
        // once.
        return content.glInit();
    }

    @Override
    public void onEvent(FalconEvent event) {
        // Forwarded before the trigger check, so the content keeps up with face data even while
        // hidden.
        content.onEvent(event);
        if (trigger == null) {
            return;
        }
        // The start trigger is tested only while hidden and the stop trigger only while showing,
        // so one event changes the state at most once.
        if (!showing && trigger.triggerPrimary(-1, event)) {
            showing = true;
        } else if (showing && trigger.triggerSecondary(-1, event)) {
            showing = false;
        }
    }

    @Override
    public void glProcess(FBO fbo, int width, int height, int textureId) {
        if (showing) {
            content.glProcess(fbo, width, height, textureId);
        }
    }

    @Override
    public void dispose() {
        // Cleared so that a reused filter starts hidden again.
        showing = false;
        content.dispose();
    }
}
