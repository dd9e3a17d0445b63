/*
 * A process-wide singleton that pulls one thumbnail frame from a video file on a background
 * scheduler thread and hands it to a callback on that same thread. When no frame can be decoded,
 * it substitutes a bundled placeholder image. All tasks share one MediaMetadataRetriever field:
 * setDataSource creates and assigns it, the extraction helpers read it, and release frees it and
 * sets it to null, so each task runs these in that order. Any failure reaches the callback as
 * null.
 */
package com.ali.android.record.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.ali.android.R;
import com.calbenor.base.util.thread.BackgroundScheduler;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class NemoMediaExtractor {

	public interface Callback {
		/**
		 * 提取到帧后回调
		 * @param bitmap 提取到的帧,如果提取不到返回null
		 */
		void onFrameExtracted(Bitmap bitmap);
	}

	/**
	 * volatile so the double-checked locking in getInstance never publishes a partly constructed
	 * instance to another thread.
	 */
	private static volatile NemoMediaExtractor sInstance;

	private MediaMetadataRetriever retriever;

	private LruCache<String, Bitmap> bitmapCache;

	private List<Runnable> pendingTasks;

	private NemoMediaExtractor() {
		initialize();
	}

	public static NemoMediaExtractor getInstance() {
		if (sInstance == null) {
			synchronized (NemoMediaExtractor.class) {
				if (sInstance == null) {
					sInstance = new NemoMediaExtractor();
				}
			}
		}
		return sInstance;
	}

	private void initialize() {
		pendingTasks = new ArrayList<Runnable>();
		// 10 MB
		final int cacheSize = 10 * 1024 * 1024;
		// sizeOf counts bytes, so the 10 MB limit holds about two 720x1280 ARGB_8888 bitmaps of
		// 3,686,400 bytes each; getByteCount needs API 12, hence the annotation.
		bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public void extractFrameAsync(final Context context, final String path, final Callback callback) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					setDataSource(path);
					Bitmap bitmap = extractFrame(-1);
					if (bitmap == null) {
						try {
							bitmap = BitmapFactory.decodeResource(context.getResources(),
									R.drawable.ugc_icon_no_thumbnail);
						} catch (Throwable e) {
						}
						if (bitmap == null) {
							if (callback != null) {
								callback.onFrameExtracted(null);
							}
							return;
						}
					}
					if (callback != null) {
						callback.onFrameExtracted(bitmap);
					}
				} catch (Throwable e) {
					if (callback != null) {
						callback.onFrameExtracted(null);
					}
				} finally {
					release();
				}
			}
		};
		BackgroundScheduler.getInstance().post(task);
	}

	/**
	 * Tries three times, moving 100,000 microseconds later each round, so with timeUs -1 the times
	 * are -1, 99,999 and 199,999. Each try runs all three seek options, and if all of them fail,
	 * getFrameAtTime(-1) is the last attempt.
	 */
	private Bitmap extractFrame(long timeUs) {
		Bitmap bitmap = null;
		int retryCount = 3;
		while (retryCount > 0 && retriever != null) {
			bitmap = extractFrameWithOptions(timeUs);
			if (bitmap != null) {
				break;
			}
			timeUs = timeUs + 100000;
			retryCount--;
		}
		if (bitmap == null) {
			if (retriever != null) {
				bitmap = retriever.getFrameAtTime(-1);
			}
		}
		return bitmap;
	}

	/**
	 * Asks for the closest frame first, then the nearest sync frame before the requested time,
	 * then the nearest one after it.
	 */
	private Bitmap extractFrameWithOptions(long timeUs) {
		Bitmap bitmap = null;
		bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
		if (bitmap == null && retriever != null) {
			bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
		}
		if (bitmap == null && retriever != null) {
			bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_NEXT_SYNC);
		}
		return bitmap;
	}

	public boolean setDataSource(final String path) {
		try {
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(path);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void release() {
		try {
			retriever.release();
			retriever = null;
			for (int i = 0; i < pendingTasks.size(); i++) {
				BackgroundScheduler.getInstance().cancel(pendingTasks.get(i));
			}
			pendingTasks.clear();
		} catch (Throwable e) {
		}
	}


}
