package com.cylazo.DioRtfWriter;

enum DioRtfUnitType 
{	
	DUT_IGNORE,				//이 속성의 값은 그냥 무시한다.
	DUT_AUTO,				//AUTO를 사용하면 적당한 값이 워드 어플리케이션에 의해 선택된다. 
	/**
	 * For example, nVal 5000 stands for 100 percent.
	 */
	DUT_PERCENTAGE,			//nVal의 값의 1/50th가 퍼센티지로 대체된다. 
	DUT_TWIPS,				//트위프이다. 
	DUT_MAX
}
