/*
 * Marks a gallery link with an icon and, on tap, opens GalleryActivity with the link's title under
 * the extra key "PIC_TITLE". The icon bitmap is decoded once and then shared for drawing.
 */
package com.dorvinor.newspaper.view.floatview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.activity.GalleryActivity;
import com.dorvinor.newspaper.util.DatabaseHelper;

public class GalleryFloatView extends FloatView {
	/**
	 * Static, so all instances draw the same decoded bitmap, loaded through the context of
	 * whichever instance draws first.
	 */
	private static Bitmap mBitmap = null;

	public GalleryFloatView(Context context, DatabaseHelper.PageGallery pageLink) {
		super(context, pageLink);    
	}

	@Override
	public void handleTap() {
		DatabaseHelper.PageGallery link = (DatabaseHelper.PageGallery)mPageLink;
		Intent intent = new Intent(mContext, GalleryActivity.class);
		intent.putExtra("PIC_TITLE", link.getTitle());
		mContext.startActivity(intent);
	}
	
	@Override
	public void drawView(Canvas canvas, RectF rect) {
		// The source rect spans the whole bitmap, so the icon is scaled to fill the target rect,
		// with bitmap filtering smoothing the scaling; a new Paint is allocated on every draw.
		canvas.drawBitmap(getBitmap(), new Rect(0, 0, getBitmap().getWidth(), getBitmap().getHeight()), rect, new Paint(Paint.FILTER_BITMAP_FLAG));
	}

	private Bitmap getBitmap() {
		// Decoding happens only on the first call; later calls reuse the cached bitmap.
		if (mBitmap == null) {
			mBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.btn_gallery_link);
		}
		return mBitmap;
	}
}
