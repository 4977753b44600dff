/*
 * Runs the European OCR engine from OcrEngineHolder on bitmaps drawn in the test, checking
 * business-card fields, document text and cancellation. engine() fills an OcrEngineInitParam with
 * the language, temp folder, mode, observer and the wanted card field types, then initializes the
 * holder's shared instance. recognize reports its outcome through the Observer, whose latch each
 * test waits on before it reads getResult. The holder is released after each test, so the next
 * test initializes afresh.
 */
package com.cylazo.mobireader.engine;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.cylazo.mobireader.Host;
import com.cylazo.mobireader.Interfaces;
import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.Document;
import com.cylazo.mobireader.util.MobiUtil;

/** Recognition through OcrEngineHolder's engine, set up as RecognitionViewActivity sets it up (western build, English). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrEngineTest {

	/**
	 * Keeps the result code from recognizeFinish and opens its one-shot latch; progress reports
	 * are ignored.
	 */
	static class Observer implements OcrEngineObserver {
		final CountDownLatch finished = new CountDownLatch(1);
		/**
		 * Stays -1 until recognizeFinish runs. The latch's countDown before await's return makes
		 * the write visible to the waiting test thread.
		 */
		int result = -1;

		public void onProgress(int progress) {
		}

		public void recognizeFinish(int result) {
			this.result = result;
			finished.countDown();
		}

		int await() throws InterruptedException {
			// Fails the test after 60 seconds instead of hanging when no finish arrives.
			assertTrue(finished.await(60, TimeUnit.SECONDS));
			return result;
		}
	}

	@After
	public void release() {
		OcrEngineHolder.release();
	}

	static IOcrEngine engine(int mode, Observer observer) {
		// Storage is mounted first because the temp folder path below is read from
		// Interfaces.mobiTmpFolder.
		Host.mountStorage();
		OcrEngineInitParam param = new OcrEngineInitParam();
		param.setParameter("language", new int[] { 15 });
		param.setParameter("mmf_dir_path", Interfaces.mobiTmpFolder.getAbsolutePath());
		param.setParameter("recognize_mode", mode);
		param.setParameter("observer", observer);
		List<Integer> fields = new ArrayList<Integer>();
		// These field type codes are handed to the engine in this order as the list of card fields
		// to recognize.
		for (int type : new int[] { 1, 2, 6, 7, 9, 12, 3, 8, 10, 13, 15, 14, 16, 18, 17, 19, 5, 4, 20 }) {
			fields.add(type);
		}
		param.setParameter("recog_biz_fields", fields);
		IOcrEngine engine = OcrEngineHolder.instance(OcrEngineHolder.TYPE_ENGINE_EUR);
		// Initialization must report ERR_NONE before recognize is called on this instance.
		assertEquals(IOcrEngine.ERR_NONE, engine.initializeEngine(RuntimeEnvironment.getApplication(), param));
		return engine;
	}

	static Bitmap page(String... lines) {
		// The width is fixed at 900 and each line takes 70 px, plus 60 px of margin. For two lines
		// the height is 200, with baselines at y=70 and y=140.
		Bitmap bitmap = Bitmap.createBitmap(900, 70 * lines.length + 60, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(36);
		for (int i = 0; i < lines.length; i++) {
			canvas.drawText(lines[i], 40, 70 * (i + 1), paint);
		}
		return bitmap;
	}

	static String field(Bizcard card, int type) {
		// Returns null when the card holds no field of that type, otherwise the text of the first
		// one.
		return card.getFieldsByType(type).isEmpty() ? null : card.getFieldsByType(type).get(0).getFieldText();
	}

	@Test
	public void businessCardLinesBecomeTypedFields() throws Exception {
		Observer observer = new Observer();
		IOcrEngine engine = engine(OcrEngine.MODE_BIZCARD, observer);
		engine.recognize(MobiUtil.BitmapToGrayRaw(page("John Smith", "Acme Corporation", "Tel +1 555 123 4567", "john.smith@acme.com"), null));
		assertEquals(IOcrEngine.ERR_NONE, observer.await());

		Bizcard card = (Bizcard) engine.getResult();
		assertEquals("John", field(card, Bizcard.ETypeFirstName));
		assertEquals("Smith", field(card, Bizcard.ETypeLastName));
		assertEquals("Acme Corporation", field(card, Bizcard.ETypeCompany));
		// Only the trailing digits are compared, so the engine may keep or drop the plus sign,
		// spaces or a prefix.
		assertTrue(field(card, Bizcard.ETypePhoneOffice).replaceAll("\\D", "").endsWith("15551234567"));
		assertEquals("john.smith@acme.com", field(card, Bizcard.ETypeEMailOffice));
	}

	@Test
	public void documentHoldsItsLines() throws Exception {
		Observer observer = new Observer();
		IOcrEngine engine = engine(OcrEngine.MODE_DOCUMENT, observer);
		engine.recognize(MobiUtil.BitmapToGrayRaw(page("The quick brown fox", "jumps over the lazy dog"), null));
		assertEquals(IOcrEngine.ERR_NONE, observer.await());

		String text = ((Document) engine.getResult()).getTextOnly();
		assertTrue(text, text.contains("The quick brown fox"));
		assertTrue(text, text.contains("jumps over the lazy dog"));
		// Checks that the lines keep their top-to-bottom order in the text.
		assertTrue(text, text.indexOf("quick") < text.indexOf("lazy"));
	}

	@Test
	public void cancelStopsTheRun() throws Exception {
		Observer observer = new Observer();
		IOcrEngine engine = engine(OcrEngine.MODE_DOCUMENT, observer);
		engine.recognize(MobiUtil.BitmapToGrayRaw(page("Some text to read"), null));
		// The flag is set right after recognize returns, so the run must notice it part-way and
		// finish with the cancel code rather than ERR_NONE.
		engine.setCancel(true);
		assertEquals(IOcrEngine.ERR_RECOG_CANCELED, observer.await());
	}
}
