package com.cylazo.mobireader.ar;

public class GLLabelObject extends GLItemObject {

	/**
	 * Builds the name label: a quad with the 8:1 shape of the 256x32 label texture, centred on
	 * x = 0 and standing on y = 0, where the renderer has moved it above the icon. As for the icon,
	 * the text's left edge goes to +X, the screen's left, so the name reads unmirrored.
	 */
	public GLLabelObject() {
		super(6.0f, 0.75f);
	}
}
