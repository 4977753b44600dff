package com.cylazo.mobireader.engine.recogdata;

import java.util.ArrayList;
import java.util.List;

/**
 * 실제 문서에 포함된 블럭의 데이터를 저장하는 클래스.
 *
 */
public class TextBlock extends DocumentBlock implements
		TextElementRepresentation {

	/** The 블록을 구성하는 실제 텍스트 정보 데이터. */
	public List<TextLine> lines = new ArrayList<TextLine>();

	/**
	 * Type 0 is the value Document.getTextOnly uses to pick text blocks.
	 */
	@Override
	public int getBlockType() {
		// 텍스트 블록의 타입 값.
		return 0;
	}

	@Override
	public String getString() {
		// Every line is followed by "\n", including the last: lines "a" and "b" give "a\nb\n".
		String string = new String();
		for (TextLine line : lines) {
			string += line.getString() + "\n";
		}
		return string;
	}

	@Override
	public List<TextLine> getSubElements() {
		return lines;
	}

	@Override
	public void addSubElement(DocumentElement ele) {
		if (ele == null) {
			throw new IllegalArgumentException();
		}

		// An element that is not a TextLine throws ClassCastException.
		lines.add((TextLine) ele);
	}

}
