/*
 * Holds an embedded picture's type, size, scale, crop values and raw bytes, and renders them as an
 * RTF \pict group whose data is hex text. SetSize and the data constructor turn an input size into
 * two stored pairs. One is a goal size, multiplied by 20. The other is a \picw/\pich value, made
 * by multiplying by 1.7638, truncating and adding 1. The getters that take a DPoint or DRect fill
 * the caller's object rather than returning a new one.
 */
package com.cylazo.DioRtfWriter;

public class DioRtfDocPicture {
	private	int	nPicW;
	private	int	nPicH;
	private	int	nPicWgoal;
	private	int	nPicHgoal;
	private int nPicScaleX;
	private int nPicScaleY;
	private	int	nPicCropT ;
	private	int	nPicCropB ;
	private	int	nPicCropL ;
	private	int	nPicCropR ;
	private	PicSourceT	ePicType;
	private	byte[] pPicData;
	private int nPicBufSize;
	
	public enum PicSourceT {
		PS_EMF ("\\emfblip"),
		PS_PNG ("\\pngblip"),
		PS_JPEG ("\\jpegblip"),
		PS_MAX ("");
		
		private String strVal;
		PicSourceT(String str) {strVal = str;}
		/**
		 * Private, yet reachable from the enclosing class, which is how GetRtfFormatString reads
		 * the keyword.
		 */
		private String getVal() { return strVal; }
	}
	
	public	DioRtfDocPicture() {
		nPicW = 0;
		nPicH = 0;
		nPicWgoal = 0;
		nPicHgoal = 0;
		nPicScaleX = 100;
		nPicScaleY = 100;
		nPicCropT = 0;
		nPicCropB = 0;
		nPicCropL = 0;
		nPicCropR = 0;
		ePicType = PicSourceT.PS_MAX;
		pPicData = null;
		nPicBufSize = 0;
	}
	
	public	DioRtfDocPicture(PicSourceT eType, int nW, int nH, byte[] pData, int nSize) {
		// For nW = 100: 100 * 1.7638 = 176.38, truncated to 176, plus 1 gives 177.
		nPicW	= (int)(nW * 1.7638) + 1;
		nPicH	= (int)(nH * 1.7638) + 1 ;
		
		nPicWgoal = nW * 20;
		nPicHgoal = nH * 20;

		nPicScaleX = 100;
		nPicScaleY = 100;
		
		// Crop rectangle value (0)
		nPicCropT = 0;
		nPicCropB = 0;
		nPicCropL = 0;
		nPicCropR = 0;
		
		// type of picture source
		ePicType = eType;
		
		// buffer of picture data
		pPicData = pData;
		
		// byte size for picture buffer
		nPicBufSize = nSize;

	}
	
	public	void SetSize(int nW, int nH) {
		nPicWgoal = nW * 20;
		nPicHgoal = nH * 20;
		nPicW	= (int)(nW * 1.7638F) + 1;
		nPicH	= (int)(nH * 1.7638F) + 1 ;
	}
	
	public	void SetScale(int xScale, int yScale) {
		nPicScaleX = xScale;
		nPicScaleY = yScale;
	}
	
	/**
	 * Parameters come top, bottom, left, right, while the RTF output lists left, right, top,
	 * bottom.
	 */
	public	void	SetCropValue(int nT, int nB, int nL, int nR) {
		nPicCropT	= nT;
		nPicCropB	= nB;
		nPicCropL	= nL;
		nPicCropR	= nR;
	}

	public	void	SetPictype(PicSourceT eType) { ePicType = eType;}
	public	void	SetPicData(byte[] pData) { pPicData	= pData; }
	
	public	void	test1() {
		test2(2);
	}
	
	public	void	test2(Integer nArg){
	}
	
	/**
	 * Integer division undoes SetSize exactly: goal 2000 returns 100. The passed point must be
	 * non-null.
	 */
	public	void	GetSize(DPoint size) {
		size.x	= nPicWgoal / 20;
		size.y	= nPicHgoal / 20;
	}
	
	public	void	GetScale(DPoint scale) {
		scale.x = nPicScaleX;
		scale.y = nPicScaleY;
	}
	
	public	void	GetCropValue(DRect crop) {
		crop.top	= nPicCropT;
		crop.bottom	= nPicCropB;
		crop.left	= nPicCropL;
		crop.right	= nPicCropR;
	}
	
	public	PicSourceT	GetPictype() { return ePicType; }
	
	public	byte[]	GetPicData() { return pPicData;}
	
	public	StringBuilder GetRtfFormatString() {
		StringBuilder strTmp = new StringBuilder();

			// Starts a new paragraph in the picture's group, closed after the data. pPicData
			// must be set first: after the default constructor it is null, and type PS_MAX adds no
			// picture-type keyword.
			strTmp.append("{\\par\n\\pict");
			strTmp.append("\\picscalex"); strTmp.append(nPicScaleX);
			strTmp.append("\\picscaley"); strTmp.append(nPicScaleY);
			strTmp.append("\\piccropl"); strTmp.append(nPicCropL);
			strTmp.append("\\piccropr"); strTmp.append(nPicCropR);
			strTmp.append("\\piccropt"); strTmp.append(nPicCropT);
			strTmp.append("\\piccropb"); strTmp.append(nPicCropB);
			strTmp.append("\\picw"); strTmp.append(nPicW);
			strTmp.append("\\pich"); strTmp.append(nPicH);
			strTmp.append(ePicType.getVal());
			strTmp.append("\n");
			
			// picture data as two hex digits per byte
			for (int i = 0; i < pPicData.length; i++) {
				// Masking with 0xff turns the signed byte into 0..255, so byte -1 prints ff rather
				// than ffffffff. The loop runs over the whole array length.
				strTmp.append(String.format("%02x", pPicData[i] & 0xff));
			}
			strTmp.append("}");

		return	strTmp;
	}
}
