/*
 * Keeps one line of text as a list of TextCharacter objects, one per char of the source string.
 * getString joins their characters back into a string, and addSubElement appends one more
 * character.
 */
package com.cylazo.mobireader.engine.recogdata;

import java.util.ArrayList;
import java.util.List;

/**
 * 하나의 라인에 대한 정보를 저장하는 클래스.
 *
 */
public class TextLine extends DocumentElement implements
		TextElementRepresentation {
	
	public List<TextCharacter> characters = new ArrayList<TextCharacter>();

	public TextLine(String line) {
		for (int i = 0; i < line.length(); ++i) {
			characters.add(new TextCharacter(line.charAt(i)));
		}
	}
	
	public TextLine() {
	}

	@Override
	public String getString() {
		String string = new String();
		for (TextCharacter character : characters) {
			// Concatenates each stored character in list order, so an empty line gives an empty
			// string.
			string += character.getCharacter();

		}
		return string;
	}

	@Override
	public List<TextCharacter> getSubElements() {
		return characters;
	}

	@Override
	public void addSubElement(DocumentElement ele) {
		if (ele == null) {
			throw new IllegalArgumentException();
		}
		
		// The cast throws ClassCastException for any non-null element that is not a TextCharacter.
		characters.add((TextCharacter) ele);
	}
	
}
