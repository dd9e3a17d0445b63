/*
 * Upper-case enum constants naming common video and picture file extensions.
 */
package com.calbenor.base.util;

public class FileExt {
    public enum Video{
        AVI,RMVB,RM,DIVX,MPG,MPEG,WMV,MP4,MKV
    }
    public enum Picture{
        BMP,JPG,JPEG,PNG,GIF,SVG,WEBP
    }
}
