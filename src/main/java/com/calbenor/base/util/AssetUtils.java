/*
 * Resolves a channel identifier. It prefers the value cached in RunTime under "channel_id",
 * otherwise taking the first line of the bid.txt asset and storing it back so later calls skip the
 * asset read. readAssetLine does the asset reading and returns null when the context is missing or
 * the file can't be opened.
 */
package com.calbenor.base.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetUtils {
    public static String getChannelId(){
        String id = RunTime.getValue("channel_id");
        if(!TextUtils.isEmpty(id)){
            return id;
        }

        String bid = readAssetLine(AppHolder.getContext(),"bid.txt");
        if(!TextUtils.isEmpty(bid)){
            RunTime.setValue("channel_id",bid);
            return bid;
        }

        // Neither source gave a value, so an empty string is returned and nothing is cached.
        return "";
    }

    public static String readAssetLine(Context ctx, String fileName) {
        if(ctx == null){
            return null;
        }

        AssetManager am = ctx.getAssets();

        InputStream is = null;
        InputStreamReader reader = null;
        BufferedReader br = null;
        String ret = null;
        try {
            is = am.open(fileName);
            reader = new InputStreamReader(is);
            br = new BufferedReader(reader, 64);
            // Only the first line is returned, and readLine gives null for an empty asset.
            ret = br.readLine();
            is.close();
            return ret;
        } catch (IOException e) {
        }

        // only reached on failure: release whatever was opened
        if (br != null) {
            try {
                br.close();
            } catch (IOException e) {
            }
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        // If only the close after a successful read threw, ret still holds the line and is
        // returned here after cleanup.
        return ret;
    }
}
