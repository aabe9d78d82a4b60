// Stand-in for MuPDF's native page renderer (com.adobe.mupdf.MuPDFCore): reads the page count from the PDF file itself and draws every page as a plain white page with one solid shape; it renders no real PDF content.
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

public class MuPDFCore
{
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages(?![A-Za-z])");
	private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
	private static final Pattern STREAM = Pattern.compile("(?<!end)stream\\r?\\n");
	private static final int[] SHAPE_COLOURS = { 0xFF1E5AA8, 0xFFC0392B, 0xFF27AE60, 0xFF8E44AD };

	private final int _pageCount;
	private boolean _destroyed = false;

	public MuPDFCore(Context context, String path) throws Exception
	{
		String text = new String(readFile(new File(path)), StandardCharsets.ISO_8859_1);
		if (!text.startsWith("%PDF-")) {
			throw new Exception("Not a PDF file: " + path);
		}
		// The page count comes from scanning the raw text, where MuPDF parses the document; a file
		// whose page objects and page tree this scan misses opens here with zero pages, so every
		// drawPage call throws.
		int count = countPages(text);
		if (count == 0) {
			// Page objects may sit in compressed object streams.
			count = countPages(inflateStreams(text));
		}
		_pageCount = count;
	}

	public synchronized int countPages()
	{
		return _pageCount;
	}

	/**
	 * Draws the patch (patchX, patchY, patchW, patchH) of the page, laid out at pageW x pageH, into
	 * the top left of the bitmap.
	 */
	public synchronized void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY,
			int patchW, int patchH, boolean isOverlay)
	{
		if (_destroyed) {
			throw new IllegalStateException("MuPDFCore is destroyed");
		}
		if (page < 0 || page >= _pageCount) {
			throw new IllegalArgumentException("No page " + page + " in a document of " + _pageCount);
		}
		int width = Math.min(patchW, bitmap.getWidth());
		int height = Math.min(patchH, bitmap.getHeight());
		if (width <= 0 || height <= 0) {
			return;
		}
		// The shape: a rectangle over the middle half of the page, one colour per page.
		int colour = SHAPE_COLOURS[page % SHAPE_COLOURS.length];
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			int pageY = patchY + y;
			boolean shapeRow = pageY >= pageH / 4 && pageY < pageH * 3 / 4;
			for (int x = 0; x < width; x++) {
				int pageX = patchX + x;
				row[x] = shapeRow && pageX >= pageW / 4 && pageX < pageW * 3 / 4 ? colour : Color.WHITE;
			}
			bitmap.setPixels(row, 0, width, 0, y, width, 1);
		}
	}

	public synchronized void onDestroy()
	{
		_destroyed = true;
	}

	/**
	 * Counts the page objects; failing those, the largest /Count of a page tree node.
	 */
	private static int countPages(String text)
	{
		int pages = 0;
		for (Matcher m = PAGE.matcher(text); m.find(); ) {
			pages++;
		}
		if (pages == 0) {
			for (Matcher m = PAGES.matcher(text); m.find(); ) {
				int start = Math.max(text.lastIndexOf("<<", m.start()), 0);
				int end = text.indexOf(">>", m.end());
				Matcher count = COUNT.matcher(text.substring(start, end < 0 ? text.length() : end));
				while (count.find()) {
					pages = Math.max(pages, Integer.parseInt(count.group(1)));
				}
			}
		}
		return pages;
	}

	/**
	 * The inflated text of every object stream, joined.
	 */
	private static String inflateStreams(String text)
	{
		StringBuilder inflated = new StringBuilder();
		byte[] buffer = new byte[8192];
		for (Matcher m = STREAM.matcher(text); m.find(); ) {
			int end = text.indexOf("endstream", m.end());
			if (end < 0) {
				break;
			}
			if (!text.substring(Math.max(text.lastIndexOf(" obj", m.start()), 0), m.start()).contains("/ObjStm")) {
				continue;
			}
			Inflater inflater = new Inflater();
			inflater.setInput(text.substring(m.end(), end).getBytes(StandardCharsets.ISO_8859_1));
			try {
				int n;
				while ((n = inflater.inflate(buffer)) > 0) {
					inflated.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
				}
			} catch (Exception e) {
				// Not a deflated stream.
			} finally {
				inflater.end();
			}
		}
		return inflated.toString();
	}

	private static byte[] readFile(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
