package com.cylazo.mobireader.engine.recogdata;

/**
 * 텍스트로 표현될 수 있는 문서 요소(블록, 라인).
 */
public interface TextElementRepresentation {

	/** @return 이 요소의 텍스트. */
	String getString();
}
