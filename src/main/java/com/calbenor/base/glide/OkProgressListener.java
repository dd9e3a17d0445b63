/*
 * Callback that receives byte progress for one load: bytes read, total, percent and whether it is
 * done.
 */
package com.calbenor.base.glide;

public interface OkProgressListener {
    void update(long read, long total, float percent, boolean done);
}
