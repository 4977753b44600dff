/*
 * Collects the bounds, line style, arrowheads and optional vertex list of one drawing shape and
 * serialises them as an RTF \shp group of {\sp{\sn name}{\sv value}} properties. The setters only
 * store values and GetRtfFormatString reads them all at once, so they may be called in any order
 * except that SetSize measures from the left and top already stored. The shape type picks one of
 * two property sets: ST_NON_AUTOSHAPE repeats its bounds as rel and geo values and adds the path
 * flag and vertices, while every other type writes arrowhead properties instead. Enum values reach
 * the output as ordinals, so the order of each enum's constants is part of the format.
 */
package com.cylazo.DioRtfWriter;

import java.util.ArrayList;

public class DioRtfDocShape {
	// Shape Type
	public enum ShapeType
	{
		/**
		 * shapeType is written as ordinal(), so a constant's position, not its name, is what the
		 * output carries. Inserting or moving a constant shifts the value of every later one.
		 */
		ST_NON_AUTOSHAPE,  			// = 0,
		ST_RECTANGLE,            	// = 1,
		ST_ROUND_RECTANGLE,      	// = 2,
		ST_ELLIPSE,            		// = 3,
		ST_DIAMOND,              	// = 4,
		ST_ISOSCELES_TRIANGLE,   	// = 5,
		ST_RIGHT_TRIANGLE,       	// = 6,
		ST_PARALLELOGRAM,        	// = 7,
		ST_TRAPEZOID,            	// = 8,
		ST_HEXAGON,              	// = 9,
		ST_OCTAGON,              	// = 10,
		ST_PLUS_SIGN,            	// = 11,
		ST_STAR,                 	// = 12,
		ST_ARROW,                	// = 13,
		ST_THICK_ARROW,          	// = 14,
		ST_HOME_PLATE,           	// = 15,
		ST_CUBE,                 	// = 16,
		ST_BALLOON,              	// = 17,
		ST_SEAL,               		// = 18,
		ST_ARC,                  	// = 19,
		ST_LINE,                 	// = 20,
		ST_PLAQUE,               	// = 21,
		ST_CAN,                  	// = 22,
		ST_DONUT,                	// = 23,
		ST_TEXT_SIMPLE,          	// = 24,
		ST_TEXT_OCTAGON,         	// = 25,
		ST_TEXT_HEXAGON,         	// = 26,
		ST_TEXT_CURVE,           	// = 27,
		ST_TEXT_WAVE,            	// = 28,
		ST_TEXT_RING,            	// = 29,
		ST_TEXT_ON_CURVE,        	// = 30,
		ST_TEXT_ON_RING,         	// = 31,
		ST_STRAIGHT_CONNECTOR1,  	// = 32,
		ST_BENT_CONNECTOR_2,     	// = 33,
		ST_BENT_CONNECTOR_3,     	// = 34,
		ST_BENT_CONNECTOR_4,     	// = 35,
		ST_BENT_CONNECTOR_5,     	// = 36,
		ST_CURVED_CONNECTOR_2,   	// = 37,
		ST_CURVED_CONNECTOR_3,   	// = 38,
		ST_CURVED_CONNECTOR_4,   	// = 39,
		ST_CURVED_CONNECTOR_5,   	// = 40,
		ST_CALLOUT_1,           	// = 41,
		ST_CALLOUT_2,            	// = 42,
		ST_CALLOUT_3,            	// = 43,
		ST_ACCENT_CALLOUT_1,     	// = 44,
		ST_ACCENT_CALLOUT_2,     	// = 45,
		ST_ACCENT_CALLOUT_3,     	// = 46,
		ST_BORDER_CALLOUT_1,     	// = 47,
		ST_BORDER_CALLOUT_2,     	// = 48,
		ST_BORDER_CALLOUT_3,     	// = 49,
		ST_ACCENT_BORDER_CALLOUT_1, // = 50,
		ST_ACCENT_BORDER_CALLOUT_2, // = 51,
		ST_ACCENT_BORDER_CALLOUT_3, // = 52,
		ST_RIBBON,               	// = 53,
		ST_RIBBON2,              	// = 54,
		ST_CHEVRON,              	// = 55,
		ST_PENTAGON,             	// = 56,
		ST_NO_SMOKING,           	// = 57,
		ST_SEAL8,               	// = 58,
		ST_SEAL16,               	// = 59,
		ST_SEAL32,               	// = 60,
		ST_WEDGE_RECTANGLE_CALLOUT, // = 61,
		ST_WEDGE_RRECT_CALLOUT,  	// = 62,
		ST_WEDGE_ELLIPSE_CALLOUT,  	// = 63,
		ST_WAVE,                  	// = 64,
		ST_FOLDED_CORNER,         	// = 65,
		ST_LEFT_ARROW,            	// = 66,
		ST_DOWN_ARROW,            	// = 67,
		ST_UP_ARROW,              	// = 68,
		ST_LEFT_RIGHT_ARROW,      	// = 69,
		ST_UP_DOWN_ARROW,         	// = 70,
		ST_IRREGULARSEAL1,        	// = 71,
		ST_IRREGULARSEAL2,        	// = 72,
		ST_LIGHTNING_BOLT,        	// = 73,
		ST_HEART,                 	// = 74,
		ST_PICTURE_FRAME,         	// = 75,
		ST_QUAD_ARROW,            	// = 76,
		ST_LEFT_ARROW_CALLOUT,    	// = 77,
		ST_RIGHT_ARROW_CALLOUT,   	// = 78,
		ST_UP_ARROW_CALLOUT,      	// = 79,
		ST_DOWN_ARROW_CALLOUT,    	// = 80,
		ST_LEFT_RIGHT_ARROW_CALLOUT, // = 81,
		ST_UP_DOWN_ARROW_CALLOUT,  	// = 82,
		ST_QUAD_ARROW_CALLOUT,     	// = 83,
		ST_BEVEL,                  	// = 84,
		ST_LEFT_BRACKET,           	// = 85,
		ST_RIGHT_BRACKET,          	// = 86,
		ST_LEFT_BRACE,             	// = 87,
		ST_RIGHT_BRACE,            	// = 88,
		ST_LEFT_UP_ARROW,          	// = 89,
		ST_BENT_UP_ARROW,          	// = 90,
		ST_BENT_ARROW,             	// = 91,
		ST_SEAL24,                	// = 92,
		ST_STRIPED_RIGHT_ARROW,    	// = 93,
		ST_NOTCHED_RIGHT_ARROW,    	// = 94,
		ST_BLOCK_ARC,              	// = 95,
		ST_SMILEY_FACE,            	// = 96,
		ST_VERTICAL_SCROLL,        	// = 97,
		ST_HORIZONTAL_SCROLL,      	// = 98,
		ST_CIRCULAR_ARROW,         	// = 99,
		ST_NOTCHED_CIRCULAR_ARROW, 	// = 100,
		ST_U_TURN_ARROW,           	// = 101,
		ST_CURVED_RIGHT_ARROW,     	// = 102,
		ST_CURVED_LEFT_ARROW,      	// = 103,
		ST_CURVED_UP_ARROW,        	// = 104,
		ST_CURVED_DOWN_ARROW,      	// = 105,
		ST_CLOUD_CALLOUT_,	       	// = 106,
		ST_ELLIPSE_RIBBON,         	// = 107,
		ST_ELLIPSE_RIBBON_2,       	// = 108,
		ST_FLOW_CHART_PROCESS,         // = 109,
		ST_FLOW_CHART_DECISION,        // = 110,
		ST_FLOW_CHART_INPUT_OUTPUT,    // = 111,
		ST_FLOW_CHART_PREDEFINED_PROCESS, // = 112,
		ST_FLOW_CHART_INTERNAL_STORAGE,   // = 113,
		ST_FLOW_CHART_DOCUMENT,           // = 114,
		ST_FLOW_CHART_MULTIDOCUMENT,      // = 115,
		ST_FLOW_CHART_TERMINATOR,         // = 116,
		ST_FLOW_CHART_PREPARATION,        // = 117,
		ST_FLOW_CHART_MANUAL_INPUT,       // = 118,
		ST_FLOW_CHART_MANUAL_OPERATION,   // = 119,
		ST_FLOW_CHART_CONNECTOR,          // = 120,
		ST_FLOW_CHART_PUNCHED_CARD,       // = 121,
		ST_FLOW_CHART_PUNCHED_TAPE,       // = 122,
		ST_FLOW_CHART_SUMMING_JUNCTION,   // = 123,
		ST_FLOW_CHART_OR,                 // = 124,
		ST_FLOW_CHART_COLLATE,            // = 125,
		ST_FLOW_CHART_SORT,               // = 126,
		ST_FLOW_CHART_EXTRACT,            // = 127,
		ST_FLOW_CHART_MERGE,              // = 128,
		ST_FLOW_CHART_OFFLINE_STORAGE,    // = 129,
		ST_FLOW_CHART_ONLINE_STORAGE,     // = 130,
		ST_FLOW_CHART_MAGNETIC_TAPE,      // = 131,
		ST_FLOW_CHART_MAGNETIC_DISK,      // = 132,
		ST_FLOW_CHART_MAGNETIC_DRUM,      // = 133,
		ST_FLOW_CHART_DISPLAY,            // = 134,
		ST_FLOW_CHART_DELAY,              // = 135,
		ST_TEXT_PLAIN_TEXT,               // = 136,
		ST_TEXT_STOP,                     // = 137,
		ST_TEXT_TRIANGLE,                 // = 138,
		ST_TEXT_TRIANGLE_INVERTED,        // = 139,
		ST_TEXT_CHEVRON,                  // = 140,
		ST_TEXT_CHEVRON_INVERTED,         // = 141,
		ST_TEXT_RING_INSIDE,              // = 142,
		ST_TEXT_RING_OUTSIDE,             // = 143,
		ST_TEXT_ARCH_UP_CURVE,            // = 144,
		ST_TEXT_ARCH_DOWN_CURVE,          // = 145,
		ST_TEXT_CIRCLE_CURVE,             // = 146,
		ST_TEXT_BUTTON_CURVE,             // = 147,
		ST_TEXT_ARCH_UP_POUR,             // = 148,
		ST_TEXT_ARCH_DOWN_POUR,           // = 149,
		ST_TEXT_CIRCLE_POUR,              // = 150,
		ST_TEXT_BUTTON_POUR,              // = 151,
		ST_TEXT_CURVE_UP,                 // = 152,
		ST_TEXT_CURVE_DOWN,               // = 153,
		ST_TEXT_CASCADE_UP,               // = 154,
		ST_TEXT_CASCADE_DOWN,             // = 155,
		ST_TEXT_WAVE1,                    // = 156,
		ST_TEXT_WAVE2,                    // = 157,
		ST_TEXT_WAVE3,                    // = 158,
		ST_TEXT_WAVE4,                    // = 159,
		ST_TEXT_INFLATE,                  // = 160,
		ST_TEXT_DEFLATE,                  // = 161,
		ST_TEXT_INFLATE_BOTTOM,           // = 162,
		ST_TEXT_DEFLATE_BOTTOM,           // = 163,
		ST_TEXT_INFLATE_TOP,              // = 164,
		ST_TEXT_DEFLATE_TOP,              // = 165,
		ST_TEXT_DEFLATE_INFLATE,          // = 166,
		ST_TEXT_DEFLATE_INFLATE_DEFLATE,  // = 167,
		ST_TEXT_FADE_RIGHT,               // = 168,
		ST_TEXT_FADE_LEFT,                // = 169,
		ST_TEXT_FADE_UP,                  // = 170,
		ST_TEXT_FADE_DOWN,                // = 171,
		ST_TEXT_SLANT_UP,                 // = 172,
		ST_TEXT_SLANT_DOWN,               // = 173,
		ST_TEXT_CAN_UP,                   // = 174,
		ST_TEXT_CAN_DOWN,                 // = 175,
		ST_FLOW_CHART_ALTERNATE_PROCESS,  // = 176,
		ST_FLOW_CHART_OFF_PAGE_CONNECTOR, // = 177,
		ST_CALLOUT_90,                     // = 178,
		ST_ACCENT_CALLOUT_90,              // = 179,
		ST_BORDER_CALLOUT_90,              // = 180,
		ST_ACCENT_BORDER_CALLOUT_90,       // = 181,
		ST_LEFT_RIGHT_UP_ARROW,            // = 182,
		ST_SUN,                            // = 183,
		ST_MOON,                           // = 184,
		ST_BRACKET_PAIR,                   // = 185,
		ST_BRACE_PAIR,                     // = 186,
		ST_SEAL4,                          // = 187,
		ST_DOUBLE_WAVE,                    // = 188,
		ST_ACTION_BUTTON_BLANK,            // = 189,
		ST_ACTION_BUTTON_HOME,             // = 190,
		ST_ACTION_BUTTON_HELP,             // = 191,
		ST_ACTION_BUTTON_INFORMATION,      // = 192,
		ST_ACTION_BUTTON_FORWARD_NEXT,     // = 193,
		ST_ACTION_BUTTON_BACK_PREVIOUS,    // = 194,
		ST_ACTION_BUTTON_END,              // = 195,
		ST_ACTION_BUTTON_BEGINNING,        // = 196,
		ST_ACTION_BUTTON_RETURN,           // = 197,
		ST_ACTION_BUTTON_DOCUMENT,         // = 198,
		ST_ACTION_BUTTON_SOUND,            // = 199,
		ST_ACTION_BUTTON_MOVIE,            // = 200,
		ST_HOST_CONTROL,                   // = 201,
		ST_TEXT_BOX,                        // = 202,
		ST_MAX,
	}
	
	// Shape line Arrow head Type
	public enum SLAHeadT
	{
		/**
		 * Written as ordinal() for lineStartArrowhead and lineEndArrowhead, so SLAH_NOTHING is 0
		 * and SLAH_DOUBLE_CHEVRON_ARROW is 7. SLAH_MAX is the sentinel that both arrow fields
		 * start at.
		 */
		SLAH_NOTHING,        
		SLAH_ARROW,
		SLAH_STEALTH_ARROW,  
		SLAH_DIAMOND,        
		SLAH_OVAL,           
		SLAH_OPEN_ARROW,     
		SLAH_CHEVRON_ARROW,	 
		SLAH_DOUBLE_CHEVRON_ARROW, 
		
		SLAH_MAX,
	}
	
	// Shape Arrow Width
	public enum SArrowW
	{
		/**
		 * Written as ordinal(): narrow 0, medium 1, wide 2.
		 */
		SAW_NARROW,
		SAW_MEDIUM,
		SAW_WIDE,
		
		SAW_MAX,
	}
	
	// Shape Arrow Length
	public enum SArrowL
	{
		/**
		 * Written as ordinal(): short 0, medium 1, long 2.
		 */
		SAL_SHORT,
		SAL_MEDIUM,
		SAL_LONG,
		
		SAL_MAX,
	}
	
	
	/**
	 * The default ST_NON_AUTOSHAPE selects the bounds-and-vertices branch of GetRtfFormatString
	 * rather than the arrowhead branch.
	 */
	private ShapeType eShapeType = ShapeType.ST_NON_AUTOSHAPE;
	private boolean		bFilled = false;					// color filled flag
	/**
	 * Nothing in this class changes it, so \shpbxpage\shpbypage is written for every shape.
	 */
	private boolean		bIsPagePos = true; 					// Position setting relation page
	private boolean		bShapePath = false;					// shape path flag
	
	/**
	 * Packed as (0xB0<<16)+(0x00<<8)+0 and written as the plain decimal 11534336.
	 */
	private int nLineColor = (0xB0<<16)+(0x00<<8)+0;
	/**
	 * Written unchanged as lineWidth; SetLineWidth replaces it without any range check.
	 */
	private int nLineWidth = 10799;

	private SLAHeadT eStartArrowHead = SLAHeadT.SLAH_MAX; 	// SLAH_MAX means no arrow head is written
	/**
	 * Each end's width and length are written only alongside that end's head, so changing them
	 * alone has no effect while the head is SLAH_MAX.
	 */
	private SArrowW  eStartArrowWidth = SArrowW.SAW_MEDIUM;
	private SArrowL  eStartArrowLength = SArrowL.SAL_MEDIUM;
	private SLAHeadT eEndArrowHead = SLAHeadT.SLAH_MAX;
	private SArrowW  eEndArrowWidth = SArrowW.SAW_MEDIUM;
	private SArrowL  eEndArrowLength = SArrowL.SAL_MEDIUM;
	
	/**
	 * Null until SetPoint is called; vertices are written only when it holds two or more points.
	 */
	private ArrayList<DPoint>	cPoint = null;
	/**
	 * Its left, top, right and bottom are written as \shpleft to \shpbottom and, for a
	 * non-autoshape, again as the rel and geo bounds.
	 */
	private DRect sPosition = new DRect();
	
	public DioRtfDocShape()
	{
		
	}
	
	/**
	 * Keeps the caller's DRect itself, so later SetPosition and SetSize calls write into that same
	 * object.
	 */
	public DioRtfDocShape(DRect nPos)
	{
		this();
		
		sPosition = nPos;
	}
	
	/**
	 * Switching away from ST_NON_AUTOSHAPE drops the bounds repeat, path flag and vertices from
	 * the output and turns on the arrow properties.
	 */
	public void SetShapeType( ShapeType eType )
	{
		eShapeType = eType;
	}
	
	/**
	 * Written as fFilled 1 or 0.
	 */
	public void SetFilled( boolean bSet )
	{
		bFilled = bSet;
	}
	
	public void SetShapePath( boolean bSet )
	{
		bShapePath = bSet;
	}
	
	/**
	 * Moves only the left and top edges; right and bottom keep their values, so calling this after
	 * SetSize changes the width and height.
	 */
	public void SetPosition( int nX, int nY)
	{
		sPosition.left = nX;
		sPosition.top = nY;
	}
	
	/**
	 * Measures from the current left and top: SetPosition(100,200) then SetSize(50,30) gives right
	 * 150 and bottom 230.
	 */
	public void SetSize( int nW, int nH)
	{
		sPosition.right = sPosition.left + nW;
		sPosition.bottom = sPosition.top + nH;
	}
	
	public void SetLineWidth( int nWidth )
	{
		nLineWidth = nWidth;
	}
	
	public void SetLineColor( int nColor )
	{
		nLineColor = nColor;
	}
	
	/**
	 * True sets the start end and false sets the end end; passing SLAH_MAX turns that end's arrow
	 * off again.
	 */
	public void SetArrowHead( boolean bIsStart, SLAHeadT eType )
	{
		if( bIsStart )
			eStartArrowHead = eType;
		else
			eEndArrowHead = eType;
	}
	
	/**
	 * Stored even while that end's head is SLAH_MAX, but then not written.
	 */
	public void SetArrowWidth( boolean bIsStart, SArrowW eW )
	{
		if( bIsStart )
			eStartArrowWidth = eW;
		else
			eEndArrowWidth = eW;
	}
	
	public void SetArrowLength( boolean bIsStart, SArrowL eL )
	{
		if( bIsStart )
			eStartArrowLength = eL;
		else
			eEndArrowLength = eL;
	}

	/**
	 * Keeps the caller's list rather than a copy, so later changes to that list show up in the
	 * output; null or a single point writes no vertices.
	 */
	public void SetPoint( ArrayList<DPoint> cPt )
	{
		if( cPoint == null ) cPoint = new ArrayList<DPoint>(); 
		
		cPoint = cPt;
	}

	/**
	 * Builds a new builder from the current fields on each call and leaves the fields unchanged.
	 */
	public StringBuilder GetRtfFormatString()
	{
		StringBuilder strFormat = new StringBuilder();
		
		// Opens two groups, \shp and the \*\shpinst destination. The }} appended at the end closes
		// both, so every property written in between must be a balanced group.
		strFormat.append("{\\shp{\\*\\shpinst");
		
		if( bIsPagePos )
			strFormat.append("\\shpbxpage\\shpbypage");
		
		strFormat.append("\\shpleft"); strFormat.append( sPosition.left );
		strFormat.append("\\shptop"); strFormat.append( sPosition.top );
		strFormat.append("\\shpright"); strFormat.append( sPosition.right );
		strFormat.append("\\shpbottom"); strFormat.append( sPosition.bottom );
		strFormat.append("\\shpwr3");
		{
			strFormat.append("{\\sp{\\sn shapeType}{\\sv ");
			// For example, ST_RECTANGLE gives {\sp{\sn shapeType}{\sv 1}}.
			strFormat.append( eShapeType.ordinal() );
			strFormat.append("}}");
			
			strFormat.append("{\\sp{\\sn fFilled}{\\sv ");
			if( bFilled )
				strFormat.append("1");
			else
				strFormat.append("0");
			strFormat.append("}}");
			
			strFormat.append("{\\sp{\\sn lineColor}{\\sv ");
			// The packed int goes out as one decimal number, not split into components.
			strFormat.append( nLineColor );
			strFormat.append("}}");
			
			strFormat.append("{\\sp{\\sn lineWidth}{\\sv ");
			strFormat.append( nLineWidth );
			strFormat.append("}}");
						
			// With SetPosition(100,200) and SetSize(50,30), both the rel and the geo sets read
			// 100, 200, 150, 230, the same as the \shp bounds above.
			if( eShapeType == ShapeType.ST_NON_AUTOSHAPE )
			{
				strFormat.append("{\\sp{\\sn relLeft}{\\sv ");
				strFormat.append( sPosition.left );
				strFormat.append("}}");
				
				strFormat.append("{\\sp{\\sn relTop}{\\sv ");
				strFormat.append( sPosition.top );
				strFormat.append("}}");
				
				strFormat.append("{\\sp{\\sn relRight}{\\sv ");
				strFormat.append( sPosition.right );
				strFormat.append("}}");
				
				strFormat.append("{\\sp{\\sn relBottom}{\\sv ");
				strFormat.append( sPosition.bottom );
				strFormat.append("}}");
				
				strFormat.append("{\\sp{\\sn geoLeft}{\\sv ");
				strFormat.append( sPosition.left );
				strFormat.append("}}");
				
				strFormat.append("{\\sp{\\sn geoTop}{\\sv ");
				strFormat.append( sPosition.top );
				strFormat.append("}}");
				
				strFormat.append("{\\sp{\\sn geoRight}{\\sv ");
				strFormat.append( sPosition.right );
				strFormat.append("}}");
				
				strFormat.append("{\\sp{\\sn geoBottom}{\\sv ");
				strFormat.append( sPosition.bottom );
				strFormat.append("}}");
				
				strFormat.append("{\\sp{\\sn shapePath}{\\sv ");
				// Written as 1 or 0, as fFilled is.
				if( bShapePath )
					strFormat.append("1");
				else
					strFormat.append("0");
				strFormat.append("}}");
				
				// Vertices are written only for two or more points. The points (0,0) and (100,50)
				// give 8;2;(0,0);(100,50);
				if( cPoint != null && cPoint.size() > 1 )
				{
					// element size, vertex count, then the points; the value group is closed after the loop
					strFormat.append("{\\sp{\\sn pVerticies}{\\sv 8;");
					strFormat.append(cPoint.size());
					strFormat.append(";");
					
					// Points are written in list order, each as (x,y) followed by a semicolon.
					for( int i=0; i<cPoint.size(); i++ )
					{
						strFormat.append("(");
						strFormat.append( cPoint.get(i).x);
						strFormat.append(",");
						strFormat.append( cPoint.get(i).y);
						strFormat.append(");");					
					}									
					strFormat.append("}}");					
				}	
			}	// end if( eShapeType == ShapeType.ST_NON_AUTOSHAPE )
			else
			{
				// An end is skipped while its head is still SLAH_MAX. SetArrowHead(true,
				// SLAH_ARROW) with the default width and length writes lineStartArrowhead 1,
				// lineStartArrowWidth 1 and lineStartArrowLength 1.
				if( eStartArrowHead != SLAHeadT.SLAH_MAX )
				{
					strFormat.append("{\\sp{\\sn lineStartArrowhead}{\\sv ");
					strFormat.append(eStartArrowHead.ordinal());
					strFormat.append("}}");				
					
					strFormat.append("{\\sp{\\sn lineStartArrowWidth}{\\sv ");
					strFormat.append(eStartArrowWidth.ordinal());
					strFormat.append("}}");				
					
					strFormat.append("{\\sp{\\sn lineStartArrowLength}{\\sv ");
					strFormat.append(eStartArrowLength.ordinal());
					strFormat.append("}}");									
				}
				if( eEndArrowHead != SLAHeadT.SLAH_MAX )
				{
					strFormat.append("{\\sp{\\sn lineEndArrowhead}{\\sv ");
					strFormat.append(eEndArrowHead.ordinal());
					strFormat.append("}}");
					
					strFormat.append("{\\sp{\\sn lineEndArrowWidth}{\\sv ");
					strFormat.append(eEndArrowWidth.ordinal());
					strFormat.append("}}");				
					
					strFormat.append("{\\sp{\\sn lineEndArrowLength}{\\sv ");
					strFormat.append(eEndArrowLength.ordinal());
					strFormat.append("}}");												
				}
				
				// Added once when at least one end has a head, and omitted when neither does.
				if( eStartArrowHead != SLAHeadT.SLAH_MAX || eEndArrowHead != SLAHeadT.SLAH_MAX )
					strFormat.append("{\\sp{\\sn fArrowheadsOK}{\\sv 1}}");				
				
			}	// end else
			
		}
		// Closes \*\shpinst and then \shp, with the newline after both braces.
		strFormat.append("}}\n");
				
		return strFormat;
	}
}
