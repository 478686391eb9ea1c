package com.dorvinor.newspaper.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.Arrays;

/**
 * TextView that scales its text size so that a given line or sample string fills a target pixel
 * width.
 */
public class AutoResizeTextView extends TextView {
    private static final float ADJUST_FACTOR = (float) 0.9;
    /** text type for plain text */
    public static final int PLAIN_TEXT = 0;
    /** text type for date */
    public static final int DATE = 1;
    /** TRUE if this text view needs to be auto adjusted in the next onDraw */
    private boolean needAutoAdjust = false;
    /** current content type of this text view */
    private int contentType = PLAIN_TEXT;
    
    public AutoResizeTextView(Context context) {
        super(context);
    }
    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * adjust text size to given width length
     */
    public void adjustTextSize(float width) {
        if(width <= 0) {
            return;
        }
        
        float old_size = getTextSize();    //  Note: Dimension unit was in pixels
        // The longest line is chosen by character count, not measured width. For "12 pages\n3.4
        // MB" the first line is measured.
        String[] texts = String.valueOf(getText()).split("\n");
        int max_word_count = 0;
        int max_text_index = 0;
        for(int i = 0 ; i < texts.length; i++) {
        		if( texts[i].length() > max_word_count) {
        			max_word_count = texts[i].length();
        			max_text_index = i;
        		}
        }
        float text_width = getPaint().measureText(texts[max_text_index]);
        if(text_width <= 0) {
            return;
        }
        // Size scales linearly with width. For a 100 px target and a line measuring 200 px at 40
        // px size: 100/200*40*0.9 = 18 px. ADJUST_FACTOR leaves a 10% margin.
        float new_size = width/text_width*old_size*ADJUST_FACTOR;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, new_size);
    }
    
    /**
     * adjust text size to given width length.
     * In general: "Wednesday, 31 Dec 8888" 
     */
    public void adjustDateSize(float width) {
        float old_size = getTextSize();    //  Note: Dimension unit was in pixels
        // A fixed wide sample date is measured instead of the real text, so every date in a view
        // gets the same size however short it is.
        String date = "Wednesday, 31 Dec 8888";
        float text_width = getPaint().measureText(date);
        // No ADJUST_FACTOR here, so the sample string fills the full width.
        float new_size = width/text_width*old_size;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, new_size);
    }
    
    /**
     * adjust text size to given width length and desired text length
     * @param width desired width of view after adjusting new text size
     * @param word_count how many characters should fill the full width of the view
     */
    public void adjustTextSize(float width, int word_count) {
        float old_size = getTextSize();    //  Note: Dimension unit was in pixels
        // Builds word_count copies of 'D' as the reference width. A negative count throws
        // NegativeArraySizeException.
        char[] fix_length_strings = new char[word_count];
        Arrays.fill(fix_length_strings, 'D');
        String text = new String(fix_length_strings);
        float text_width = getPaint().measureText(text);
        float new_size = width/text_width*old_size;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, new_size);
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The new size takes effect on a later draw, since this draw has already used the old
        // size.
        if(needAutoAdjust) {
                if(contentType == PLAIN_TEXT) {
                    adjustTextSize(getMeasuredWidth());
                }
                else if(contentType == DATE) {
                    adjustDateSize(getMeasuredWidth());
                }
                // Cleared so the size is computed only once per request, even for an unknown
                // contentType. Otherwise each redraw caused by setTextSize would rescale again.
                needAutoAdjust = false;
        }
    }
    
    /**
     * Set flag to TRUE to enable auto adjust for next onDraw
     */
    public void setNeedAutoAdjust(boolean needAutoAdjust) {
        this.needAutoAdjust = needAutoAdjust;
    }
    
    /**
     * Set content type
     */
    public void setContentType(int type) {
        this.contentType = type;
    }
}
