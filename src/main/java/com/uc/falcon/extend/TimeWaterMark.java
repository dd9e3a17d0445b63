/*
 * Draws the current time or date as white, centred text onto a canvas whose width fits the sample
 * string of the chosen format. getSize measures that sample string and works out the text
 * baseline. It has to run before getRect and update, because both read the markSize and baseLineY
 * values it stores. update clears the canvas on every call but draws text only when the clock's
 * second has changed. It returns whether it drew, which tells the caller when to upload the bitmap
 * again.
 */
package com.uc.falcon.extend;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import java.util.Calendar;
import java.util.Locale;

public class TimeWaterMark implements IWaterMark {

	public interface TimeFormat {

		String time(int year, int month, int date, int h, int m, int s);

		String length();
	}

	/**
	 * Formats hours, minutes and seconds; the sample string is used only for measuring width.
	 */
	public static TimeFormat TIME = new TimeFormat() {

		@Override
		public String time(int year, int month, int date, int h, int m, int s) {
			return String.format(Locale.CHINA, "%02d:%02d:%02d", h, m, s);
		}

		@Override
		public String length() {
			return "00:00:00";
		}
	};

	public static TimeFormat DATE = new TimeFormat() {

		@Override
		public String time(int year, int month, int date, int h, int m, int s) {
			return String.format(Locale.CHINA, "%04d/%02d/%02d", year, month, date);
		}

		@Override
		public String length() {
			return "0000/00/00";
		}
	};

	private Paint paint;
	private int baseLineY;
	private int[] markSize = new int[2];
	/**
	 * Starting at -1 makes sure the first update call always draws.
	 */
	private int lastSecond = -1;
	private int x = 50, y = 50, width = 300, height = 50;
	private int maxLength;
	public TimeFormat format = TIME;

	{
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.WHITE);
		paint.setTextSize(30f);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
	}

	public void setUserDefinedPaint(Paint paint) {
		this.paint = paint;
	}

	public void setRenderRect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void setTimeFormat(TimeFormat format) {
		this.format = format;
	}

	/**
	 * The stored width and height are the given size multiplied by scale, truncated to int.
	 */
	public void setRenderRect(int rectWidth, int rectHeight, int x, int y, float scale) {
		this.x = x;
		this.y = y;
		this.width = (int) (rectWidth * scale);
		this.height = (int) (rectHeight * scale);
	}

	@Override
	public int[] getSize() {
		maxLength = (int) Math.ceil(paint.measureText(format.length()));
		markSize[0] = maxLength;
		markSize[1] = (int) Math.ceil(paint.getTextSize());
		Paint.FontMetrics fm = paint.getFontMetrics();
		float top = fm.top;
		float bottom = fm.bottom;
		// Centres the text vertically: half the height minus the midpoint of top and bottom. With
		// a height of 30, top -32 and bottom 8, the baseline is 15 + 16 - 4 = 27.
		baseLineY = (int) (markSize[1] / 2 - top / 2 - bottom / 2);
		return markSize;
	}

	@Override
	public boolean getRect(int width, int height, int[] rect) {
		rect[0] = x;
		rect[1] = y;
		rect[2] = this.width;
		// The height is derived from the width to keep the mark's aspect ratio, and the stored
		// height is ignored. For example, width 300 and a 120x30 mark give 300*30/120 = 75.
		// Multiplying before dividing keeps integer precision.
		rect[3] = this.width * markSize[1] / markSize[0];
		return true;
	}

	@Override
	public boolean update(Canvas canvas) {
		canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
		Calendar cal = Calendar.getInstance();

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1; // 获取月份，0表示1月份
		int date = cal.get(Calendar.DAY_OF_MONTH); // 获取当前天数
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int m = cal.get(Calendar.MINUTE);
		int s = cal.get(Calendar.SECOND);
		// The time is read again on every call, so redrawing happens at most once per second.
		if (s != lastSecond) {
			// The x value is half the width because the paint uses centre alignment.
			canvas.drawText(format.time(year, month, date, h, m, s), markSize[0] / 2, baseLineY, paint);
			lastSecond = s;
			return true;
		} else {
			lastSecond = s;
			return false;
		}
	}

}
