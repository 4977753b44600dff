/*
 * Shared base for the OCR engines: it holds the settings and the result tree, runs recognition on
 * its own thread, and gives subclasses helpers that fill the result. recognize stores the image
 * and starts a thread that calls run, which a subclass supplies, and the caller learns the outcome
 * through the observer rather than the return value. The add methods build a Document by index
 * (layout, then block, then line, then character), so each parent must be added before its
 * children. They cast result to Bizcard or Document, so each fits only the matching recognize
 * mode. progress and cancel let a running job report progress and check for cancellation.
 */
package com.cylazo.mobireader.engine;

import android.graphics.Rect;

import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.BizcardField;
import com.cylazo.mobireader.engine.recogdata.Document;
import com.cylazo.mobireader.engine.recogdata.DocumentBlock;
import com.cylazo.mobireader.engine.recogdata.DocumentLayout;
import com.cylazo.mobireader.engine.recogdata.GrayRawImage;
import com.cylazo.mobireader.engine.recogdata.ImageBlock;
import com.cylazo.mobireader.engine.recogdata.OcrResult;
import com.cylazo.mobireader.engine.recogdata.TextBlock;
import com.cylazo.mobireader.engine.recogdata.TextCharacter;
import com.cylazo.mobireader.engine.recogdata.TextLine;

import java.util.List;

public abstract class OcrEngine implements Runnable, IOcrEngine {
	
	public static final int MODE_BIZCARD = 0;
	public static final int MODE_DOCUMENT = 1;

	private static final int PROGRESS_GAP = 10;

	protected static final String TAG = "OcrEngine";
	protected int[] mLanguage;
	/**
	 * Null means no filter, and addBizcardField then keeps every field label.
	 */
	protected List<Integer> mRecogBizFields;
	protected int mRecognizeMode;
	protected OcrEngineObserver mObserver;
	/**
	 * Last progress value passed to the observer; recognize resets it to 0 for each job.
	 */
	private int mCurrProgress = 0;
	/**
	 * Volatile because setCancel runs on the caller's thread while the recognition thread reads
	 * the flag through cancel.
	 */
	private volatile boolean mIsCancel = false;
	protected GrayRawImage grayImage;
	protected OcrResult result;
	protected int mLastErrorCode = 0;
	/**
	 * Matches any character other than a digit or + - ( ) * #, so replaceAll removes it.
	 */
	private static final String phoneNumberRegex = "[^0-9\\+\\-\\(\\)\\*\\#]";

	@Override
	public OcrResult getResult() {
		return result;
	}

	@Override
	public void clearResult() {
		result = null;
	}


	@Override
	public int getRecognizeMode() {
		return mRecognizeMode;
	}

	@Override
	public int getLastError() {
		return mLastErrorCode;
	}

	protected void addBizcardField(int fieldLabel, String fieldData, int left,
			int top, int right, int bottom) {
		if (mRecogBizFields == null || mRecogBizFields.contains(fieldLabel)) {
			// Phone section: keep only characters valid in phone numbers
			if(Bizcard.getFieldSectionByFieldType(fieldLabel)==Bizcard.ESectionPhoneInfo){
				// Example: "Tel +82 (2) 555-1234" becomes "+82(2)555-1234", because the letters
				// and spaces are dropped.
				fieldData = fieldData.replaceAll(phoneNumberRegex, "");
			}
			BizcardField bizField = new BizcardField(fieldLabel, fieldData.trim(),
					new Rect(left, top, right, bottom));
			((Bizcard) result).addField(bizField);
		}
	}

	protected void addDocumentLayout(int left, int top, int right, int bottom) {
		DocumentLayout layout = new DocumentLayout();
		layout.setRect(new Rect(left, top, right, bottom));
		((Document) result).addSubElement(layout);
	}

	protected void addDocumentBlock(int layoutIdx, int blockType, int left,
			int top, int right, int bottom) {
		DocumentBlock block = null;
		// Type 0 makes a text block and type 1 an image block.
		switch (blockType) {
		case 0: // text block
			block = new TextBlock();
			break;
		case 1: // image block
			block = new ImageBlock();
			break;
		}
		if (block != null)
			block.setRect(new Rect(left, top, right, bottom));
		((Document) result).getSubElements()
				.get(layoutIdx).addSubElement(block);
	}

	protected void addDocumentTextLine(int layoutIdx, int blockIdx,
			String lineString, int left, int top, int right, int bottom) {
		TextLine line = null;
		if (lineString != null)
			line = new TextLine(lineString);
		else
			line = new TextLine();

		line.setRect(new Rect(left, top, right, bottom));

		DocumentBlock block = ((Document) result)
				.getSubElements().get(layoutIdx).getSubElements().get(blockIdx);
		// Only text blocks take lines, so for an image block the line is built and then dropped.
		if (block.getBlockType() == 0) {
			((TextBlock) block).addSubElement(line);
		}
	}

	protected void addDocumentTextLine(int tplIdx, int blockIdx, int left,
			int top, int right, int bottom) {
		addDocumentTextLine(tplIdx, blockIdx, null, left, top, right, bottom);
	}

	protected void addDocumentCharacterRect(int layoutIdx, int blockIdx,
			int lineIdx, int charIdx, int left, int top, int right, int bottom) {
		DocumentBlock block = ((Document) result)
				.getSubElements().get(layoutIdx).getSubElements().get(blockIdx);
		List<TextCharacter> chars = null;
		if (block.getBlockType() == 0) {
			// A missing line is caught and leaves chars null, so nothing is set. An out-of-range
			// charIdx is not caught and still throws.
			try {
				chars = ((TextBlock) block).getSubElements()
						.get(lineIdx).getSubElements();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();

			}
		}
		if (chars != null)
			chars.get(charIdx).setRect(new Rect(left, top, right, bottom));
	}

	protected void addDocumentCharacter(char char1, int layoutIdx, int blockIdx,
			int lineIdx, int left, int top, int right, int bottom) {
		DocumentBlock block = ((Document) result)
				.getSubElements().get(layoutIdx).getSubElements().get(blockIdx);
		TextLine line = null;
		if (block.getBlockType() == 0) {
			try {
				line = ((TextBlock) block).getSubElements().get(
						lineIdx);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		if (line != null) {
			TextCharacter chr = new TextCharacter(char1);
			chr.setRect(new Rect(left, top, right, bottom));
			line.addSubElement(chr);
		}

	}

	@Override
	public int recognize(GrayRawImage grayImg) {
		// Reset for each job so that a cancel or a progress level from an earlier run does not
		// carry over.
		mCurrProgress = 0;
		mIsCancel = false;
		grayImage = grayImg;
		Thread thread = new Thread(this);
		thread.start();
		// Returns at once, and the outcome arrives later through the observer's recognizeFinish.
		return ERR_NONE;
	}

	protected void progress(int progress) {
		// Throttles reports. After 0, a call with 5 is skipped, 12 is sent and becomes current, 20
		// is skipped (gap 8) and 22 is sent.
		if (mObserver != null && progress - mCurrProgress >= PROGRESS_GAP) {
			mObserver.onProgress(progress);
			mCurrProgress = progress;
		}
	}

	protected int cancel() {
		// Returned as an int: 1 means cancel and 0 means go on.
		return ((mIsCancel) ? 1 : 0);
	}

	@Override
	public void setCancel(boolean cancel) {
		mIsCancel = cancel;
	}

}
