package com.cylazo.mobireader.engine.recogdata;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 문서를 표현하는 데이터 클래스.
 *
 */
public class Document extends DocumentElement implements OcrResult {
	
	/** The creation date. */
	protected Date creationDate;

	/** 문서의 이미지의 경로를 가리킨다. */
	protected String documentImagePath;

	/** 문서의 데이터가 데이터 스토어에 저장될 때 그것을 식별하기 위해 데이터 스토어에서 사용되는 ID. */
	protected long idForDataStore = -1;

	/** 이미지 파일의 확장자. */
	public static final String IMAGE_EXT = "jpg";

	/** The 실제 문서의 데이터를 저장하는 리스트. */
	public List<DocumentLayout> layouts = new ArrayList<DocumentLayout>();


	/**
	 * @param id the documentId
	 */
	public void setIdForDataStore(long id) {
		idForDataStore = id;
	}

	/**
	 * @return the documentId
	 */
	public long getIdForDataStore() {
		return idForDataStore;
	}

	/** 문서의 이미지 파일이 순수하게 이미지일 때(텍스트 파일이 아닌 이미지 파일) True를 반환한다. */
	public boolean imagePathDirectsPureImage() {
		// documentImagePath stays null until setDocumentImagePath is called, so a call before that
		// throws NullPointerException. The suffix checked here is "jpg" without the dot.
		return documentImagePath.endsWith(IMAGE_EXT);
	}

	/**
	 * 문서의 이미지가 파일로 저장된 경로를 지정한다. 딱히 Path가 확장자 .jpg로 끝날 필요는 없다.
	 * 
	 * @param imagePath
	 *            이미지 파일의 경로.
	 */
	public void setDocumentImagePath(String imagePath) {
		documentImagePath = imagePath;
	}

	/**
	 * 문서의 이미지가 파일로로 저장된 경로를 반환한다.
	 * 
	 * @return 이미지 파일의 경로.
	 */
	public String getDocumentImagePath() {
		return documentImagePath;
	}

	/**
	 * 이 문서의 텍스트를 설정한다. 기존의 텍스트 정보는 모두 교체된다.
	 * 
	 * @param text
	 *            해당 문서를 구성하는 텍스트 정보.
	 */
	public void setText(String text) {
		// split drops trailing empty strings, so trailing newlines add no blank lines. For
		// example, "a\n\nb" gives ["a", "", "b"], which becomes two blocks.
		String[] textsByNewLine = text.split("\n");

		boolean isBlankOccurred = false;

		// 새로운 문서 정보로 교체.
		layouts.clear();
		DocumentLayout layout = new DocumentLayout();
		TextBlock block = new TextBlock();

		layouts.add(layout);

		for (int i = 0; i < textsByNewLine.length; ++i) {
			TextLine line = new TextLine(textsByNewLine[i]);

			if (line.getSubElementCount() > 0) {
				isBlankOccurred = false;
				block.lines.add(line);
			} else {
				// A run of blank lines closes the current block only once. A blank first line adds
				// the still-empty first block to the layout.
				if (isBlankOccurred == false) {
					// Blank 라인이 한번 발생 -> 새로운 문단을 만든다.
					isBlankOccurred = true;
					layout.blocks.add(block);
					block = new TextBlock();
				} else {
					// Blank 라인이 이미 한번 발생한 경우 -> 이후의 빈 줄은 무시한다.
					continue;
				}
			}
		}

		// Blank로 끝나는 문서가 아닌 경우 최후의 문단을 추가한다.
		if (block.getSubElementCount() > 0) {
			layout.blocks.add(block);
		}

	}

	/**
	 * 문서를 생성한 시간을 지정한다.
	 * 
	 * @param creatonDate
	 *            생성시간.
	 */
	public void setCreationDate(Date creatonDate) {
		this.creationDate = creatonDate;
	}

	/** @return 문서가 만들어진 시간. */
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * SimpleDateFormat 형식의 pattern에 맞춰 날짜를 반환한다.
	 * 
	 * @param pattern
	 *            원하는 날짜 포맷의 패턴.
	 * @return 날짜가 표시되는 스트링.
	 */
	public String getFormattedCreationDate(String pattern) {
		return getFormattedCreationDate(pattern, null);
	}

	/**
	 * SimpleDateFormat 형식의 pattern에 맞춰 날짜를 반환한다.
	 * 
	 * @param pattern
	 *            원하는 날짜 포맷의 패턴.
	 * @param locale
	 *            포맷에 적용할 로케일.
	 * @return 날짜가 표시되는 스트링.
	 */
	public String getFormattedCreationDate(String pattern, Locale locale) {
		SimpleDateFormat sdf;

		if (locale != null) {
			sdf = new SimpleDateFormat(pattern, locale);
		} else {
			// A null locale falls back to the default locale.
			sdf = new SimpleDateFormat(pattern);
		}

		// creationDate must be set before formatting.
		return sdf.format(creationDate);
	}

	/**
	 * 문서에 들어있는 텍스트 정보만을 얻고 싶을 때 사용한다.
	 * 
	 * @return 분석된 텍스트 정보.
	 */
	public String getTextOnly() {
		String textGathered = new String();

		for (int iLay = 0; iLay < layouts.size(); ++iLay) {
			DocumentLayout layout = layouts.get(iLay);

			for (int iBlk = 0; iBlk < layout.blocks.size(); ++iBlk) {
				DocumentBlock block = layout.blocks.get(iBlk);
				// 텍스트 블록(타입 0)만 모은다.
				if (block.getBlockType() != 0) {
					continue;
				}

				textGathered += ((TextBlock) block).getString() + "\n";
			}
		}
		// trim last enter
		if (textGathered.length() > 2) {
			// TextBlock.getString ends every line with "\n", and one more is appended per block,
			// so the text ends in "\n\n". For example, one block with line "ab" gives "ab\n\n",
			// which becomes "ab". Text of two characters or fewer is returned as is.
			textGathered = textGathered.substring(0, textGathered.length() - 2);
		}
		return textGathered;
	}

	@Override
	public List<DocumentLayout> getSubElements() {
		return layouts;
	}

	@Override
	public void addSubElement(DocumentElement ele) {
		if (ele == null || ele instanceof DocumentLayout == false) {
			throw new IllegalArgumentException();
		}

		// Only DocumentLayout children are accepted; anything else throws
		// IllegalArgumentException.
		layouts.add((DocumentLayout) ele);
	}

	/** 문서를 사람이 읽을 수 있는 문자열로 변환한다. 
	 * 이미지 경로 등의 문서에는 변환에서 배제되어 있는 정보가 있으므로, 주의.
	 * @return 해당 문서의 텍스트 문자열
	 */
	@Override
	public String toString() {
		return getTextOnly();
	}
	
	/** 문서의 파일 형식 문자열을 반환. 확장자를 유추해 판단한다.
	 * 확장자가 .jpg 면 "Text", 다른 확장자일 경우 "PDF" 로 판단한다.
	 * @return 파일 형식을 표현하는 문자열.
	 */
	public String getFileType() {
		// Only a lower-case ".jpg" suffix counts as "Text"; any other path, including ".JPG",
		// reports "PDF". A null path throws NullPointerException.
		boolean isPDF = ! getDocumentImagePath().endsWith(".jpg");
		
		return isPDF ? "PDF" : "Text";
	}
	
	/** Document 를 날짜를 기준으로 다른 Document 와 비교한다.
	 * 다른 문서보다 먼저 생성된 파일은 음수, 나중에 생성된 파일은 양수로,
	 * 생성된 날짜가 정확히 일치할 경우 porder 파라미터로 결정한다.
	 * @param document 비교하고자 하는 다른 문서.
	 * @param porder 날짜가 정확히 일치할 때 파일 형식에 따른 정렬 순서를 판단할지의 여부.
	 * @param inv 결과의 부호를 반전할지의 여부.
	 * @return 비교 결과. inv 가 참이면 부호가 반전된다.
	 */
	public int compareByDate(Document document, boolean porder, boolean inv) {
		// Both creation dates must be non-null.
		int res = getCreationDate().before(document.getCreationDate()) ? -1
				: (getCreationDate().after(document.getCreationDate()) ? 1 : 0);
		if (res == 0 && porder) {
			// dorder is false so the two compare methods cannot call each other in a loop.
			res = compareByFileType(document, false, false);
		}
		
		if (inv) res = -res;
		
		return res;
	}
	
	/** 문서의 파일형식을 먼저 기준으로 Document 를 다른 Document 와 비교한다.
	 * 파일 형식 문자열을 대소문자 구분 없이 비교한다.
	 * 파일형식이 일치할 시, dorder 파라미터로 날짜에 따른 순서를 결정한다.
	 * @param document 비교하고자 하는 다른 문서.
	 * @param dorder 형식이 일치할 때 날짜에 따른 정렬 순서를 판단할지의 여부.
	 * @param inv 결과의 부호를 반전할지의 여부.
	 * @return 비교 결과. inv 가 참이면 부호가 반전된다.
	 */
	public int compareByFileType(Document document, boolean dorder, boolean inv) {
		int res = this.getFileType().compareToIgnoreCase(document.getFileType());
		if (res == 0 && dorder) {
			// dorder is false to stop the mutual recursion. inv is true, so within one file type
			// newer documents sort first, before the outer inv applies.
			res = compareByDate(document, false, true);
		}
		
		if (inv) res = -res;
		
		return res;
	}
}
