/*
 * Opens an InputStream for an Input according to its type: a file on disk, the value's bytes for
 * STRING, the already attached stream for STREAM, or an asset through Falcon's AssetManager.
 * Failures are reported through Falcon.report and give null.
 */
package com.uc.falcon.source.parser;

import android.content.res.AssetManager;

import com.uc.falcon.Falcon;
import com.uc.falcon.State;
import com.uc.falcon.base.ILogger;
import com.uc.falcon.base.IReporter;
import com.uc.falcon.base.Output;
import com.uc.falcon.base.model.Input;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class StreamOutput implements Output {
    @Override
    public Object output(Object input) {
        return openStream((Input) input);
    }

    public InputStream openStream(Input input) {
        try {
            Falcon.log(ILogger.DEBUG, "source", "input path->" + input.getValue());
            switch (input.getType()) {
                case FILE:
                    File file = new File(input.getValue());
                    if (file.exists()) {
                        return new FileInputStream(file);
                    }

                    // A file that does not exist returns null without a report.
                    return null;
                case STRING:
                    // getBytes encodes with the platform default charset.
                    return new ByteArrayInputStream(input.getValue().getBytes());
                case STREAM:
                    return input.getData();
                case ASSET:
                    AssetManager assetManager = Falcon.getAssets();
                    if (assetManager != null) {
                        return assetManager.open(input.getValue());
                    }
                    break;
                // DEVICE reaches this branch and gets null.
                default:
                    return null;
            }
            // 无 AssetManager 时按字符串内容输出
            return new ByteArrayInputStream(input.getValue().getBytes());
        } catch (FileNotFoundException e) {
            // The report carries the full prefixed input string as its detail; other IO errors
            // carry the exception message instead.
            Falcon.report(IReporter.ACTION_ERROR_REPORT, State.ERR_RESOURCE_MISSING, "file not found " + input.getValue(), input.toString());
        } catch (IOException e) {
            //open asset 异常
            Falcon.report(IReporter.ACTION_ERROR_REPORT, State.ERR_IOEXCEPTION, "file not found", e.getMessage());
        }

        return null;
    }
}
