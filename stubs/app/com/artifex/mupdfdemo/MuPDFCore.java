// Stand-in for MuPDF's renderer core (a native library not rebuilt here): page count, page sizes
// and text search of the edition PDF, handed on to org.apache.pdfbox; it draws nothing.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the PDF once and keeps it open until onDestroy. Page indexes are 0-based; sizes and
 * search boxes are in PDF points, boxes with the origin at the page's top left corner.
 */
public class MuPDFCore {
	private PDDocument mDocument;
	private final int mNumPages;
	private final PointF[] mPageSizes;

	public MuPDFCore(Context context, String filename) throws Exception {
		mDocument = PDDocument.load(new File(filename));
		mNumPages = mDocument.getNumberOfPages();
		mPageSizes = new PointF[mNumPages];
		for (int idx = 0; idx < mNumPages; idx++) {
			PDPage page = mDocument.getPage(idx);
			PDRectangle box = page.getCropBox();
			// A page turned by a quarter shows its box sideways.
			if (page.getRotation() % 180 != 0) {
				mPageSizes[idx] = new PointF(box.getHeight(), box.getWidth());
			} else {
				mPageSizes[idx] = new PointF(box.getWidth(), box.getHeight());
			}
		}
	}

	public int countPages() {
		return mNumPages;
	}

	/** Size of the page in points. */
	public PointF getPageSize(int page) {
		return new PointF(mPageSizes[page].x, mPageSizes[page].y);
	}

	/**
	 * Finds the text on the page, ignoring case; words may be apart by any white space, even a
	 * line break. Gives one box per line of each hit, or an empty array.
	 */
	public synchronized RectF[] searchPage(int page, String text) {
		List<RectF> boxes = new ArrayList<RectF>();
		if (mDocument == null) {
			return new RectF[0];
		}
		String needle = text.trim().replaceAll("\\s+", " ");
		if (needle.length() == 0) {
			return new RectF[0];
		}
		try {
			PageText pageText = new PageText();
			pageText.setSortByPosition(true);
			pageText.setStartPage(page + 1);
			pageText.setEndPage(page + 1);
			pageText.writeText(mDocument, new StringWriter());
			String haystack = pageText.mText.toString();
			int idx = 0;
			while (idx + needle.length() <= haystack.length()) {
				if (haystack.regionMatches(true, idx, needle, 0, needle.length())) {
					addBoxes(boxes, pageText.mPositions, idx, idx + needle.length());
					idx += needle.length();
				} else {
					idx++;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return boxes.toArray(new RectF[boxes.size()]);
	}

	public synchronized void onDestroy() {
		if (mDocument != null) {
			try {
				mDocument.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mDocument = null;
		}
	}

	/** Joins the glyphs of one hit into a box per line (a new line starts where the baseline moves). */
	private static void addBoxes(List<RectF> boxes, List<TextPosition> positions, int start, int end) {
		RectF box = null;
		float baseline = 0;
		for (int idx = start; idx < end; idx++) {
			TextPosition each = positions.get(idx);
			if (each == null) {
				continue;
			}
			float left = each.getXDirAdj();
			float bottom = each.getYDirAdj();
			float top = bottom - Math.max(each.getHeightDir(), each.getFontSizeInPt() * 0.7f);
			RectF glyph = new RectF(left, top, left + each.getWidthDirAdj(), bottom + each.getFontSizeInPt() * 0.2f);
			if (box != null && Math.abs(bottom - baseline) < 1) {
				box.union(glyph);
			} else {
				box = glyph;
				baseline = bottom;
				boxes.add(box);
			}
		}
	}

	/** Collects the page's text with the glyph behind each character (null for separators). */
	private static class PageText extends PDFTextStripper {
		final StringBuilder mText = new StringBuilder();
		final List<TextPosition> mPositions = new ArrayList<TextPosition>();

		PageText() throws IOException {
			super();
		}

		@Override
		protected void writeString(String string, List<TextPosition> textPositions) throws IOException {
			for (TextPosition each : textPositions) {
				String unicode = each.getUnicode();
				for (int idx = 0; idx < unicode.length(); idx++) {
					char c = unicode.charAt(idx);
					if (!Character.isWhitespace(c)) {
						mText.append(c);
						mPositions.add(each);
					} else {
						addSeparator();
					}
				}
			}
		}

		@Override
		protected void writeWordSeparator() throws IOException {
			addSeparator();
		}

		@Override
		protected void writeLineSeparator() throws IOException {
			addSeparator();
		}

		/** Any run of white space counts as one space, as in the search text. */
		private void addSeparator() {
			if (mText.length() > 0 && mText.charAt(mText.length() - 1) != ' ') {
				mText.append(' ');
				mPositions.add(null);
			}
		}
	}
}
