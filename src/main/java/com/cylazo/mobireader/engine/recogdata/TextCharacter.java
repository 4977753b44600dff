package com.cylazo.mobireader.engine.recogdata;

import java.util.Collections;
import java.util.List;

/**
 * 인식된 문자 하나와 그 영역을 저장하는 클래스. 하위 요소는 없다.
 */
public class TextCharacter extends DocumentElement {

	/** 인식된 문자. */
	private char character;

	public TextCharacter(char character) {
		this.character = character;
	}

	/** @return 인식된 문자. */
	public char getCharacter() {
		return character;
	}

	@Override
	public List<DocumentElement> getSubElements() {
		return Collections.emptyList();
	}

	/** A character is a leaf, so every element is refused. */
	@Override
	public void addSubElement(DocumentElement ele) {
		throw new IllegalArgumentException();
	}
}
