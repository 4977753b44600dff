/*
 * Launches the main menu through Host and checks its first screen: the front menu name, a
 * turntable whose 2D coordinate array has four entries, and an alert over it with the licence
 * refusal message. Pressing that dialog's positive button and idling the main looper must leave
 * the menu finishing.
 */
package com.cylazo.mobireader;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.widget.TextView;

import com.cylazo.mobireader.glTurntable.RectangleCanvasRenderer;
import com.cylazo.mobireader.pro.R;

/** The start: the main menu with its turntable, and the licence stand-in's refusal over it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsMenuAndRefusedLicenceDialogWhoseCloseEndsTheApp() throws Exception {
		MainMenu_Pro menu = Host.startMainMenu().get();
		assertEquals(menu.getString(R.string.mainmenu_bizscan), ((TextView) menu.findViewById(R.id.FrontMenuName)).getText().toString());
		// The length of RectangleCanvasRenderer.m2DCoordinate is checked because the static array
		// is filled when the turntable sets up, so four entries show it did.
		assertEquals(4, RectangleCanvasRenderer.m2DCoordinate.length);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(menu.getString(R.string.s_google_license_dont_allow),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The idle that follows runs the posted work of the click, and only after it does the menu
		// report that it is finishing.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(menu.isFinishing());
	}
}
