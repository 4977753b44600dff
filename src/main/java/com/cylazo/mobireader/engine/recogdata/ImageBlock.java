package com.cylazo.mobireader.engine.recogdata;

import java.util.Collections;
import java.util.List;

/**
 * 문서 안의 그림 영역을 표현하는 블록. 영역만 가지며 하위 요소는 없다.
 */
public class ImageBlock extends DocumentBlock {

	/**
	 * Type 1; Document.getTextOnly skips every block that is not type 0.
	 */
	@Override
	public int getBlockType() {
		// 이미지 블록의 타입 값.
		return 1;
	}

	@Override
	public List<DocumentElement> getSubElements() {
		return Collections.emptyList();
	}

	/** An image block holds no text, so every element is refused. */
	@Override
	public void addSubElement(DocumentElement ele) {
		throw new IllegalArgumentException();
	}
}
