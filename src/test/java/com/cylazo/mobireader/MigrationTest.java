/*
 * Feeds image files into the app's images folder, lets the main menu's start-up offer run the
 * migration, and checks what ends up in the card holder. migrate() accepts the offer, opens the
 * migration activity and pumps the main looper while the engine works on its own thread. It
 * returns only once exactly one card has been reported saved. The first test also checks that an
 * already imported image is not offered again from Settings, and the second that an undecodable
 * file is skipped without stopping the run.
 */
package com.cylazo.mobireader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.OcrResult;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataHandler;
import com.cylazo.mobireader.glTurntable.RectangleCanvasRenderer;
import com.cylazo.mobireader.host.HostBitmapBytes;
import com.cylazo.mobireader.pro.R;

/** Old card images in the app's folder are offered at start, recognized and stored in the card holder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostBitmapBytes.class)
public class MigrationTest {

	@Before
	public void setUp() {
		Host.mountStorage();
		// The turntable angle is static and outlives a test, so it is reset before the menu starts
		// the renderer.
		RectangleCanvasRenderer.mAngle = 0;
		MainMenuTest.noUpdateCheck();
	}

	@Test
	public void oldCardImagesAreRecognizedIntoTheCardHolder() throws Exception {
		File old = new File(Interfaces.mobiImagesFolder, "B10120ab001.jpg");
		try (InputStream in = getClass().getResourceAsStream("old_card.jpg")) {
			Files.copy(in, old.toPath());
		}
		// This is the same bytes under a name that is not in the old card form. The single stored
		// card proves migration picks files by name, not by content.
		Files.copy(old.toPath(), new File(Interfaces.mobiImagesFolder, "IMG_0001.jpg").toPath()); // not an old card's name

		migration run = migrate();
		Intent back = shadowOf(run).getNextStartedActivity();
		assertEquals(MainMenu_Pro.class.getName(), back.getComponent().getClassName());

		GalleryDataHandler data = new GalleryDataHandler(RuntimeEnvironment.getApplication()).open();
		List<OcrResult> cards = data.getDataOperator(0).getAllDatas();
		data.close();
		assertEquals(1, cards.size());
		Bizcard card = (Bizcard) cards.get(0);
		// The card keeps the path of the original file in the images folder rather than a copy.
		assertEquals(old.getPath(), card.getBizcardImagePath().get(0));
		assertEquals("Acme Corporation", card.getFieldsByType(Bizcard.ETypeCompany).get(0).getFieldText());
		assertEquals("jane.doe@acme.com", card.getFieldsByType(Bizcard.ETypeEMailOffice).get(0).getFieldText());

		// An image already in the card holder is not offered again (Settings → import entry → Yes).
		MobiPref settings = MainMenuTest.open(MobiPref.class, new Intent(RuntimeEnvironment.getApplication(), MobiPref.class));
		MainMenuTest.click(settings, settings.findPreference(MobiPref.KEY_MIGRATION));
		// The confirmation's Yes leads to the "file does not exist" toast and starts nothing,
		// because the only candidate is already in the card holder.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(MainMenuTest.text(R.string.migration_file_not_exist), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void undecodableOldCardIsSkippedAndTheNextOneStored() throws Exception {
		// Three bytes cannot be decoded as an image. The success toast inside migrate() still
		// reporting "1 " shows this file was passed over and B10120ab002.jpg stored.
		Files.write(new File(Interfaces.mobiImagesFolder, "B10120ab001.jpg").toPath(), new byte[] { 1, 2, 3 });
		try (InputStream in = getClass().getResourceAsStream("old_card.jpg")) {
			Files.copy(in, new File(Interfaces.mobiImagesFolder, "B10120ab002.jpg").toPath());
		}
		migrate();
	}

	/** Accepts the start-up offer and runs the migration until it finishes with one card stored. */
	private static migration migrate() throws Exception {
		MainMenu_Pro menu = MainMenuTest.startMenu();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(MainMenuTest.text(R.string.migrate_dlg_selection), String.valueOf(shadowOf(prompt).getTitle()));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		migration run = MainMenuTest.open(migration.class, shadowOf(menu).getNextStartedActivity());
		// This allows at most 1200 rounds of 50 ms real sleep plus 100 ms of looper time, about a
		// minute of wall time, for the engine thread to post its results back.
		for (int i = 0; i < 1200 && !run.isFinishing(); i++) {
			Thread.sleep(50); // the engine recognizes on its own thread
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(run.isFinishing());
		// The toast puts the number of stored cards before the message, so "1 " also fails if the
		// ignored or undecodable file had been counted.
		assertEquals("1 " + MainMenuTest.text(R.string.c_err_save_success_migration), ShadowToast.getTextOfLatestToast());
		return run;
	}
}
