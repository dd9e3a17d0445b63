/*
 * Draws a camera texture into a smaller frame, reads its RGBA pixels back and runs the context's
 * detector on them, then passes the result to an optional listener. detectFrame drives each step
 * in order. resize swaps the shared pixelArray, and the pixelBuffer that wraps it, only when the
 * source size changes, so glReadPixels writes straight into the array the detector reads. The
 * detect mode is rebuilt each frame from the context's action code, and the input texture id is
 * returned unchanged.
 */
package com.uc.falcon.parser;

import static android.opengl.GLES20.*;

import com.uc.falcon.base.Disposable;
import com.uc.falcon.base.OnDetectListener;
import com.uc.falcon.base.model.DetectResult;
import com.uc.falcon.base.model.FaceInfo;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.detector.air.Action;
import com.uc.falcon.graphics.core.Model;
import com.uc.falcon.graphics.program.GlProgram;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;

public class FaceDetectProcessor implements Disposable {

	private GlProgram program;
	private Model renderer;
	private ByteBuffer pixelBuffer;
	private byte[] pixelArray;
	private boolean segmentFlag = false;
	private boolean handFlag = false;
	private boolean extendedFlag = false;
	private boolean detectAllFlag = false;
	private int detectMode = 0;
	private int srcWidth;
	private int srcHeight;
	private int width;
	private int height;

	private OnDetectListener listener;

	public FaceDetectProcessor() {
		init();
	}

	public void setListener(OnDetectListener listener) {
		this.listener = listener;
	}

	public int detectFrame(EngineContext context, int width, int height, int textureId) {

		resize(width, height);

		// A flag is set only when every bit of its Action code is present in the action code.
		segmentFlag = Action.CODE_SEGMENT == (context.getState().getActionCode() & Action.CODE_SEGMENT);
		handFlag = Action.CODE_HAND_DETECT == (context.getState().getActionCode() & Action.CODE_HAND_DETECT);
		detectAllFlag = Action.CODE_FACE_DETECT == (context.getState().getActionCode() & Action.CODE_FACE_DETECT);
		// True when any bit other than 0x1000 lies above the lowest bit; e.g. 0x1001 masks to 1
		// and gives false.
		extendedFlag = (context.getState().getActionCode() & ~0x1000L) > 1L;

		// Packs the flags, e.g. segment plus extended gives 4 | 2 | 1 = 7.
		detectMode = //
		(handFlag ? 8 : 0) | //
				(segmentFlag ? 4 : 0) | //
				(extendedFlag ? 2 : 0) | //
				(detectAllFlag || extendedFlag ? 1 : 0);

		program = context.getProgramManager().getProgram("base2d");
		program.compile();

		// The model is fetched once and then reused, while the program is looked up and compiled
		// on every frame.
		if (renderer == null) {
			renderer = context.getProgramManager().getModel();
		}

		glClearColor(0, 0, 0, 0);
		glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

		program.use();
		glActiveTexture(GL_TEXTURE0);
		glBindTexture(GL_TEXTURE_2D, textureId);

		program.setUniform1i("uTexture", 0);

		// Draw
		renderer.bindAttributes(program);
		glViewport(0, 0, this.width, this.height);
		renderer.draw(program);
		renderer.unbindAttributes(program);

		// Rewinds the buffer so the read fills pixelArray from index 0, bottom row first, as
		// glReadPixels returns rows.
		pixelBuffer.position(0);
		glReadPixels(0, 0, this.width, this.height, GL_RGBA, GL_UNSIGNED_BYTE, pixelBuffer);

		// 对缩小后的图像进行人脸检测
		DetectResult result = context.getDetector().detect(//
				detectMode, //
				this.width, this.height, //
				pixelArray, //
				6, 0);

		if (result != null && result.faceCount > 1) {
			// 按人脸的scale从小到大排序
			Arrays.sort(result.faces, new Comparator<FaceInfo>() {

				@Override
				public int compare(FaceInfo lhs, FaceInfo rhs) {
					return (lhs.scale - rhs.scale > 0) ? 1 : -1;
				}
			});
		}

		if (listener != null) {

			// pixelArray is overwritten on the next frame, so a listener that wants the image gets
			// a copy, in an array reallocated only when the length differs.
			if (result != null && listener.isNeedOriginImage()) {
				if (result.originData == null || result.originData.length != pixelArray.length) {
					result.originData = new byte[pixelArray.length];
				}
				System.arraycopy(pixelArray, 0, result.originData, 0, pixelArray.length);
			}

			listener.onDetect(result);
		}

		return textureId;
	}

	private void resize(int width, int height) {

		if (srcWidth != width || srcHeight != height) {

			srcWidth = width;
			srcHeight = height;

			/*
			 * 把短边缩放到240
			 */
			if (height > width) {
				// E.g. a 720x1280 source gives 240x426, since 240*1280/720 truncates to 426.
				this.width = 240;
				this.height = 240 * height / width;
			} else {
				this.height = 240;
				this.width = 240 * width / height;
			}

			if (pixelBuffer != null) {
				pixelBuffer.clear();
			}
			pixelArray = new byte[this.width * this.height * 4];
			pixelBuffer = ByteBuffer.wrap(pixelArray);
			pixelBuffer.position(0);
		}

	}

	@Override
	public void dispose() {
	}

	public void init() {
	}

}
