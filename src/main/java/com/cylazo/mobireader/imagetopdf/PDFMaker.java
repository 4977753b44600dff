package com.cylazo.mobireader.imagetopdf;

import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a PDF 1.4 file with one page per image. Each page shows its image as a Flate-compressed
 * RGB image XObject, at PAGE_DPI.<br>
 * Use: initPDF, then per page mobiRGBtoRGB888MMF and addImage, then writeAndDeInit (or deInitPDF
 * to drop the job). The RGB buffers handed to addImage are read only in writeAndDeInit, so they
 * must stay alive until then. cancelWrite may be called from any thread.
 */
public class PDFMaker {
	private static final PDFMaker sInstance = new PDFMaker();

	private static final int PAGE_DPI = 150;
	// paper codes for getPageSize: 0 A6, 1 A5, 2 B5, 3 A4, 4 A3 (portrait, millimetres)
	private static final int[][] PAPER_MM = { { 105, 148 }, { 148, 210 }, { 176, 250 }, { 210, 297 }, { 297, 420 } };

	private static final int MSG_PROGRESS = 1;

	private String mPath;
	private Handler mHandler;
	private final List<Page> mPages = new ArrayList<Page>();
	private volatile boolean mCanceled = false;

	private static class Page {
		ByteBuffer rgb;
		int width;
		int height;
	}

	private PDFMaker() {
	}

	public static PDFMaker instance() {
		return sInstance;
	}

	/**
	 * The largest image, in pixels, that fits on the given paper at PAGE_DPI.
	 */
	public Point getPageSize(int type) {
		int[] mm = PAPER_MM[type];
		return new Point(Math.round(mm[0] * PAGE_DPI / 25.4f), Math.round(mm[1] * PAGE_DPI / 25.4f));
	}

	/**
	 * Starts a new job for the file at path. Progress (0..100) goes to handler as what 1, arg1.
	 */
	public synchronized void initPDF(String path, Handler handler, int option) {
		mPages.clear();
		mPath = path;
		mHandler = handler;
		mCanceled = false;
	}

	/**
	 * Packs the pixels that Bitmap.copyPixelsToBuffer wrote (RGB_565: little-endian 16 bits;
	 * ARGB_8888: R,G,B,A bytes) into R,G,B bytes at the start of dst. Pages are decoded JPEGs,
	 * so opaque: the alpha byte is dropped.
	 */
	public void mobiRGBtoRGB888MMF(ByteBuffer src, int srcLen, ByteBuffer dst, int bytesPerPixel) {
		ByteBuffer in = src.duplicate();
		ByteBuffer out = dst.duplicate();
		in.clear();
		out.clear();
		int pixels = srcLen / bytesPerPixel;
		byte[] px = new byte[bytesPerPixel];
		for (int i = 0; i < pixels; i++) {
			in.get(px);
			if (bytesPerPixel == 2) {
				int c = (px[0] & 0xFF) | ((px[1] & 0xFF) << 8);
				out.put((byte) (((c >> 11) & 0x1F) * 255 / 31));
				out.put((byte) (((c >> 5) & 0x3F) * 255 / 63));
				out.put((byte) ((c & 0x1F) * 255 / 31));
			} else {
				out.put(px, 0, 3);
			}
		}
	}

	/**
	 * Adds a page showing width x height RGB pixels from rgb888 (bytesPerPixel is 3).
	 */
	public synchronized void addImage(ByteBuffer rgb888, int width, int height, int bytesPerPixel) {
		Page page = new Page();
		page.rgb = rgb888;
		page.width = width;
		page.height = height;
		mPages.add(page);
	}

	public boolean isCanceled() {
		return mCanceled;
	}

	public void cancelWrite() {
		mCanceled = true;
	}

	/**
	 * Writes the file, reporting progress per page, and ends the job. A cancel stops it early and
	 * leaves a partial file for the caller to delete.
	 */
	public synchronized void writeAndDeInit() {
		CountingStream out = null;
		try {
			out = new CountingStream(new BufferedOutputStream(new FileOutputStream(mPath)));
			int pageCount = mPages.size();
			// objects: 1 catalog, 2 page tree, then per page: image, its length, content, page
			long[] offsets = new long[3 + pageCount * 4];
			StringBuilder kids = new StringBuilder();

			out.print("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
			for (int i = 0; i < pageCount && !mCanceled; i++) {
				Page page = mPages.get(i);
				int obj = 3 + i * 4;
				float w = page.width * 72f / PAGE_DPI;
				float h = page.height * 72f / PAGE_DPI;

				offsets[obj] = out.count;
				out.print(obj + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + page.width
						+ " /Height " + page.height + " /ColorSpace /DeviceRGB /BitsPerComponent 8"
						+ " /Filter /FlateDecode /Length " + (obj + 1) + " 0 R >>\nstream\n");
				long start = out.count;
				writeDeflated(out, page);
				long length = out.count - start;
				out.print("\nendstream\nendobj\n");

				offsets[obj + 1] = out.count;
				out.print((obj + 1) + " 0 obj\n" + length + "\nendobj\n");

				String content = String.format(java.util.Locale.US, "q %.2f 0 0 %.2f 0 0 cm /Im0 Do Q\n", w, h);
				offsets[obj + 2] = out.count;
				out.print((obj + 2) + " 0 obj\n<< /Length " + content.length() + " >>\nstream\n" + content
						+ "endstream\nendobj\n");

				offsets[obj + 3] = out.count;
				out.print((obj + 3) + " 0 obj\n<< /Type /Page /Parent 2 0 R"
						+ String.format(java.util.Locale.US, " /MediaBox [0 0 %.2f %.2f]", w, h)
						+ " /Resources << /XObject << /Im0 " + obj + " 0 R >> >> /Contents " + (obj + 2)
						+ " 0 R >>\nendobj\n");
				kids.append(obj + 3).append(" 0 R ");

				sendProgress((i + 1) * 100 / pageCount);
			}
			if (!mCanceled) {
				offsets[1] = out.count;
				out.print("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
				offsets[2] = out.count;
				out.print("2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + pageCount + " >>\nendobj\n");

				long xref = out.count;
				out.print("xref\n0 " + offsets.length + "\n0000000000 65535 f \n");
				for (int i = 1; i < offsets.length; i++) {
					out.print(String.format(java.util.Locale.US, "%010d 00000 n \n", offsets[i]));
				}
				out.print("trailer\n<< /Size " + offsets.length + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			// the caller deletes the files of a canceled job
			mCanceled = true;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			deInitPDF();
		}
	}

	/**
	 * Ends the job without writing.
	 */
	public synchronized void deInitPDF() {
		mPages.clear();
		mPath = null;
		mHandler = null;
	}

	private void writeDeflated(OutputStream out, Page page) throws IOException {
		ByteBuffer in = page.rgb.duplicate();
		in.clear();
		int remaining = page.width * page.height * 3;
		byte[] chunk = new byte[64 * 1024];
		// the wrapper keeps close() from closing the file stream
		DeflaterOutputStream deflater = new DeflaterOutputStream(new FilterOutputStream(out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				flush();
			}
		});
		while (remaining > 0 && !mCanceled) {
			int n = Math.min(chunk.length, remaining);
			in.get(chunk, 0, n);
			deflater.write(chunk, 0, n);
			remaining -= n;
		}
		deflater.close();
	}

	private void sendProgress(int percent) {
		if (mHandler != null) {
			Message.obtain(mHandler, MSG_PROGRESS, percent, 0).sendToTarget();
		}
	}

	/**
	 * Counts the bytes written, for the cross-reference table.
	 */
	private static class CountingStream extends FilterOutputStream {
		long count = 0;

		CountingStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			count++;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			count += len;
		}

		void print(String s) throws IOException {
			write(s.getBytes("ISO-8859-1"));
		}
	}
}
