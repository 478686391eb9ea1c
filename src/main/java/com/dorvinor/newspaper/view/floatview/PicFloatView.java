/*
 * Highlights a picture region using the picture highlight color and, on tap, opens GalleryActivity
 * with the link's title and name as extras.
 */
package com.dorvinor.newspaper.view.floatview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.activity.GalleryActivity;
import com.dorvinor.newspaper.util.DatabaseHelper;

public class PicFloatView extends FloatView{
	/**
	 * Overwritten on each getPaint call, so it only holds the most recently created paint.
	 */
	Paint paint;
	public PicFloatView(Context context,DatabaseHelper.PagePic pageLink) {
		super(context, pageLink);
	}

	@Override
	public void handleTap() {
		DatabaseHelper.PagePic link = (DatabaseHelper.PagePic)mPageLink;
		Intent intent = new Intent(mContext, GalleryActivity.class);
		intent.putExtra("PIC_TITLE", link.getTitle());
		intent.putExtra("PIC_NAME", link.getName());
		mContext.startActivity(intent);
	}
	
	/**
	 * Builds a fresh Paint on every call in the picture highlight color instead of using the
	 * shared headline paint; the inherited drawView calls this, so each draw allocates one.
	 */
	@Override
	public Paint getPaint() {
		paint = new Paint();
		paint.setARGB(CONFIG.DEFAULT_HIGHLIGHT_PIC_COLOR[0], CONFIG.DEFAULT_HIGHLIGHT_PIC_COLOR[1], 
				CONFIG.DEFAULT_HIGHLIGHT_PIC_COLOR[2], CONFIG.DEFAULT_HIGHLIGHT_PIC_COLOR[3]);
		return paint;
	}

}
