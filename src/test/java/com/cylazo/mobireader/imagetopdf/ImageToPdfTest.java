/*
 * Exercises the image-to-PDF editor under Robolectric with native graphics. Pages arrive as
 * results of the gallery, camera and picker intents and sit in an ArrangeableGridView whose cell
 * tags are the page file paths. From there they are reordered, deleted, perspective-corrected or
 * turned into a PDF. JPEG fixtures are written with AWT into the images folder, and gallery picks
 * go through a media-store provider registered before the editor starts. Activities the editor
 * launches are built by hand from the intents it sends, and their results are fed back with
 * receiveResult. The PDF is read back with PDFBox and compared against the grid's files.
 */
package com.cylazo.mobireader.imagetopdf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.cylazo.mobireader.CameraPreview;
import com.cylazo.mobireader.GalleryListActivity;
import com.cylazo.mobireader.Host;
import com.cylazo.mobireader.Interfaces;
import com.cylazo.mobireader.engine.recogdata.Document;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataHandler;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataOperation;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.host.HostBitmapBytes;
import com.cylazo.mobireader.host.HostMediaBitmaps;
import com.cylazo.mobireader.host.HostMediaProvider;
import com.cylazo.mobireader.widget.ArrangeableGridView;

/** Image to PDF: collect pages, arrange and delete them, correct a page, make the PDF and pass it on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostBitmapBytes.class, HostMediaBitmaps.class })
public class ImageToPdfTest {
	// The colours sit far apart per channel, so assertColor's tolerance still tells them apart
	// after JPEG compression.
	static final Color RED = new Color(220, 30, 30), BLUE = new Color(30, 40, 210), GREEN = new Color(30, 170, 60);

	// Kept so a test can pause and resume the editor, which brings its action list back.
	ActivityController<ImageToPDFEditActivity> controller;
	ImageToPDFEditActivity edit;
	ArrangeableGridView grid;

	@Before
	public void openFromMainMenu() {
		Host.mountStorage();
		// Registered before the activity is built, so the editor's media-store queries reach this
		// provider.
		Robolectric.setupContentProvider(HostMediaProvider.class, MediaStore.AUTHORITY);
		// the intent the main menu's image-to-PDF item sends
		Intent intent = new Intent().setClassName("com.cylazo.mobireader.pro", ImageToPDFEditActivity.class.getName());
		controller = Robolectric.buildActivity(ImageToPDFEditActivity.class, intent).setup();
		edit = controller.get();
		// The grid's tags hold page paths: tags() casts them to String and the tests open them as
		// files.
		grid = (ArrangeableGridView) edit.findViewById(R.id.ImagetoPDF_EditView_GridView);
	}

	static File jpeg(String name, int w, int h, Color color) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		return save(img, name);
	}

	static File save(BufferedImage img, String name) throws Exception {
		File f = new File(Interfaces.mobiImagesFolder, name);
		ImageIO.write(img, "jpg", f);
		return f;
	}

	static void assertColor(Color expected, int rgb) {
		// Each channel must lie within 29 of the expected one. For RED (220,30,30), a pixel of
		// (245,50,10) passes, but (250,30,30) fails because 250−220 is not below 30.
		Color c = new Color(rgb);
		assertTrue("expected " + expected + " but was " + c, Math.abs(c.getRed() - expected.getRed()) < 30
				&& Math.abs(c.getGreen() - expected.getGreen()) < 30 && Math.abs(c.getBlue() - expected.getBlue()) < 30);
	}

	static void confirm(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idled so any work the button's handler posts to the main looper has run before the test
		// reads the result.
		ShadowLooper.idleMainLooper();
	}

	/** Opens the add dialog and picks the source at position which; returns the intent sent for it. */
	Intent addFrom(int which) {
		edit.findViewById(R.id.imgtopdf_btn_add).performClick();
		// The tests use positions 0 to 3 as gallery, camera, card holder and document folder.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
		// Returns null when the pick started no activity.
		return shadowOf(edit).getNextStartedActivity();
	}

	void pickFromGallery(File f) {
		pickFromGallery(f, null);
	}

	/** Picks f as a gallery does, by its media-store uri; a thumbnail that is not null is stored as its mini one. */
	void pickFromGallery(File f, File thumbnail) {
		ContentResolver media = edit.getContentResolver();
		ContentValues image = new ContentValues();
		image.put(MediaStore.MediaColumns.DATA, f.getPath());
		// The inserted row's uri is the one a gallery would return as its pick result.
		Uri uri = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		if (thumbnail != null) {
			ContentValues thumb = new ContentValues();
			// The thumbnail row is linked to the image by the id parsed from the uri's last
			// segment and stored as a MINI_KIND thumbnail.
			thumb.put(MediaStore.Images.Thumbnails.IMAGE_ID, ContentUris.parseId(uri));
			thumb.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MINI_KIND);
			thumb.put(MediaStore.Images.Thumbnails.DATA, thumbnail.getPath());
			media.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumb);
		}
		Intent pick = addFrom(0);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	List<String> tags() {
		List<String> tags = new ArrayList<String>();
		// getAllTags gives the tags in page order, which the drag test relies on.
		for (Object tag : grid.getAllTags()) tags.add((String) tag);
		return tags;
	}

	View cell(int index) {
		// The cells are children of the grid's first child, and after a drag they need not be in
		// page order. So the cell is found by matching its tag, not by child index.
		ViewGroup cells = (ViewGroup) grid.getChildAt(0);
		for (int i = 0; i < cells.getChildCount(); i++) {
			if (cells.getChildAt(i).getTag().equals(tags().get(index))) return cells.getChildAt(i);
		}
		throw new AssertionError("no cell " + index);
	}

	static void touch(View target, int action, float x, float y) {
		// The down time is 0 and the event time is now; the final argument is the meta state.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		target.dispatchTouchEvent(e);
		e.recycle();
	}

	File makePdf() throws Exception {
		edit.findViewById(R.id.imgtopdf_btn_make_pdf).performClick();
		// The progress dialog shows as soon as the button is clicked. The thread is then joined
		// and the looper idled, so the finished run's main-thread work has happened before the
		// path is read.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		edit.mPdfMakingThread.join();
		ShadowLooper.idleMainLooper();
		return pdfFile();
	}

	File pdfFile() throws Exception {
		// Read by reflection because the editor's mPDFFilePath field is not accessible from here.
		java.lang.reflect.Field f = ImageToPDFEditActivity.class.getDeclaredField("mPDFFilePath");
		f.setAccessible(true);
		return new File((String) f.get(edit));
	}

	/** The image of each page, checked to fill its page. */
	static List<BufferedImage> pdfPages(File pdf) throws Exception {
		List<BufferedImage> pages = new ArrayList<BufferedImage>();
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			for (PDPage page : doc.getPages()) {
				PDResources res = page.getResources();
				// Takes the first XObject of the page as its image, expecting one image per page.
				PDImageXObject img = (PDImageXObject) res.getXObject(res.getXObjectNames().iterator().next());
				// The page box and the image must share an aspect ratio within 0.01, so the image
				// fills its page with no border.
				assertEquals(page.getMediaBox().getWidth() / page.getMediaBox().getHeight(), img.getWidth() / (float) img.getHeight(), 0.01);
				pages.add(img.getImage());
			}
		}
		return pages;
	}

	@Test
	public void collectsPagesFromGalleryCameraCardHolderAndDocumentFolder() throws Exception {
		// This 2000×1000 photo should come out as 1240×620, a factor of 0.62 that brings its width
		// to 1240 and keeps its 2:1 shape. The smaller images keep their size.
		File photo = jpeg("photo.jpg", 2000, 1000, RED);
		pickFromGallery(photo, jpeg("photo-thumb.jpg", 200, 100, GREEN));

		File shot = jpeg("shot.jpg", 300, 400, BLUE);
		Intent camera = addFrom(1);
		assertEquals(CameraPreview.class.getName(), camera.getComponent().getClassName());
		assertEquals(CameraPreview.MODE_CAPTURE_ACQUIRE, camera.getIntExtra(CameraPreview.REQ_EXTRA_KEY_CAPTURE_MODE, 0));
		// The camera reports success with its own result code and passes the captured file's path
		// as an extra.
		shadowOf(edit).receiveResult(camera, CameraPreview.RES_ACQUIRE_SUCCESSFUL,
				new Intent().putExtra(CameraPreview.RES_EXTRA_KEY_IMAGE_PATH, shot.getPath()));

		File card = jpeg("B101217a0001.jpg", 400, 250, GREEN);
		File doc = jpeg("D101217a0001.jpg", 500, 700, RED);
		File[] picked = { card, doc };
		for (int i = 0; i < 2; i++) { // the card holder, then the document folder in its picker mode
			Intent picker = addFrom(2 + i);
			assertEquals(GalleryListActivity.class.getName(), picker.getComponent().getClassName());
			// The card holder picker is sent MODE_BIZCARD_SELECT and the document folder picker
			// that mode plus one.
			assertEquals(GalleryListActivity.MODE_BIZCARD_SELECT + i, picker.getIntExtra(GalleryListActivity.EXTRA_MODE, 0));
			// The picker is told how many pages the grid already holds: 2 before the card holder
			// and 3 before the document folder.
			assertEquals(tags().size(), picker.getIntExtra(GalleryListActivity.EXTRA_SELECTED_NUM, -1));
			shadowOf(edit).receiveResult(picker, GalleryListActivity.RESULT_CODE_SELECT_ITEM,
					new Intent().putExtra(GalleryListActivity.EXTRA_SELECT_ITEMS_PATH, new String[] { picked[i].getPath() }));
		}

		// each page is a JPEG copy that fits the A4 page box; the camera's file is gone, the others stay
		List<String> tags = tags();
		assertEquals(4, tags.size());
		int[][] sizes = { { 1240, 620 }, { 300, 400 }, { 400, 250 }, { 500, 700 } };
		Color[] colors = { RED, BLUE, GREEN, RED };
		for (int i = 0; i < 4; i++) {
			BufferedImage page = ImageIO.read(new File(tags.get(i)));
			assertArrayEquals(sizes[i], new int[] { page.getWidth(), page.getHeight() });
			assertColor(colors[i], page.getRGB(page.getWidth() / 2, page.getHeight() / 2));
		}
		// the gallery's page shows its media-store thumbnail in the grid
		Bitmap thumb = ((BitmapDrawable) ((ImageView) cell(0).findViewById(R.id.GridCellMainImgView)).getDrawable()).getBitmap();
		assertColor(GREEN, thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));
		assertFalse(shot.exists());
		assertTrue(photo.exists() && card.exists() && doc.exists());
		// With pages present, the notice layout is hidden and the make-PDF button is enabled.
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.ImagetoPDF_NoticeLayout).getVisibility());
		assertTrue(edit.findViewById(R.id.imgtopdf_btn_make_pdf).isEnabled());
	}

	@Test
	public void documentFolderPickerStopsAtTwentyFourPages() throws Exception {
		GalleryDataHandler db = new GalleryDataHandler(edit.getApplicationContext()).open();
		GalleryDataOperation docs = db.getDataOperator(1);
		// Three Documents with image files are stored, so the document folder picker lists exactly
		// three rows.
		for (int i = 1; i <= 3; i++) {
			Document d = new Document();
			d.setText("page " + i);
			d.setDocumentImagePath(jpeg("D10121" + i + "a0001.jpg", 60, 80, GREEN).getPath());
			docs.insertData(d);
		}
		db.close();
		File small = jpeg("small.jpg", 60, 80, BLUE);
		// Adding 22 gallery pages to the three documents would make 25, one over the 24-page
		// limit, so the picker can only accept two more.
		for (int i = 0; i < 22; i++) pickFromGallery(small);

		Intent sent = addFrom(3);
		GalleryListActivity picker = Robolectric.buildActivity(GalleryListActivity.class, sent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.listview);
		// The picker fills its list after setup, so the test waits until the adapter holds the
		// three rows.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// The third click would exceed the limit and brings up the limit toast instead of
		// selecting.
		for (int i = 0; i < 3; i++) list.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
		assertEquals(edit.getString(R.string.imgtopdf_limit_error), ShadowToast.getTextOfLatestToast());
		picker.findViewById(R.id.gallery_item_add_done).performClick();
		assertEquals(2, shadowOf(picker).getResultIntent().getStringArrayExtra(GalleryListActivity.EXTRA_SELECT_ITEMS_PATH).length);
		shadowOf(edit).receiveResult(sent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		// 22 gallery pages plus 2 picked ones reach the limit of 24, and the add button is then
		// disabled.
		assertEquals(24, tags().size());
		assertFalse(edit.findViewById(R.id.imgtopdf_btn_add).isEnabled());
	}

	@Test
	public void dragReordersPagesAndDeleteModeRemovesChecked() throws Exception {
		// The file name comes from the colour's RGB value, so each page has its own file.
		for (Color c : new Color[] { RED, GREEN, BLUE }) pickFromGallery(jpeg("p" + c.getRGB() + ".jpg", 120, 160, c));
		ShadowLooper.idleMainLooper();
		List<String> before = tags();

		// long-press the first page and drag it onto the third slot
		Rect from = grid.getCellRect(0), to = grid.getCellRect(2);
		touch(grid, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
		// One second of idle lets the long-press timer fire before the first move, which starts
		// the drag.
		shadowOf(edit.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(grid, MotionEvent.ACTION_MOVE, (from.centerX() + to.centerX()) / 2, from.centerY());
		touch(grid, MotionEvent.ACTION_MOVE, to.centerX(), to.centerY());
		touch(grid, MotionEvent.ACTION_UP, to.centerX(), to.centerY());
		// The dragged first page ends up last, and the other two each move up one slot.
		assertEquals(Arrays.asList(before.get(1), before.get(2), before.get(0)), tags());
		// After the drop, the cell holding slot 2's page sits exactly in slot 2's cell rectangle.
		assertEquals(to, new Rect(cell(2).getLeft(), cell(2).getTop(), cell(2).getRight(), cell(2).getBottom()));
		// The drag opened no detail view and did not finish the editor, so the touch was not taken
		// as a click.
		assertFalse(edit.isFinishing());
		assertNull(shadowOf(edit).getNextStartedActivity());

		// delete mode: check the middle page, confirm
		shadowOf(edit).clickMenuItem(R.id.DelImage);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.imgtopdf_toolbar_delete).getVisibility());
		// In delete mode a cell click checks the page instead of opening its detail view, and it
		// enables the done button.
		cell(1).performClick();
		assertTrue(edit.findViewById(R.id.imgtopdf_btn_delete_done).isEnabled());
		edit.findViewById(R.id.imgtopdf_btn_delete_done).performClick();
		confirm((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		// Confirming removes only the checked middle page, leaving the other two in their order.
		assertEquals(Arrays.asList(before.get(1), before.get(0)), tags());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.imgtopdf_toolbar_default).getVisibility());
	}

	/** A page with an upright trapezoid, red left of its axis and blue right of it, on white. */
	static final int W = 600, H = 800;
	// The top edge runs 200 px wide at y=150 and the bottom edge 400 px wide at y=650. The axis at
	// x=300 splits the red half from the blue half.
	static final int[][] CORNERS = { { 200, 150 }, { 400, 150 }, { 100, 650 }, { 500, 650 } }; // TL, TR, BL, BR

	static File trapezoidPage() throws Exception {
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, W, H);
		g.setColor(RED);
		g.fillPolygon(new int[] { 200, 300, 300, 100 }, new int[] { 150, 150, 650, 650 }, 4);
		g.setColor(BLUE);
		g.fillPolygon(new int[] { 300, 400, 500, 300 }, new int[] { 150, 150, 650, 650 }, 4);
		return save(img, "trapezoid.jpg");
	}

	/** Drags anchor i onto corner i of the trapezoid, as the page is drawn (fit to the view's centre). */
	static void dragAnchor(ImageStretchActivity stretch, int i) {
		ImageView image = (ImageView) stretch.findViewById(R.id.stretchImageView);
		// The stretch view's second child holds the four anchors, and anchor i belongs to
		// CORNERS[i].
		ViewGroup anchors = (ViewGroup) ((ViewGroup) stretch.findViewById(R.id.ImagetoPDF_StretchView)).getChildAt(1);
		// The page is fitted at the smaller of the two ratios and centred. In a 600×400 view the
		// scale is min(1, 0.5)=0.5 and the page is drawn 300×400 with 150 px on each side, so
		// corner (200,150) lands at left+250, top+75.
		float scale = Math.min(image.getWidth() / (float) W, image.getHeight() / (float) H);
		float x = image.getLeft() + (image.getWidth() - W * scale) / 2 + CORNERS[i][0] * scale;
		float y = image.getTop() + (image.getHeight() - H * scale) / 2 + CORNERS[i][1] * scale;
		View anchor = anchors.getChildAt(i);
		// The press starts at the anchor's centre, so the anchors' group picks up that anchor
		// before the move.
		touch(anchors, MotionEvent.ACTION_DOWN, (anchor.getLeft() + anchor.getRight()) / 2, (anchor.getTop() + anchor.getBottom()) / 2);
		touch(anchors, MotionEvent.ACTION_MOVE, x, y);
		touch(anchors, MotionEvent.ACTION_UP, x, y);
	}

	ImageStretchActivity openStretch(ImgToPDFDetailedViewActicity detail) {
		shadowOf(detail).clickMenuItem(R.id.imgtopdf_opt_stretch_img);
		Intent sent = shadowOf(detail).getNextStartedActivity();
		return Robolectric.buildActivity(ImageStretchActivity.class, sent).setup().get();
	}

	ImgToPDFDetailedViewActicity openDetail(int index) {
		cell(index).performClick();
		// In normal mode a cell click starts the detail view for that page.
		return Robolectric.buildActivity(ImgToPDFDetailedViewActicity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
	}

	@Test
	public void detailViewCorrectsPageByItsAnchorsAndDeletesPage() throws Exception {
		pickFromGallery(trapezoidPage());
		pickFromGallery(jpeg("plain.jpg", 100, 100, GREEN));
		List<String> before = tags();

		ImgToPDFDetailedViewActicity detail = openDetail(0);
		ImageStretchActivity stretch = openStretch(detail);
		for (int i = 0; i < 4; i++) dragAnchor(stretch, i);
		Button correct = (Button) stretch.findViewById(R.id.ImagetoPDF_StretchView_Stretch);
		// The first click applies the correction and relabels the button as done. The second click
		// finishes with RESULT_CODE_MODIFICATION_DONE.
		correct.performClick();
		assertEquals(stretch.getString(R.string.c_bt_done), correct.getText().toString());
		correct.performClick();
		assertEquals(ImageStretchActivity.RESULT_CODE_MODIFICATION_DONE, shadowOf(stretch).getResultCode());
		// Results pass back along the chain, from stretch to detail and from detail to the editor.
		shadowOf(detail).receiveResult(stretch.getIntent(), shadowOf(stretch).getResultCode(),
				shadowOf(stretch).getResultIntent());
		shadowOf(edit).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());

		// the grid now holds the corrected page: the trapezoid fills it, red left, blue right
		String corrected = tags().get(0);
		// The corrected page is saved under a new path, and the old file is deleted.
		assertNotEquals(before.get(0), corrected);
		assertFalse(new File(before.get(0)).exists());
		assertNotNull(((ImageView) cell(0).findViewById(R.id.GridCellAccImgView)).getDrawable());
		BufferedImage page = ImageIO.read(new File(corrected));
		// The corrected page keeps the original's W×H size, with the trapezoid stretched across
		// all of it.
		assertEquals(W, page.getWidth());
		assertEquals(H, page.getHeight());
		// The sample columns lie clear of the axis at x=300, with 60 and 200 on the red side and
		// 400 and 540 on the blue side. Each is checked at the top, middle and bottom.
		for (int x : new int[] { 60, 200, 400, 540 }) {
			for (int y : new int[] { 80, 400, 720 }) assertColor(x < W / 2 ? RED : BLUE, page.getRGB(x, y));
		}

		// delete the second page in its detail view
		detail = openDetail(1);
		shadowOf(detail).clickMenuItem(R.id.imgtopdf_opt_delete);
		// Confirming deletes the page's file at once, before the editor receives the detail view's
		// result.
		confirm((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(before.get(1)).exists());
		shadowOf(edit).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertEquals(Arrays.asList(corrected), tags());
	}

	@Test
	public void backAfterStretchUndoesItAndButtonReadsCorrectAgain() throws Exception {
		File page = trapezoidPage();
		pickFromGallery(page);
		String path = tags().get(0);
		// Saved to show, after backing out, that the page file was left as it was.
		long size = new File(path).length();
		ImageStretchActivity stretch = openStretch(openDetail(0));
		ViewGroup anchors = (ViewGroup) ((ViewGroup) stretch.findViewById(R.id.ImagetoPDF_StretchView)).getChildAt(1);
		View tl = anchors.getChildAt(0);
		// The top-left anchor's starting place, which the first back must restore.
		Rect home = new Rect(tl.getLeft(), tl.getTop(), tl.getRight(), tl.getBottom());
		dragAnchor(stretch, 0);
		Button correct = (Button) stretch.findViewById(R.id.ImagetoPDF_StretchView_Stretch);
		correct.performClick();
		// near its top-left corner the corrected page shows the trapezoid's red, where the page is white
		assertColor(RED, stretch.currentBitmap.getPixel(30, 40));

		// The first back undoes the correction in place. Only the second back finishes the
		// activity, with RESULT_CANCELED.
		stretch.onBackPressed();
		assertEquals(stretch.getString(R.string.c_bt_correct), correct.getText().toString());
		assertEquals(View.VISIBLE, anchors.getVisibility());
		assertEquals(home, new Rect(tl.getLeft(), tl.getTop(), tl.getRight(), tl.getBottom()));
		assertColor(Color.WHITE, stretch.currentBitmap.getPixel(30, 40));
		stretch.onBackPressed();
		assertTrue(stretch.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(stretch).getResultCode());
		assertEquals(size, new File(path).length());
	}

	@Test
	public void makesPdfOfGridPagesInOrderThenViewsMailsUploadsAndKeepsIt() throws Exception {
		Color[] colors = { GREEN, RED, BLUE };
		// Widths of 200, 250 and 300 at a height of 300 give each page its own size, and y=150 is
		// each page's middle row.
		for (int i = 0; i < 3; i++) pickFromGallery(jpeg("c" + i + ".jpg", 200 + 50 * i, 300, colors[i]));
		List<String> pages = tags();

		File pdf = makePdf();
		// The name must be P, six digits, a, four digits, then .pdf.
		assertTrue(pdf.getName().matches("P\\d{6}a\\d{4}\\.pdf"));
		List<BufferedImage> images = pdfPages(pdf);
		assertEquals(3, images.size());
		for (int i = 0; i < 3; i++) {
			BufferedImage page = ImageIO.read(new File(pages.get(i)));
			// Each PDF image keeps the pixel size of its grid file, and the pages follow grid
			// order.
			assertEquals(page.getWidth(), images.get(i).getWidth());
			assertEquals(page.getHeight(), images.get(i).getHeight());
			assertColor(colors[i], images.get(i).getRGB(images.get(i).getWidth() / 2, 150));
		}
		File thumb = new File(pdf.getPath().replace(".pdf", ".jpg"));
		// A JPEG with the PDF's name sits beside it, with the same byte length as the first page's
		// file.
		assertEquals(new File(pages.get(0)).length(), thumb.length());

		AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
		// The action list offers four items, which the test uses in turn as view, mail, upload and
		// keep.
		assertEquals(4, actions.getListView().getCount());
		shadowOf(actions).clickOnItem(0);
		// The started intent wraps the real one in EXTRA_INTENT, so the inner intent is the one
		// checked.
		Intent view = shadowOf(edit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(pdf.getPath(), view.getData().getPath());

		controller.pause().resume();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent mail = shadowOf(edit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(pdf.getPath(), ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		controller.pause().resume();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		assertEquals(com.cylazo.mobireader.GDocsActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
		// The upload path reaches the upload flow through a static field rather than an intent
		// extra.
		assertEquals(pdf.getPath(), com.cylazo.mobireader.GDocsInputFileNameActivity.uploadFilePath);

		controller.pause().resume();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		// Keeping runs behind a progress dialog, so the test waits until another dialog has
		// replaced it.
		Host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		GalleryDataHandler db = new GalleryDataHandler(edit.getApplicationContext()).open();
		List<String> kept = new ArrayList<String>();
		// The kept PDF is stored as a Document whose image path is the PDF's path.
		for (Object d : db.getDataOperator(1).getAllDatas()) kept.add(((Document) d).getDocumentImagePath());
		db.close();
		assertTrue(kept.contains(pdf.getPath()));
		confirm((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		// After confirming, the action list comes back with three items instead of four.
		assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
	}

	@Test
	public void cancelledRunLeavesNoPdfAndNextRunMakesOne() throws Exception {
		// Four full A4-sized pages make the run long enough to cancel part-way.
		for (int i = 0; i < 4; i++) pickFromGallery(jpeg("big" + i + ".jpg", 1240, 1754, BLUE));
		edit.findViewById(R.id.imgtopdf_btn_make_pdf).performClick();
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		// cancel once the run has started converting pages
		Host.waitFor(() -> new File(Interfaces.mobiTmpFolder, "m0.mmf").exists() || !edit.mPdfMakingThread.isAlive());
		// The progress dialog's positive button cancels the run.
		confirm(progress, AlertDialog.BUTTON_POSITIVE);
		edit.mPdfMakingThread.join();
		ShadowLooper.idleMainLooper();
		File pdf = pdfFile();
		// A cancelled run leaves no PDF, no thumbnail JPEG, no open dialog and no temp conversion
		// file.
		assertFalse(pdf.exists());
		assertFalse(new File(pdf.getPath().replace(".pdf", ".jpg")).exists());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(new File(Interfaces.mobiTmpFolder, "m0.mmf").exists());

		// A second run in the same editor still turns all four pages into a PDF.
		assertEquals(4, pdfPages(makePdf()).size());
	}
}
