package com.cylazo.mobireader.engine.recogdata;

import java.util.ArrayList;
import java.util.List;

/**
 * 문서의 한 레이아웃(영역)을 표현하는 클래스. 텍스트 블록과 이미지 블록을 순서대로 가진다.
 */
public class DocumentLayout extends DocumentElement {

	/** 레이아웃을 구성하는 블록들. */
	public List<DocumentBlock> blocks = new ArrayList<DocumentBlock>();

	@Override
	public List<DocumentBlock> getSubElements() {
		return blocks;
	}

	@Override
	public void addSubElement(DocumentElement ele) {
		if (ele == null) {
			throw new IllegalArgumentException();
		}

		// An element that is not a DocumentBlock throws ClassCastException.
		blocks.add((DocumentBlock) ele);
	}
}
