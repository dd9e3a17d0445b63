/*
 * Decodes a Bitmap from an Input that is already STREAM, which InputLoader makes of file and asset
 * inputs; any other type yields null.
 */
package com.uc.falcon.source.parser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.uc.falcon.base.Output;
import com.uc.falcon.base.model.Input;

/**
 * 输出Bitmap
 * 需要提供 STREAM 类型的输入
 */
public class BitmapOutput implements Output {


    @Override
    public Object output(Object input) {
        return decodeBitmap((Input) input);
    }

    public Bitmap decodeBitmap(Input input) {
        if (input.getType() == Input.Type.STREAM) {
            return BitmapFactory.decodeStream(input.getData());
        }
        return null;
    }
}
