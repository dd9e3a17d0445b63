package com.uc.falcon.source.parser;

import com.uc.falcon.Falcon;
import com.uc.falcon.base.ILogger;
import com.uc.falcon.base.Output;
import com.uc.falcon.base.model.Input;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class TextSource implements Output {

    @Override
    public Object output(Object obj) {
        return readText((Input) obj);
    }


    public String readText(Input input){
        // STRING returns the value as is. STREAM is decoded as UTF-8. Anything else is loaded by
        // its path, and null is returned if nothing is found there.
        switch (input.getType()){
            case STRING:
                return input.getValue();
            case STREAM:
                return readLegacy(input.getData());
            default:
                InputStream stream = Falcon.load(input.toString(), InputStream.class);
                if(stream != null)
                    return readStream(stream);
                else return null;
        }
    }

    @Deprecated
    private String readLegacy(InputStream stream){
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            for (int n; -1 != (n = stream.read(buf));) {
                // The bytes are decoded once at the end, so a character split across chunks stays
                // whole.
                builder.write(buf, 0, n);
            }
            return builder.toString("UTF-8");
        }catch (Exception e){
            // Any read failure yields null rather than partial text.
            return null;
        }
    }

    private String readStream(InputStream source){
        // Decoding is always UTF-8 here, regardless of the platform default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(source, Charset.forName("UTF-8")));
        StringBuilder builder = new StringBuilder();

        try {
            char[] chars = new char[8192];
            for (int n; (n = reader.read(chars)) > 0;) {
                builder.append(chars, 0, n);
            }
        }catch (IOException e) {
            e.printStackTrace();
            Falcon.log(ILogger.ERROR, "source", "Read Stream Error:" + e.getMessage());
            return null;
        }

        return builder.toString();
    }


}
