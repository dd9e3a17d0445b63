/*
 * A scene effect that also holds TriggerCondition objects and adds their action codes to its mask.
 * getMask combines the scene's child mask with each trigger's action code and caches the result on
 * the first call, so triggers and children should all be added before then. hasMusic and
 * hasFaceDistortion read the category that SceneEffect builds from the children. Its filter is a
 * plain FilterGroup, and dispose passes disposal to each child.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.base.TypeCode;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.FilterGroup;

import java.util.ArrayList;

public class ActionSceneEffect extends SceneEffect {
    /**
     * Created by the first addTrigger and null until then, which getTriggerCount treats as zero
     * triggers.
     */
    private ArrayList<TriggerCondition> triggers;
    /**
     * -1 marks the mask as not yet computed.
     */
    private long cachedMask = -1;
    private String path;
    private int versionCode;
    private String formatVersion;
    private String title;
    private String author;
    public String hintInfo;
    public String hintIcon;

    public ActionSceneEffect(EngineContext context, String path, int versionCode, String formatVersion, String title, String author) {
        super(context, title);
        this.path = path;
        this.versionCode = versionCode;
        this.formatVersion = formatVersion;
        this.title = title;
        this.author = author;
    }

    public void addTrigger(TriggerCondition trigger) {
        if (triggers == null) {
            triggers = new ArrayList<TriggerCondition>();
        }
        triggers.add(trigger);
    }

    /**
     * Tests 0x10000, which MusicEffect reports only for sound effects. Background music reports
     * 0x20000 and is not seen here.
     */
    public boolean hasMusic() {
        long mask = getCategory();
        return (mask & TypeCode.TYPE_MUSIC_EFFECT) == TypeCode.TYPE_MUSIC_EFFECT;
    }

    public boolean hasFaceDistortion() {
        // The bit is set when a child that reports it, such as FaceDistortionEffect or
        // MorphEffect, was added.
        long mask = getCategory();
        return (mask & TypeCode.TYPE_FACE_DISTORTION) == TypeCode.TYPE_FACE_DISTORTION;
    }

    @Override
    public long getMask() {
        if (cachedMask == -1) {
            cachedMask = super.getMask();
            if (triggers != null) {
                for (TriggerCondition trigger : triggers) {
                    cachedMask |= trigger.getActionCode();
                }
            }
            // any of the low eight bits also sets bit 0
            if ((cachedMask & 0xff) > 0) {
                cachedMask |= 1;
            }
        }
        return cachedMask;
    }

    @Override
    protected FilterGroup createFilter() {
        // Always a plain group, so the trigger and scissor that SceneEffect.createFilter would
        // apply are not used here.
        return new FilterGroup(context);
    }

    public TriggerCondition getTrigger(int index) {
        return triggers.get(index);
    }

    public int getTriggerCount() {
        if (triggers == null) return 0;
        return triggers.size();
    }

    public String getPath(){
        return path;
    }

    @Override
    public void dispose() {
        for (int i = 0; i < getChildCount(); i++) {
            BaseEffect effect = getChild(i);
            effect.dispose();
        }
    }
}
