/*
 * Describes one sound, either background music or a sound effect, built as a BgMusicFilter from
 * its path, loop count and background flag, then given a tag and a trigger. The category follows
 * the flag, while getMask stays at BaseEffect's 0 even when a trigger is set.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.base.TypeCode;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.TriggerPair;
import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.sound.BgMusicFilter;

public class MusicEffect extends BaseEffect {
    private String musicPath;
    private String tag;
    private boolean bgMusic;
    private int loopTimes;
    private TriggerPair trigger;

    public MusicEffect(EngineContext context, String name) {
        super(context, name, "music");
    }

    public MusicEffect setMusicPath(String musicPath) {
        this.musicPath = musicPath;
        return this;
    }

    public MusicEffect setLoopTimes(int loopTimes) {
        this.loopTimes = loopTimes;
        return this;
    }

    public MusicEffect setTag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Only the value 1 marks background music; any other integer makes a sound effect.
     */
    public MusicEffect setBgMusic(int bgMusic) {
        // SceneEffect reads the category when this effect is added as a child, so the flag should
        // be set before addChild.
        this.bgMusic = bgMusic == 1 ? true : false;
        return this;
    }

    public MusicEffect setTrigger(TriggerPair trigger) {
        this.trigger = trigger;
        return this;
    }

    @Override
    public IFilter build() {
        // An unset loop count reaches the filter as 0, and an unset tag or trigger as null.
        return new BgMusicFilter(context, musicPath, loopTimes, bgMusic).changeMusic(tag).setNodeTrigger(trigger);
    }

    /**
     * Background music reports 0x20000 and a sound effect 0x10000. Only 0x10000 is what
     * ActionSceneEffect.hasMusic tests.
     */
    @Override
    public long getCategory() {
        return bgMusic ? TypeCode.TYPE_MUSIC_BG : TypeCode.TYPE_MUSIC_EFFECT;
    }
}
