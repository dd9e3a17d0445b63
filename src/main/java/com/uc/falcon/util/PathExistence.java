/*
 * Reports whether a path exists after Input has classified it as a file or an asset. Files are
 * checked with File.exists; assets are first opened as a file and, if that fails, listed as a
 * directory that must have at least one entry. Any other type, or a missing AssetManager, gives
 * false.
 */
package com.uc.falcon.util;

import android.content.res.AssetManager;

import com.uc.falcon.Falcon;
import com.uc.falcon.base.model.Input;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PathExistence {

    public static boolean exists(String path) {
        Input input = new Input(path);
        if (input.getType() == Input.Type.FILE) {
            File file = new File(input.getValue());
            return file.exists();
        } else if (input.getType() == Input.Type.ASSET) {
            AssetManager manager = Falcon.getAssets();
            if (manager != null) {
                try {
                    InputStream is = manager.open(input.getValue());
                    if (is != null) {
                        is.close();
                        return true;
                    }
                } catch (IOException e) {
                    /* try  directory */
                    try {
                        String[] listFiles = manager.list(input.getValue());
                        // An empty asset directory therefore reports false.
                        if (listFiles != null && listFiles.length > 0) {
                            return true;
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return false;
    }
}
