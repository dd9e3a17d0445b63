/*
 * Maps a target class to the Output that produces it. Five classes are registered up front, and
 * any other class is looked up by a naming convention through reflection.
 */
package com.uc.falcon.source;

import android.graphics.Bitmap;

import com.uc.falcon.base.InOut;
import com.uc.falcon.base.Output;
import com.uc.falcon.base.model.FntMap;
import com.uc.falcon.mesh.ModelData;
import com.uc.falcon.source.parser.BitmapOutput;
import com.uc.falcon.source.parser.FntMapOutput;
import com.uc.falcon.source.parser.ObjModelLoader;
import com.uc.falcon.source.parser.StreamOutput;
import com.uc.falcon.source.parser.TextSource;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

public class OutputResolver implements InOut<Class, Output> {


    protected HashMap<Class, Output> outputs = new HashMap<>();

    protected String outputClassFormat = "com.uc.falcon.source.parser.%sOutput";

    @Override
    public Output output(Class cls) {
        return findOutput(cls);
    }

    public OutputResolver() {
        // The reflective lookup would search for StringOutput and ModelDataOutput; these entries
        // send those classes to TextSource and ObjModelLoader instead.
        outputs.put(String.class, new TextSource());
        outputs.put(InputStream.class, new StreamOutput());
        outputs.put(Bitmap.class, new BitmapOutput());
        outputs.put(ModelData.class, new ObjModelLoader());
        outputs.put(FntMap.class, new FntMapOutput());
    }

    public Output findOutput(Class cls) {
        //Falcon 默认的 output 解析器。
        Output output = outputs.get(cls);
        if (output != null) {
            return output;
        }

        // 未注册时按类名约定反射加载解析器。
        String sCls = cls.getSimpleName();
        // Example: FntMap would give com.uc.falcon.source.parser.FntMapOutput; the locale has no
        // effect on a plain %s.
        String className = String.format(Locale.CHINA, outputClassFormat, sCls);

        try {
            Class clazz = Class.forName(className);
            if (clazz != null) {
                // Needs an accessible no-argument constructor, and the instance is not stored in
                // outputs, so every such lookup builds a new one.
                return (Output) clazz.newInstance();
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        // A lookup or instantiation failure prints its trace and yields null.
        return null;
    }

}
