/*
 * Creates ITranscoder instances backed by Mp4CutTranscoder. CutTranscoder passes each setting on
 * unchanged and maps the transcoder's listener events onto ITranscodeCallback, with errors
 * reported as onCancel. It starts the transcoder only when prepare succeeds.
 */
package com.garbeto.media.facade.transcode;

import android.content.Context;

import com.garbeto.media.shortvideo.transcode.cut.Mp4CutTranscoder;

public class TranscoderFactory {

    public static ITranscoder create(Context context) {
        return new CutTranscoder(context);
    }

    /**
     * Runs the job on Mp4CutTranscoder.
     */
    private static class CutTranscoder implements ITranscoder {
        private final Mp4CutTranscoder transcoder;
        /**
         * Read from the transcoder's listener, and events are dropped while it is null.
         */
        private ITranscodeCallback callback;

        CutTranscoder(Context context) {
            transcoder = new Mp4CutTranscoder(context);
            transcoder.setListener(new Mp4CutTranscoder.OnTranscodeListener() {
                @Override
                public void onProgress(int progress) {
                    // Read once into a local, so a callback cleared between the null check and the
                    // call cannot cause a NullPointerException.
                    ITranscodeCallback target = callback;
                    if (target != null) {
                        target.onProgress(progress);
                    }
                }

                @Override
                public void onError() {
                    // ITranscodeCallback has no error event, so errors reach the callback as
                    // onCancel.
                    onInterrupted();
                }

                @Override
                public void onFinished() {
                    ITranscodeCallback target = callback;
                    if (target != null) {
                        target.onFinish();
                    }
                }

                @Override
                public void onInterrupted() {
                    ITranscodeCallback target = callback;
                    if (target != null) {
                        target.onCancel();
                    }
                }
            });
        }

        @Override
        public void setPath(String inputPath, String outputPath) {
            transcoder.setPaths(inputPath, outputPath);
        }

        @Override
        public void setTime(long startUs, long endUs, boolean singleRange) {
            transcoder.setCutRange(startUs, endUs, singleRange);
        }

        @Override
        public void setMaxSize(int width, int height) {
            transcoder.setSize(width, height);
        }

        @Override
        public void setMaxBitrate(int bitrate) {
            transcoder.setMaxBitrate(bitrate);
        }

        @Override
        public void setTranscodeCallback(ITranscodeCallback callback) {
            this.callback = callback;
        }

        @Override
        public int start() {
            // Only 10000 starts the job. Any other code, such as 10001 for a bad path, goes back
            // to the caller without start being called.
            int result = transcoder.prepare();
            if (result == 10000) {
                transcoder.start();
            }
            return result;
        }

        @Override
        public void stop() {
            transcoder.stop();
        }
    }
}
