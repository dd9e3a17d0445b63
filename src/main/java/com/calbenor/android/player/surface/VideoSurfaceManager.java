/*
 * Manages one video rendering view for a media player: it builds a SurfaceView-based or
 * TextureView-based view (or none), gives the player that view's surface or holder, and sizes the
 * view. It registers itself as the view's callback, so surface lifecycle events and measurement
 * come back here and are answered from the provider callback's video size and core type.
 * createSurfaceView must run before attachToPlayer and the sizing methods, which do nothing
 * without a view. Measuring either fills the width (fitXY) or keeps the aspect ratio for core
 * types 0 and 2. setScaleType and setDisplayMode instead set layout params from the screen size.
 */
package com.calbenor.android.player.surface;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calbenor.android.player.adapter.IMediaPlayer;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.log.DebugLog;

public class VideoSurfaceManager implements SurfaceViewCallBack
{
	/**
	 * Source of the video width, height and core type; while it is null the getters return -1 and
	 * most methods return early.
	 */
	private SufaceProviderCallback providerCallback;	// Provider提供的播放器内核信息
	/**
	 * Height chosen by the last applyLayout; scale type 4 reuses it only when it is positive.
	 */
	private int lastHeight;
    private String tag = "VMatePlayer_" + VideoSurfaceManager.class.getSimpleName();

	// 0:SurfaceView 1:TextureView 2:不创建视图
	private int surfaceType 	= 0;
	/**
	 * Null until createSurfaceView builds a view.
	 */
	private ISurfaceView surfaceView = null;

    //0:正常 1:全屏 2:最佳显示 3:等比缩放全屏 4:无边
	private int scaleType = 1;
	/**
	 * When true, onMeasure uses measureFitXY whatever the core type.
	 */
	private boolean fitXY = false;
	private Context context;
	
	public VideoSurfaceManager(Context context)
	{
		this.context = context;
	}
	
	public void setProviderCallback(SufaceProviderCallback providerCallback)
	{
		this.providerCallback = providerCallback;
	}
	
	/**
	 * Values outside 0..2 take the default branch, the same as 0. surfaceType records the kind
	 * actually built, because type 1 falls back to a SurfaceView below API 14, and attachToPlayer
	 * switches on it.
	 */
	public ISurfaceView createSurfaceView(int sType)
	{
		switch(sType)
		{
			default:
			case 0:
				surfaceType		= 0;
				surfaceView = new VideoSurfaceView(context);
				
				break;
				
			case 1:
			{
				if (android.os.Build.VERSION.SDK_INT >= 14)
				{
					surfaceType = 1;
					surfaceView = new VideoTextureView(context);
				}
				else
				{
					surfaceType		= 0;
					surfaceView = new VideoSurfaceView(context);
				}
			}
				break;
				
			// Type 2 builds no view here.
			case 2:
				surfaceType		= 2;
				break;
		}
		
		DebugLog.debug(tag, "surfaceType = " + sType + " SURFACE_TYPE = " + surfaceType);
		if (null != surfaceView)
		{
			// Registering this manager routes lifecycle events and onMeasure back into it.
			surfaceView.setCallBack(this);
		}
		return surfaceView;
	}
	
	/**
	 * A TextureView passes its Surface through setSurface, skipped while getSurface returns null.
	 * A SurfaceView passes its holder. Type 2 attaches nothing. Exceptions thrown by the player
	 * propagate to the caller.
	 */
	public void attachToPlayer(IMediaPlayer player) throws Exception
	{
		if (null == player || null == surfaceView)
    		return; 
    	
    	switch(surfaceType) 
    	{
			case 1:
				Surface surface = surfaceView.getSurface();
				if(null != surface)
				{
					player.setSurface(surface);
				}
				
				break;
				
			case 0:
				player.setDisplay(surfaceView.getSurfaceHolder());
				break;

			default:
				break;
		}
	}
	
	/**
	 * The sizing and attach methods return early once surfaceView is null.
	 */
	public void release()
	{
		this.context 	= null;
		this.surfaceView = null;
		this.providerCallback	= null;
	}
	
	public void setFitXY(boolean fit)
	{
	    this.fitXY = fit;
	}
	
	//相关从播放器内核才能得知
	@Override
	public int getCoreType()
	{
		// -1 means no provider is set.
		return null != providerCallback ? providerCallback.getCoreType() : -1;
	}
	
	@Override
	public int getVideoWidth()
	{
		return null != providerCallback ? providerCallback.getVideoWidth() : -1;
	}
	
	@Override
	public int getVideoHeight()
	{
		return null != providerCallback ? providerCallback.getVideoHeight() : -1;
	}
	
	@Override
	public void onSurfaceChanged()
	{
		if(null != providerCallback)
		{
			providerCallback.onSurfaceChanged();
		}
	}
	
	@Override
	public void onSurfaceCreated()
	{
		if(null != providerCallback)
		{
			providerCallback.onSurfaceCreated();
		}
	}
	
	@Override
	public void onSurfaceDestroyed()
	{
		if(null != providerCallback)
		{
			providerCallback.onSurfaceDestroyed();
		}
	}
	
	@Override
	public boolean onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	    // Returns true only when this manager has set the measured dimension itself. Without
	    // fitXY, core types other than 0 and 2 return false and set nothing.
	    if (null == providerCallback || null == surfaceView) //应该是内部调用这个，所以不会为null
	        return false;

		DebugLog.debug(tag, "onMeasure widthMeasureSpec = " + widthMeasureSpec + " heightMeasureSpec = " + heightMeasureSpec);
	    
	    // 如果不适用播放器拉伸画面，默认布局改如下，视频窗口能充满全屏
	    if (fitXY)
	    {
	    	return measureFitXY(widthMeasureSpec, heightMeasureSpec);
	    }
	    
		// 只有内核类型0和2由这里保持比例
		int coreType = providerCallback.getCoreType();
		if (0 == coreType || 2 == coreType)
		{
			return measureKeepAspectRatio(widthMeasureSpec, heightMeasureSpec);
		}
			
		return false;
	}
	
	/** 
	 * 视频层宽度撑满，高度按比例（不超过可用高度）
	 * @param widthMeasureSpec
	 * @param heightMeasureSpec
	 */
	private boolean measureFitXY(int widthMeasureSpec, int heightMeasureSpec)
	{
	    if (null == providerCallback || null == surfaceView) 
	    {
	    	return false;
	    }
	    DebugLog.debug(tag, "onMeasureFitXY");
		
		int videoWidth 	= providerCallback.getVideoWidth();
		int videoHeight 	= providerCallback.getVideoHeight();
		// getDefaultSize takes the spec size for AT_MOST and EXACTLY, and the video size for
		// UNSPECIFIED.
		int width 		= View.getDefaultSize(videoWidth, widthMeasureSpec);
        int height 		= View.getDefaultSize(videoHeight, heightMeasureSpec);
        // The measured size is the full spec size. The aspect-correct height goes into the layout
        // params instead.
        surfaceView.setMeasuredDimensionX(width, height);
        
        if(width > 0 && height > 0 && videoWidth > 0 && videoHeight > 0)
        {
            int widthSpecSize   = width;
            int heightSpecSize  = height;
        	// For example, a 1080x1920 spec with 1280x720 video gives 720*1080/1280 = 607, which
        	// is under 1920 and kept. With 720x1280 video in 1080x1600, 1920 is clamped to 1600.
        	height              = (int) (videoHeight * widthSpecSize * 1.0f / videoWidth);
            if(height > heightSpecSize)
            {
                height = heightSpecSize;
            }
            
            width = widthSpecSize;
            setLayoutSize(width, height);
        }
        
        return true;
	}
	
	/**
	 * 保持宽高比,显示画面内容
	 *  覆盖view的onMeasure，使用好保持比例的宽高,类似Full模式，会压缩
	 **/
	private boolean measureKeepAspectRatio(int widthMeasureSpec, int heightMeasureSpec) 
	{
	    if (null == providerCallback || null == surfaceView) 
	    {
	    	return false;
	    }
	    
		int videoWidth = providerCallback.getVideoWidth();
		int videoHeight = providerCallback.getVideoHeight();

        int width = View.getDefaultSize(videoWidth, widthMeasureSpec);
        int height = View.getDefaultSize(videoHeight, heightMeasureSpec);
        
		// With an unknown video size (0 or less), the getDefaultSize values stand.
		if (videoWidth > 0 && videoHeight > 0) { 
		 
		   int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
		   width = View.MeasureSpec.getSize(widthMeasureSpec);
		   int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
		   height = View.MeasureSpec.getSize(heightMeasureSpec);
		 
		   // When both sizes are fixed, the video is fitted inside the box and one side shrinks.
		   if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {
		    // the size of the surface is known 
		    // 指定了宽高，视频小了补黑边，视频大了则压缩
		    int widthTemp 	= videoWidth * height;
		    // Comparing videoWidth*height with width*videoHeight compares the two ratios without
		    // division. For a 1080x1080 box and 1280x720 video, 1382400 > 777600, so height =
		    // 777600/1280 = 607.
		    int heightTemp 	= width * videoHeight;
		    
		    
		    // for compatibility, we adjust size based on aspect ratio 
		    if (widthTemp < heightTemp) 
		    { 
		    	// 太高了，变窄 
		    	width = widthTemp / videoHeight; 
		    } 
		    else if (widthTemp > heightTemp) 
		    { 
		    	// 太宽了，变矮 
		    	height = heightTemp / videoWidth; 
		    } 
		   } 
		   else if (widthSpecMode == View.MeasureSpec.EXACTLY) 
		   { 
		    	// only the width is fixed, adjust the height to match aspect ratio 
		    	// 整个控制的宽度固定,调整高度
		    	int heightTemp = width * videoHeight / videoWidth; 
		    	
		    	// 超出最大高度时保持可用高度
		    	if (heightSpecMode != View.MeasureSpec.AT_MOST || heightTemp <= height) 
		    	{ 
			    	// An AT_MOST cap wins when it is exceeded. For example, width 1080 with
			    	// AT_MOST 500 and 16:9 video gives 607 > 500, so the height stays 500.
			    	height = heightTemp; 
		    	} 
		   } 
		   else if (heightSpecMode == View.MeasureSpec.EXACTLY) 
		   { 
		    // only the height is fixed, adjust the width to match aspect ratio 
		    	int widthTemp = height * videoWidth / videoHeight; 
			    
			    // 超出最大宽度时保持可用宽度
			    if (widthSpecMode != View.MeasureSpec.AT_MOST || widthTemp <= width) 
			    { 
				    width = widthTemp; 
			    } 
		   } 
		   else 
		   {
			    // neither the width nor the height are fixed, try to use actual video size 
			    // 视频的size
			    int widthTemp;
			 
			    // This starts from the native size and shrinks it to fit the height, then the
			    // width. For example, 1920x1080 video under AT_MOST 1080x800 gives widthTemp 1422
			    // > 1080, so height = 1080*1080/1920 = 607 and width = 1080.
			    if (heightSpecMode == View.MeasureSpec.AT_MOST && videoHeight > height) 
			    { 
				    // too tall, decrease both width and height 
				    widthTemp = height * videoWidth / videoHeight; 
			    } 
			    else
			    {
				    widthTemp = videoWidth; 
				    height = videoHeight; 
			    }
			    
			    if (widthSpecMode == View.MeasureSpec.AT_MOST && widthTemp > width) 
			    { 
				    // too wide, decrease both width and height 
				    height = videoHeight * width / videoWidth; 
			    } 
			    else
			    {
				    width = widthTemp;
			    }
		   } 
		} 
		
	    DebugLog.debug(tag, "onMeasureKeepAspectRatio width = " + width + " height = " + height);
        surfaceView.setMeasuredDimensionX(width, height);
        
        return true;
	}
	
    /**
     * 设置展示大小
     * @param width
     * @param height
     */
    public void setLayoutSize(int width, int height) 
    {
        if(null == surfaceView)
        {
        	return;
        }
    	
    	// Expects the view to already have layout params, since params is used without a null
    	// check.
    	View surface = surfaceView.getSurfaceView();
    	if(null == surface)
    	{
    		return ;
    	}
  
		ViewGroup.LayoutParams params = surface.getLayoutParams();
		params.height = height;
		params.width = width;
		surface.setLayoutParams(params);
	}
	
	/** 设定显示宽高
	 * 
	 * @param resolution 原始宽高比
	 * @param videoWidth 实际视频宽度
	 * @param videoHeight 实际视频高度
	 * @param sysWHRatio 原始视频宽高比
	 */
    private void applyLayout(float resolution, int videoWidth, int videoHeight, float sysWHRatio)
    {
        // On-screen size comes from the screen size and resolution (a width/height ratio); a
        // resolution of 0.01 or less is replaced by sysWHRatio. The buffer size is set separately
        // by setFixedSize.
        if(null == surfaceView)
        {
        	return;
        }
    	
    	View surface = surfaceView.getSurfaceView();
    	if(null == surface)
    	{
    		return ;
    	}
    	
		ViewGroup.LayoutParams params = surface.getLayoutParams();
		
		int displayWidth = ActivityUtils.getScreenWidth(context);
		int displayHeight = ActivityUtils.getScreenHeight(context);
		
		float displayWHRatio = 1.0f * displayWidth / displayHeight;
		
		if (resolution <= 0.01f) 
		{
			resolution = sysWHRatio;
		}
		
		surfaceView.setSurfaceWidth(videoWidth);
		surfaceView.setSurfaceHeight(videoHeight);
		
		// 这几个数据都是控件的宽高数据.需要根据不同的缩放规则设置窗口表面的宽高。
		if (scaleType == 0 && videoWidth < displayWidth && videoHeight < displayHeight) 
		{
			// 竖屏原始大小（竖屏）
			params.width = (int) (videoHeight * resolution);
			// Only a video smaller than the screen both ways reaches this branch; others go to the
			// last branch.
			params.height = videoHeight;
		} 
		else if (scaleType == 3)
		{
			// 等比全屏
			if (displayWHRatio > resolution) 
			{
				// 屏幕更宽，宽撑满
				params.width = displayWidth;
			} else {
				// Fills the screen and overflows one side. For example, a 1080x1920 screen
				// (0.5625) with resolution 1.778 gives height 1920 and width 1920*1.778 = 3413.
				params.width = (int) (displayHeight * resolution);
			}

			if (displayWHRatio < resolution) 
			{
				// 屏幕更高，高撑满
				params.height = displayHeight;
			} else {
				params.height = (int) (displayWidth / resolution);
			}
		} else if (scaleType == 4 && lastHeight > 0) {
			// 无边，保持之前高，宽调整
			params.width = (int) (lastHeight * resolution);
			// When lastHeight is still 0, scale type 4 falls through to the last branch.
			params.height = lastHeight;
		} else {
			// 最佳比例 / 全屏
			boolean bBestSize = (scaleType == 2);

			// Best size (2) stretches both sides to the screen. Otherwise the video fits inside: a
			// 1080x1920 screen at 1.778 gives width 1080 and height 1080/1.778 = 607.
			if (bBestSize || displayWHRatio < resolution) {
				params.width = displayWidth;
			} else {
				// 根据比例计算长宽
				params.width = (int) (displayHeight * resolution);
			}

			if (bBestSize || displayWHRatio > resolution) {
				params.height = displayHeight;
			} else {
				// 根据比例计算长宽
				params.height = (int) (displayWidth / resolution);
			}
		}

		// Saved so that a later scale type 4 keeps this height.
		lastHeight = params.height;

		surface.setLayoutParams(params);

		// The buffer keeps the video's own pixel size while the layout params set the displayed
		// size.
		surfaceView.setFixedSize(videoWidth, videoHeight);
	}
    
    /**
     * 视频显示比例
     * @param scaleType	缩放类型
     * @param resolution 原始宽高比
     * @param videoWidth 实际视频宽度
     * @param videoHeight 实际视频高度
     * @param sysWHRatio 原始视频宽高比
     */
    public void setScaleType(int scaleType, float resolution, int videoWidth, int videoHeight, float sysWHRatio) {
        // Without a provider, the call is ignored and scaleType is not stored.
        if(null == providerCallback)
        {
        	return;
        }
        
		this.scaleType = scaleType;
		
		this.applyLayout(resolution, videoWidth, videoHeight, sysWHRatio);
	}

	/**
	 * 显示模式标记
	 * @param mode
	 */
	public void setDisplayMode(int mode) {
        if(null == providerCallback || null == surfaceView)
        {
        	return;
        }

		View surface = surfaceView.getSurfaceView();
		if(null == surface)
		{
			return ;
		}

		// Only zero versus nonzero matters here, but the mode is stored as scaleType, which
		// applyLayout reads with its own meanings.
		scaleType = mode;

		int videoWidth = providerCallback.getVideoWidth();
		int videoHeight = providerCallback.getVideoHeight();

		final int displayWidth = ActivityUtils.getScreenWidth(context);
		final int displayHeight = ActivityUtils.getScreenHeight(context);
		// A zero video size is replaced by the screen size, which also keeps the later division
		// from being by zero.
		if(videoHeight == 0) videoHeight = displayHeight;
		if(videoWidth == 0) videoWidth = displayWidth;

		// The view's parent must give FrameLayout params; any other params type throws
		// ClassCastException.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface
				.getLayoutParams();

		if(mode != 0){
			//全屏
			if(displayHeight > displayWidth){
				//竖屏， 使用宽进行计算 保持视频比例
				params.width = displayWidth;
				// In portrait, a 1080-wide screen with 1280x720 video gives 1080*720/1280 = 607.
				params.height = displayWidth * videoHeight / videoWidth;
			} else {
				// 横屏， 撑满屏幕
				params.width = displayWidth;
				params.height = displayHeight;
			}
		} else {
			// 原始大小
			params.width = videoWidth;
			params.height = videoHeight;
			// Gravity is set only for original size; nonzero modes leave the gravity as it was.
			params.gravity = Gravity.CENTER;
		}

		surface.setLayoutParams(params);
	}
}
