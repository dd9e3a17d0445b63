/*
 * Reads the size, duration and frame count of a video file through VideoSource.
 */
package com.garbeto.media.facade;

import com.garbeto.media.annotation.GarbeToAPI;
import com.garbeto.media.shortvideo.source.VideoSource;

@GarbeToAPI
public class VideoInfoReader {

    private VideoSource reader;

    public VideoInfoReader(String path){
        // A failure to open the file is only printed. The reader then stays null and every getter
        // returns 0, so 0 can mean an unreadable file or a real zero.
        try {
            reader = new VideoSource(path, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getWidth(){
        if (reader == null){
            return 0;
        }
        return reader.getWidth();
    }

    public int getHeight(){
        if (reader == null){
            return 0;
        }
        return reader.getHeight();
    }

    public long getDuration(){
        if (reader == null){
            return 0;
        }
        return reader.getDuration();
    }

    public int getFrameCount(){
        if (reader == null){
            return 0;
        }
        return reader.getFrameCount();
    }
}
