/*
 * Static helpers shared by the player tests: popular fetches the server's feed over HTTP,
 * serverCard searches a view tree for a feed card whose title matches an entry of that feed, and
 * giveSurfaces gives waiting TextureViews a surface and tells their listeners. Tests call popular
 * first to learn what the server serves, then use the other two inside Idle.until conditions,
 * since the views they inspect appear and change over several main-looper passes.
 */
package com.calbenor.android.detail;

import android.graphics.SurfaceTexture;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.vaka.video.R;
import com.calbenor.android.adapter.UgcVideoViewHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * What the player tests need from outside the app: the server replacement's popular feed as it
 * answers now, the feed card that shows one of its videos, and the surfaces a phone's render
 * thread hands to TextureViews once they are drawn (Robolectric draws nothing, so without this no
 * video opens).
 */
public final class PlayerHost {
    private PlayerHost() {
    }

    /** The entries (videoDetail, userDetail) of the server's first popular page, for no viewer. */
    public static JSONArray popular(String server) throws IOException {
        // A plain GET on the feed path with no user parameters, read whole and decoded as UTF-8;
        // the try closes the stream even when parsing throws.
        try (InputStream in = new URL(server + "/gateway/homepage/v1/popular").openStream()) {
            // Only the data array is kept; the rest of the reply is dropped.
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data");
        }
    }

    /**
     * The first feed card on screen under view that shows one of the given server entries (the
     * home feed may open with the app's preset card); null while there is none.
     */
    public static UgcVideoViewHolder serverCard(View view, JSONArray served) {
        // A RecyclerView's attached children are checked directly rather than searched deeper, so
        // only bound holders on screen count, and holders of other types are skipped.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
                if (holder instanceof UgcVideoViewHolder) {
                    String title = ((TextView) holder.itemView.findViewById(R.id.tv_video_title)).getText().toString();
                    for (int v = 0; v < served.size(); v++) {
                        // Titles must match exactly; the first on-screen card, in child order,
                        // that matches any served entry wins.
                        if (title.equals(served.getJSONObject(v).getJSONObject("videoDetail").getString("title"))) {
                            return (UgcVideoViewHolder) holder;
                        }
                    }
                }
            }
        } else if (view instanceof ViewGroup) {
            // Other groups are searched depth first, child by child, stopping at the first hit.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                UgcVideoViewHolder card = serverCard(((ViewGroup) view).getChildAt(i), served);
                if (card != null) {
                    return card;
                }
            }
        }
        return null;
    }

    /** Makes the surface of every TextureView under view available that is not yet; returns true. */
    public static boolean giveSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            // Only views not yet available and with a listener get a surface, so repeated calls
            // from polling loops never give a view a second surface or one nobody waits for.
            if (!texture.isAvailable() && texture.getSurfaceTextureListener() != null) {
                SurfaceTexture surface = new SurfaceTexture(0);
                texture.setSurfaceTexture(surface);
                // The listener is told the surface is 320 by 480; nothing is ever drawn into it.
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 480);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
        // Always true, so the call can sit in an && chain inside a condition without changing its
        // outcome.
        return true;
    }
}
