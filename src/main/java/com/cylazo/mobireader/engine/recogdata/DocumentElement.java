package com.cylazo.mobireader.engine.recogdata;

import android.graphics.Rect;

import java.util.List;

/**
 * 문서를 구성하는 요소(레이아웃, 블록, 라인, 문자)의 공통 부모 클래스.
 * Each element knows the area it covers in the recognised image and its child elements.
 */
public abstract class DocumentElement {

	/** 이미지 상에서 이 요소가 차지하는 영역. */
	protected Rect rect;

	/**
	 * @param rect 이미지 상에서 이 요소가 차지하는 영역.
	 */
	public void setRect(Rect rect) {
		this.rect = rect;
	}

	/** @return 하위 요소의 리스트. Subclasses narrow the element type. */
	public abstract List<? extends DocumentElement> getSubElements();

	/**
	 * 하위 요소를 추가한다.
	 * 
	 * @param ele 추가할 요소. Its type must fit the subclass.
	 */
	public abstract void addSubElement(DocumentElement ele);

	/** @return 하위 요소의 개수. */
	public int getSubElementCount() {
		return getSubElements().size();
	}
}
