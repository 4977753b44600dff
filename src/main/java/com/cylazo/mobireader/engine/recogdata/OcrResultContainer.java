package com.cylazo.mobireader.engine.recogdata;

import java.util.ArrayList;

/**
 * 갤러리에 보여지는 인식 결과 목록. 하나의 인스턴스를 모든 화면이 공유한다.
 * Loaders append to it, so callers clear it before each load.
 */
public class OcrResultContainer extends ArrayList<OcrResult> {

	private static final long serialVersionUID = 1L;

	private static final OcrResultContainer sInstance = new OcrResultContainer();

	private OcrResultContainer() {
	}

	/** @return the list shared by the whole process. */
	public static OcrResultContainer instance() {
		return sInstance;
	}
}
