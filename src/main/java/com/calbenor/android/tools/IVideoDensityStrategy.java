package com.calbenor.android.tools;

import com.calbenor.android.base.basefragment.model.detail.IVideoSource;

public interface IVideoDensityStrategy {
    /**
     * Picks a play URL and density; context only labels log output.
     */
    DensityChoice select(IVideoSource source, String context);
}
