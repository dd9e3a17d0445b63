/*
 * Fragment program whose GLSL is read from a path, optionally stored in a shifted-character form
 * that decode reverses, while the vertex stage and base names come from TextureProgram. setEncoded
 * must be called before compile, because getFragment reads the flag only when the program is
 * built. After linking it registers uLocal and then uParam0 up to uParam(count-1).
 */
package com.uc.falcon.graphics.program;

import com.uc.falcon.Falcon;
import com.uc.falcon.context.EngineContext;

import java.io.IOException;
import java.io.StringReader;

public class EncodedProgram extends TextureProgram {
    private EngineContext loader;
    private String path;
    private boolean encoded;
    private int paramCount;
    public EncodedProgram(EngineContext loader,String path,int count) {
        this.loader = loader;
        this.path = path;
        this.paramCount = count;
    }

    public void setEncoded(boolean encoded) {
        this.encoded = encoded;
    }

    @Override
    protected void onProgramCompileSuccess(int programId) {
        super.onProgramCompileSuccess(programId);
        uniforms.addKey(programId, "uLocal");
        for(int i = 0; i < paramCount; i++) {
            uniforms.addKey(programId,"uParam"+ i);
        }
    }

    // Each source char is stored as (c * 3 + 21).
    private String decode(String source) throws IOException {
        // Reads one char at a time until -1; for example, a stored code of 237 gives (237 - 21) /
        // 3 = 72.
        StringReader read = new StringReader(source);
        StringBuilder builder = new StringBuilder();
        for(;;) {
            int index = read.read();
            if(index == -1) {
                break;
            }
            index -=21;
            builder.append((char)(index/3));
        }
        return builder.toString();
    }
    @Override
    protected String getFragment() {
        // If decoding throws, or the plain load yields null, the inline TextureProgram fragment is
        // used instead.
        if(encoded) {
            try {
              return this.decode(Falcon.load(path,String.class));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            String glsl = Falcon.load(path,String.class);
            if(glsl == null) {
                return super.getFragment();
            } else {
                return glsl;
            }
        }
        return super.getFragment();
    }
}
