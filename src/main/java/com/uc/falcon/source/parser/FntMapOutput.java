/*
 * Parses a bitmap-font text descriptor into an FntMap. parseFnt reads the file line by line,
 * splits each line on runs of spaces, and routes it by its first token: info lines give padding
 * and spacing, common lines give the texture size, page lines give page files and char lines give
 * glyph rectangles. Each field token is a key=value pair, and unknown keys are ignored. Page file
 * names are resolved against the descriptor's own location, so they can later be loaded with the
 * same prefix.
 */
package com.uc.falcon.source.parser;

import com.uc.falcon.Falcon;
import com.uc.falcon.base.Output;
import com.uc.falcon.base.model.FntMap;
import com.uc.falcon.base.model.Input;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FntMapOutput implements Output {

    @Override
    public Object output(Object input) {
        return parseFnt((Input) input);
    }

    public FntMap parseFnt(Input input) {
        // Opens the descriptor again from the input's string form rather than using any stream
        // InputLoader attached; a null stream makes the method return null.
        InputStream stream = Falcon.load(input.toString(), InputStream.class);
        if (stream != null) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
            String line;
            FntMap fntMap = new FntMap();
            // Reads until end of stream or a read error. Lines whose first token is unknown,
            // including blank lines, are skipped. The reader is not closed here.
            while (true) {
                try {
                    if ((line = bufferedReader.readLine()) != null) {
                        System.out.println("->" + line);
                        // A line with leading spaces yields an empty first token, so like an empty
                        // line it matches no tag.
                        String[] split = line.split(" +");
                        // A non-numeric value makes Integer.valueOf throw NumberFormatException,
                        // and a matched key without '=' throws ArrayIndexOutOfBoundsException; the
                        // IOException handler catches neither, so both leave parseFnt.
                        if ("page".equals(split[0])) {
                            parsePage(input, split, fntMap);
                        } else if ("char".equals(split[0])) {
                            parseChar(split, fntMap);
                        } else if ("common".equals(split[0])) {
                            parseCommon(split, fntMap);
                        } else if ("info".equals(split[0])) {
                            parseInfo(split, fntMap);
                        }

                    } else {
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }

            // After a read error, the map built so far is returned.
            return fntMap;
        }

        return null;
    }

    private void parseInfo(String[] split, FntMap fntMap) {
        for (int i = 1; i < split.length; i++) {
            String[] valueString = split[i].split("=");
            if ("padding".equals(valueString[0])) {
                // Expects four comma-separated numbers: padding=1,2,3,4 sets left 1, top 2, right
                // 3, bottom 4.
                String[] padding = valueString[1].split(",");
                fntMap.paddingLeft = Integer.valueOf(padding[0]);
                fntMap.paddingTop = Integer.valueOf(padding[1]);
                fntMap.paddingRight = Integer.valueOf(padding[2]);
                fntMap.paddingBottom = Integer.valueOf(padding[3]);
            } else if ("spacing".equals(valueString[0])) {
                // Example: spacing=2,1 sets spaceX 2 and spaceY 1.
                String[] spacing = valueString[1].split(",");
                fntMap.spaceX = Integer.valueOf(spacing[0]);
                fntMap.spaceY = Integer.valueOf(spacing[1]);
            }
        }
    }

    /**
     * Only scaleW and scaleH are read from the common line; base and lineHeight keep their default
     * 0 here.
     */
    private void parseCommon(String[] split, FntMap fntMap) {
        for (int i = 1; i < split.length; i++) {
            String[] value = split[i].split("=");
            if ("scaleH".equals(value[0])) {
                fntMap.scaleH = Integer.valueOf(value[1]);
            } else if ("scaleW".equals(value[0])) {
                fntMap.scaleW = Integer.valueOf(value[1]);
            }
        }
    }

    private void parseChar(String[] split, FntMap fntMap) {
        // Fields missing from the line stay 0, so a char line without an id is stored under key 0.
        FntMap.Char aChar = fntMap.new Char();
        for (int i = 1; i < split.length; i++) {
            String[] value = split[i].split("=");
            if ("id".equals(value[0])) {
                aChar.id = Integer.valueOf(value[1]);
            } else if ("x".equals(value[0])) {
                aChar.x = Integer.valueOf(value[1]);
            } else if ("y".equals(value[0])) {
                aChar.y = Integer.valueOf(value[1]);
            } else if ("width".equals(value[0])) {
                aChar.width = Integer.valueOf(value[1]);
            } else if ("height".equals(value[0])) {
                aChar.height = Integer.valueOf(value[1]);
            } else if ("xoffset".equals(value[0])) {
                aChar.xoffset = Integer.valueOf(value[1]);
            } else if ("yoffset".equals(value[0])) {
                aChar.yoffset = Integer.valueOf(value[1]);
            } else if ("xadvance".equals(value[0])) {
                aChar.xadvance = Integer.valueOf(value[1]);
            } else if ("page".equals(value[0])) {
                aChar.page = Integer.valueOf(value[1]);
            } else if ("chnl".equals(value[0])) {
                aChar.chnl = Integer.valueOf(value[1]);
            }
        }

        // SparseArray.put replaces an earlier glyph with the same id, so the last line wins.
        fntMap.chars.put(aChar.id, aChar);
    }

    private void parsePage(Input input, String[] split, FntMap fntMap) {
        FntMap.Page page = fntMap.new Page();

        for (int i = 1; i < split.length; i++) {
            String[] value = split[i].split("=");
            if ("id".equals(value[0])) {
                page.id = Integer.valueOf(value[1]);
            } else if ("file".equals(value[0])) {
                // 页面文件相对于 fnt 文件所在目录
                int i1 = input.toString().lastIndexOf("/");
                page.file = input.toString().substring(0, i1 + 1) + value[1].replaceFirst("\\./", "");

            }

        }

        // Stored under the page id, or 0 if the line has none; a duplicate id overwrites the
        // earlier page.
        fntMap.pages.put(page.id, page);
    }
}
