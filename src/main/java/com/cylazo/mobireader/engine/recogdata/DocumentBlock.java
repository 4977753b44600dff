package com.cylazo.mobireader.engine.recogdata;

/**
 * 레이아웃 안의 블록. 블록의 종류는 getBlockType()으로 구분한다.
 */
public abstract class DocumentBlock extends DocumentElement {

	/** @return 블록의 타입. 0 is a text block (TextBlock), 1 an image block (ImageBlock). */
	public abstract int getBlockType();
}
