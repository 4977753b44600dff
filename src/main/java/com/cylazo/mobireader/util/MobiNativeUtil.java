package com.cylazo.mobireader.util;

import com.cylazo.util.Logger;

/**
 * Native Code를 Java에서 이용하기 위한 JNI wrapper class이다.
 */
public class MobiNativeUtil {
	/**
	 * Log tag for this class.
	 */
	public static final String TAG = "MobiNativeUtil";

	// Native Util 이 정상적으로 loading 된 경우
	public static final int JNI_ERR_NONE = 1;
	
	// Native Util 이 정상적으로 loading 되지 않은 경우
	public static final int JNI_ERR_LOAD_FAIL = 2;
	
	// Edge Detect detect function Error Code (left edge)
	public static final byte EDGE_LEFT = 0x01;
	
	// Edge Detect Error Code (TOP edge)
	public static final byte EDGE_TOP = 0x02;

	// Edge Detect Error Code (RIGHT edge)
	public static final byte EDGE_RIGHT = 0x04;

	// Edge Detect Error Code (BOTTOM edge)
	public static final byte EDGE_BOTTOM = 0x08;

	// Gotoedge API function Return Code (Edge detect 성공, 화면 흔들림 성공)
	public static final int IMAGE_OK = 1;
	// Gotoedge API function Return Code (이미지가 너무 어두움)
	public static final int IMAGE_TOO_DARK = 2;
	// Gotoedge API function Return Code (이미지가 너무 밝음)
	public static final int IMAGE_TOO_BRIGHT = 3;
	// Gotoedge API function Return Code (edge detect 실패, 화면 흔들림 실패)
	public static final int IMAGE_CHECK_ERR = 4;

	// Native Shared library 가 정상적으로 loading 되었는지 여부이다.
	private static int mLastErr = JNI_ERR_NONE;
	
	static {
		// The library loads once, when the class is first used. A failure is not rethrown but only
		// recorded.
		try {
			System.loadLibrary("MobiNativeUtilP");
            // Success is 1, not 0, so callers must compare against JNI_ERR_NONE.
            setLastErr(JNI_ERR_NONE);
		} catch (UnsatisfiedLinkError e) {
			Logger.e("MobiNativeUtil shared library load fail");
			// After this, calling any native method here throws UnsatisfiedLinkError, so callers
			// should check getLastErr first.
			setLastErr(JNI_ERR_LOAD_FAIL);
		}
	}
	
	private static void setLastErr(int aLastErr) {
		mLastErr = aLastErr;
	}

	/**
	 * Gives the load result: JNI_ERR_NONE or JNI_ERR_LOAD_FAIL. It never changes after class init.
	 */
	public static int getLastErr() {
		return mLastErr;
	}
	

	// YUV 16bit Frame(NV21, UYVY) 을 Gray frame으로 Convert 한다.
	public static native void mobiYUV422SPtoGRAY(byte abRed[], int aRowStride, byte aOutputBuffer[], int aStartOffset, 
			int aWidth, int aHeight, int aStartCol, int aEndCol, int aChannelCount);

	// YUV 16bit Frame(NV21, UYVY) 을 RGB565 로, Convert 한다.
	public static native void mobiYUV422SPtoRGB565(byte abRed[], int aRowStride, byte aOutputBuffer[], int aStartOffset, 
			int aWidth, int aHeight, int aStartCol, int aEndCol, int aChannelCount);

	// YUYV 16bit Frame을 Gray frame으로 Convert 한다.
	public static native void	mobiYUYVtoGRAY(byte aBuffer[], int aLength, byte aOutputBuffer[], int aStartOffset);
	
	// RGB565 16bit Frame을 Gray frame으로 Convert 한다.
	public static native void	mobiRGB565toGRAY(byte aBuffer[], int aLength, byte aOutputBuffer[], int aStartOffset);

	// RGB8888 32bit Frame을 Gray frame으로 Convert 한다.
	public static native void mobiRGB8888toGRAY(byte aBuffer[], int aLength, byte aOutputBuffer[], int aStartOffset);

	// UYVY 16bit Frame을 Gray frame으로 Convert 한다.
	public static native void mobiUYVYtoGRAY(byte aBuffer[], int aLength, byte aOutputBuffer[], int aStartOffset);

	// Edge Detection 을 처리한다., 결과는 그대로 플래그의 가산으로 취급 할수 있다.
	public static synchronized native byte mobiEdgeDetection(byte aBuffer[],
			int aWidth, int aHeight, int aStartCol, int aStartRow,
			int aEndCol, int aEndRow, int aEdgeThreshold, int aRemovalt, 
				int aDirForMobi, int aDirNotMobi);
	
	// Histogram Strecthing를 처리한다.
	public static native int mobiContrastStrech(byte aBuffer[], int aWidth,
			int aHeight);
	
	// 넘겨진 프레임을 블록 단위로 나눠서, 블러지고 있는 영역이 있는지 확인한다.
	public static native boolean checkBlurredFields(byte aBuffer[], int aWidth,
			int aHeight, int aScaleOption, int aBlockCnt, int aMinPixelCnt);
}
