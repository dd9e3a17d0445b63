/*
 * Holds the state shared by the combiner and its decode thread: input paths, GL context and decode
 * texture, the current source, the frame handshake and the output size.
 */
package com.garbeto.media.shortvideo.combine.varity;

import android.os.Handler;
import android.view.Surface;

import com.garbeto.media.opengl.EglCore;
import com.garbeto.media.opengl.OesSurfaceTexture;
import com.garbeto.media.shortvideo.source.VideoSource;

import java.util.List;

class CombineBase {
    protected List<String> inputPaths;
    protected EglCore eglCore;
    protected OesSurfaceTexture outputTexture;
    protected Handler decodeHandler;
    protected Surface surface;
    protected VideoSource source;
    /**
     * waitForFrame blocks on this lock until frameReady is true, then clears it.
     */
    protected Object lock;
    protected boolean frameReady;
    protected int width;
    protected int height;
    protected boolean cancelled;
    protected DecodeThread decodeThread;
}
