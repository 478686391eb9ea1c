/*
 * Marks a video link with an icon and, on tap, opens VideoWebActivity with the link's target under
 * the extra key "video_url". The icon bitmap is decoded once and then shared for drawing.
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
import com.dorvinor.newspaper.activity.VideoWebActivity;
import com.dorvinor.newspaper.util.DatabaseHelper;

public class VideoFloatView extends FloatView {
	/**
	 * Static, so all instances draw the same decoded bitmap, loaded through the context of
	 * whichever instance draws first.
	 */
	private static Bitmap mBitmap = null;

	public VideoFloatView(Context context, DatabaseHelper.PageVideo pageLink) {
		super(context, pageLink);    
	}

	@Override
	public void handleTap() {
		DatabaseHelper.PageVideo link = (DatabaseHelper.PageVideo)mPageLink;
		Intent intent = new Intent(mContext, VideoWebActivity.class);
		intent.putExtra("video_url", link.getTarget());
		mContext.startActivity(intent); 	
	}
	
	@Override
	public void drawView(Canvas canvas, RectF rect) {
		// The source rect covers the whole bitmap, so the icon is stretched to the target rect
		// with bitmap filtering; a new Paint is created on every draw.
		canvas.drawBitmap(getBitmap(), new Rect(0, 0, getBitmap().getWidth(), getBitmap().getHeight()), rect, new Paint(Paint.FILTER_BITMAP_FLAG));
	}

	private Bitmap getBitmap() {
		// Decoding happens only on the first call; later calls reuse the cached bitmap.
		if (mBitmap == null) {
			mBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.btn_video_link);
		}
		return mBitmap;
	}
	
	
	
}
