package com.cylazo.DioRtfWriter;

import java.util.LinkedList;

/**
 * RTF Cell 정보를 담고있는 클래스
 */
public class DioRtfDocCell {

	/**
	 * CreateParagraph treats the first entry differently, so appending here directly skips that
	 * setup.
	 */
	public LinkedList<DioRtfDocParagraph> ParagraphList = new LinkedList<DioRtfDocParagraph>();
	
	//셀의 merge 시작/진행 여부
	private CellMergeT eMgType;
	// cell vertical align type(\clvertal)
	// \clvertalt : Text is top-aligned in cell.
	// \clvertalc : Text is centered in cell.
	// \clvertalb : Text is bottom-aligned in cell.	
	private CellTetVAlignT eVertAlign;
	
	private boolean bNoBorder;
	private DioRtfDocBrdr eClbrdrB; //셀의 하단 border
	private DioRtfDocBrdr eClbrdrT; //셀의 상단 border
	private DioRtfDocBrdr eClbrdrL; //셀의 좌단 border
	private DioRtfDocBrdr eClbrdrR; //셀의 우단 border
	
	private int nClWidth;
	private DioRtfUnitType 	eClftsWidth;
	//셀의 텍스트의 방향
	private CellTextFlowT eClTxtFlow;
	private DioRtfDocShading cShading;
	/**
	 * Value written after \cellx, the cell's right boundary. It defaults to 1.
	 */
	private int nCellX;
	
	public DioRtfDocCell(){

		ParagraphList.clear();
		eMgType = CellMergeT.CMT_NONE;
		eVertAlign = CellTetVAlignT.CVTA_TOP;
		bNoBorder = false;
		eClbrdrB = new DioRtfDocBrdr();
        eClbrdrT  = new DioRtfDocBrdr();
        eClbrdrL  = new DioRtfDocBrdr();
        eClbrdrR  = new DioRtfDocBrdr();
        
		nClWidth = 0;
		eClftsWidth = DioRtfUnitType.DUT_TWIPS;
		eClTxtFlow = CellTextFlowT.CTFT_L2R_T2B;
		cShading = new DioRtfDocShading(DioRtfDocShading.ShadingT.ST_IN_CELL);
		nCellX = 1; 
	}
	
    public enum CellMergeT {

		CMT_NONE("")
		,CMT_MGFIRST("\\clmgf")				// 가로병합의 시작 셀
		,CMT_MERGED("\\clmrg")					// 가로병합된 셀
		,CMT_VERT_MGFIRST("\\clvmgf")  // 세로병합의 시작 셀
		,CMT_VERT_MERGED("\\clvmrg")	// 세로병합된 셀
		;
		
	    private String strVal;

	    private CellMergeT(String _s) { strVal = _s; }

	    public String getVal() { return this.strVal; }
		
    }
	
    /**
     * Bit flags for SetBorder: bit 0 is left, 1 right, 2 top and 3 bottom. CBT_ALL combines all
     * four.
     */
    public enum CellBrdrT {
	    
		CBT_LEFT(0x00000001),
		CBT_RIGHT(0x00000002),
		CBT_TOP(0x00000004),
		CBT_BOTTOM(0x00000008),
		CBT_ALL(0x0000000F),
		;
			
		private int nVal;

	    private CellBrdrT(int _s) { nVal = _s; }

	    public int getVal() { return this.nVal; }
		
		
	}


    public enum CellTetVAlignT {

		// cell vertical align type(\clvertal)
		// \clvertalt : Text is top-aligned in cell.
		// \clvertalc : Text is centered in cell.
		// \clvertalb : Text is bottom-aligned in cell.	
    	CVTA_TOP("\\clvertalt")
		,CVTA_CENTER("\\clvertalc")					
		,CVTA_BOTTOM("\\clvertalb")
		
		,CVTA_MAX("")
		
		
		;
		
	    private String strVal;

	    private CellTetVAlignT(String _s) { strVal = _s; }

	    public String getVal() { return this.strVal; }
		
    }
    
	public enum CellTextFlowT {

		// 		\cltxlrtb Text flows left-right-top-bottom.
	    // 		\cltxlrtbv Text flows left-right-top-bottom through frame.
		// 		\cltxtbrl Text flows top-bottom-right-left, rotated right 90 degrees.
	    // 		\cltxtbrlv Text flows top-bottom-right-left through frame, rotated right 90 degrees.
	    // 		\cltxbtlr Text flows bottom-top-left-right, rotated left 90 degrees.
		
		CTFT_L2R_T2B("\\cltxlrtb")
		,CTFT_T2B_R2L("\\cltxtbrl")					
		,CTFT_B2T_L2R("\\cltxbtlr")
		,CTFT_L2R_T2B_V("\\cltxlrtbv")
		,CTFT_T2B_R2L_V("\\cltxtbrlv")
		
		,CTFT_MAX("")
		
		
		;
		
	    private String strVal;

	    private CellTextFlowT(String _s) { strVal = _s; }

	    public String getVal() { return this.strVal; }
		
	}

	public void SetMgrType(CellMergeT t){
		this.eMgType = t;
	}

	public void SetTextVAlign(CellTetVAlignT t) {
		this.eVertAlign = t;
	}
	
	public void SetNoBorder(boolean bSet){
		
		this.bNoBorder = bSet;
	}
	
	/**
	 * brdr is a CellBrdrT mask, and each set bit updates that side's type. Width or colour -1
	 * keeps that side's current value. Example: 0x5 changes left and top only.
	 */
	public void SetBorder(int brdr, DioRtfDocBrdr.BrdrTypeT t ,int nWidth, int nColor){

		// Only the low four bits are examined, and higher bits are ignored.
		for(int i = 0; i < 4; i++) {
			int flag = 1 << i;
			flag = flag & brdr;
			
			switch(flag) {
			case 1:
				eClbrdrL.SetBrdrType(t);
				if(nWidth != -1) {
					eClbrdrL.SetBrdrwidth(nWidth);
				}
				if(nColor != -1) {
					eClbrdrL.SetBrdrColor(nColor);
				}
				
				break;

			case 2:
				eClbrdrR.SetBrdrType(t);
				if(nWidth != -1) {
					eClbrdrR.SetBrdrwidth(nWidth);
				}
				if(nColor != -1) {
					eClbrdrR.SetBrdrColor(nColor);
				}
				break;
				
			case 4:
				eClbrdrT.SetBrdrType(t);
				if(nWidth != -1) {
					eClbrdrT.SetBrdrwidth(nWidth);
				}
				if(nColor != -1) {
					eClbrdrT.SetBrdrColor(nColor);
				}
				break;
				
			case 8:
				eClbrdrB.SetBrdrType(t);
				if(nWidth != -1) {
					eClbrdrB.SetBrdrwidth(nWidth);
				}
				if(nColor != -1) {
					eClbrdrB.SetBrdrColor(nColor);
				}
				break;
				
				default:
				 	break;
			}
		}
	}
	
	public void SetClWidth(int n) {
		this.nClWidth = n;
	}
	
	public void SetClWidthUnit(DioRtfUnitType t) {
		this.eClftsWidth = t;
	}

	public void SetClTextFlow(CellTextFlowT ft) {
		eClTxtFlow = ft;
	}
	
	public void SetShading(int nShd, DioRtfDocShading.SBPT cShbp, int nFCIdx , int nBCIdx) {
		this.cShading.SetShdDensity(nShd);
		this.cShading.SetShdBPattern(cShbp);
		this.cShading.SetShdClrIdx(nFCIdx);
		this.cShading.SetShdBkClrIdx(nBCIdx);
	}
	
	public void SetCellX(int n) {
		this.nCellX = n;
	}
	
	public DioRtfDocParagraph CreateParagraph(){
		
		return CreateParagraph("");
		
	}
	
	public DioRtfDocParagraph CreateParagraph(String strText){
		
		DioRtfDocParagraph newPara;
		newPara = new DioRtfDocParagraph(strText);
		
		//table의 첫 paragraph에서는 new paragraph 옵션을 설정하지 않는다.
		if(this.ParagraphList.size() == 0) {
			//new paragraph유무를 설정한다. (첫 문단은 false가 되도록 한다.)
			newPara.ParaFmt.SetNewPara(false);
			// Only the first paragraph is marked as table text and justified. Later paragraphs
			// keep the DioRtfDocParagraph defaults.
			newPara.ParaFmt.SetIsTableString(true);
			newPara.ParaFmt.SetParaAlign(DioRtfDocParaFmt.ParaAlignT.PA_JUSTIFIED);
			
		}

		this.ParagraphList.add(newPara);
		
		return newPara;
	}
	
	/**
	 * Writes the cell definition only, not its paragraphs. \cellx comes last because in RTF it
	 * closes each cell's properties.
	 */
	public StringBuilder GetRtfFormatString() {
	
		StringBuilder sbCell = new StringBuilder();
	
		sbCell.append("\n");
		// CMT_NONE writes no merge keyword.
		if(this.eMgType != CellMergeT.CMT_NONE) {
			sbCell.append(this.eMgType.getVal());
		}
		
		if(this.eVertAlign != CellTetVAlignT.CVTA_MAX) {
			sbCell.append(this.eVertAlign.getVal());
		}

		// With bNoBorder, the four side borders stored by SetBorder are not written at all.
		if(this.bNoBorder == true) {
			sbCell.append("\\brdrnil");
		} else {
			sbCell.append("\n");
			sbCell.append("\\clbrdrt");
			sbCell.append(this.eClbrdrT.GetRtfFormatString());
		
			sbCell.append("\n");
			sbCell.append("\\clbrdrl");
			sbCell.append(this.eClbrdrL.GetRtfFormatString());
		
			sbCell.append("\n");
			sbCell.append("\\clbrdrb");
			sbCell.append(this.eClbrdrB.GetRtfFormatString());
		
			sbCell.append("\n");
			sbCell.append("\\clbrdrr");
			sbCell.append(this.eClbrdrR.GetRtfFormatString());
			sbCell.append("\n");
		}
		
		// CTFT_MAX writes no text-flow keyword.
		if(this.eClTxtFlow != CellTextFlowT.CTFT_MAX) {
			sbCell.append(this.eClTxtFlow.getVal());
		}

		sbCell.append("\\clftsWidth");
		// Writes the enum ordinal, so the order of the DioRtfUnitType constants must match RTF's
		// \clftsWidth codes.
		sbCell.append( this.eClftsWidth.ordinal() );
		
		// Only -1 suppresses \clwWidth, so the default 0 is still written.
		if(this.nClWidth != -1) {
			sbCell.append("\\clwWidth");
			sbCell.append(this.nClWidth);
		}
		
		sbCell.append(this.cShading.GetRtfFormatString());
		
		sbCell.append("\\cellx");
		sbCell.append(this.nCellX);
		
		return sbCell;
	}
}
