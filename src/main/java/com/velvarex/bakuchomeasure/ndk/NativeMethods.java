/*
 * Loads the DressCV native library when the class initializes and declares one native method
 * returning a double.
 */
package com.velvarex.bakuchomeasure.ndk;

/**
 * NDKメソッド呼び出しのコールクラス
 * libDressCV.soのロードと、NDKメソッドの宣言です。
 *
 */
public class NativeMethods {

	/**
	 * libDressCV.so のロード
	 */
	static {
		System.loadLibrary("DressCV");
	}

	public static native double getMarkerSize(long imgAddr, int width, int height, int printWidth, int longSide);
}
