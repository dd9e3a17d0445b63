/*
 * Holds a parsed bitmap-font descriptor: texture size, padding and spacing, plus pages and glyphs
 * kept in SparseArrays keyed by their ids, as filled by FntMapOutput.
 */
package com.uc.falcon.base.model;

import android.util.SparseArray;

public class FntMap {

    //scaleW. Texture width
    public int scaleW;
    //scaleH. Texture height
    public int scaleH;
    public int base;
    public int lineHeight;
    public int spaceX;
    public int spaceY;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public SparseArray<Page> pages = new SparseArray();
    public SparseArray<Char> chars = new SparseArray<>();


    /**
     * An inner, non-static class, so each instance needs an enclosing FntMap, as in fntMap.new
     * Char().
     */
    public class Char {

        public int id;
        public int x;
        public int y;
        public int width;
        public int height;
        public int xoffset;
        public int yoffset;
        public int xadvance;
        public int page;
        public int chnl;
    }

    /**
     * Also inner; file holds the page image path already resolved against the descriptor's
     * location.
     */
    public class Page {
        public int id;
        public String file;
    }
}
