package com.dorvinor.newspaper.view;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.R;

/**
 * The <code>SearchResultDialog</code> class.
 */
public class SearchResultDialog extends ContentDialog {

    /** The instance. */
    private static SearchResultDialog mInstance;

    /** The is re constructed flag.*/
    private static boolean mIsReConstructed = false;

    /** The window default width ratio. */
    private static final float WINDOW_WIDTH_RATIO = 0.5f;
    
    /** The window default height ratio. */
    private static final float WINDOW_HEIGHT_RATIO = 0.86f;
    
    /** The window default Y coordinate. */
    private static final int WINDOW_POS_Y = 50;

    /** The highlight keyword.*/
    private String highlightWord = null;
    
    /** The CharSequence object for headline1.*/
    private CharSequence headline1CS = null;
    
    /** The CharSequence object for headline2.*/
    private CharSequence headline2CS = null;

    /** The CharSequence object for content.*/
    private CharSequence contentCS = null;

    /**
     * Gets the instance.
     * 
     * @return the instance
     */
    public static synchronized SearchResultDialog getInstance() {
        // There is only ever one dialog. A visible one is dismissed before reuse, and resetConfig
        // runs on every call, so callers set the article and highlight afterwards.
        if (mInstance == null) {
            synchronized (SearchResultDialog.class) {
                if (mInstance == null) {
                    mInstance = new SearchResultDialog();
                }
            }
        } else {
            if (mInstance.isVisible()) {
                mInstance.dismiss();
            }
        }
        mInstance.resetConfig();
        return mInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.colorPickerStyle);
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Tapping outside the dialog dismisses it.
        getDialog().setCanceledOnTouchOutside(true);
        // This is assigned before the superclass call at the end of this method.
        resId = R.layout.fragment_search_result;

        WindowManager.LayoutParams layoutParams = getDialog().getWindow()
                .getAttributes();

        // Left-aligned and 50 px down. On a 1280x800 display the window is 640x688.
        layoutParams.gravity = Gravity.LEFT;
        layoutParams.y = WINDOW_POS_Y;
        layoutParams.width = (int) (getDialog().getWindow().getWindowManager()
                .getDefaultDisplay().getWidth() * WINDOW_WIDTH_RATIO);
        layoutParams.height = (int) (getDialog().getWindow()
                .getWindowManager().getDefaultDisplay().getHeight() * WINDOW_HEIGHT_RATIO);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Sets the high light word.
     * 
     * @param searchText the new high light word
     */
    public void setHighLightWord(String searchText) {
        highlightWord = searchText;
    }

    @Override
    protected void setText() {
        String content = mArticle.getContent();
        headline1CS = getColorText(mArticle.getHeadline1(), highlightWord);
        headLine1TextView.setText(headline1CS, TextView.BufferType.SPANNABLE);
        headLine1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CONFIG.articleTitleSize);

        contentCS = getColorText(content, highlightWord);
        contentTextView.setText(contentCS, TextView.BufferType.SPANNABLE);
        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CONFIG.articleContentSize);
        // Links are added after the highlight spans are set, so both kinds of span end up on the
        // same text.
        Linkify.addLinks(contentTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

        // The second headline is shown only when it is non-empty. Otherwise its visibility is left
        // as it was.
        if (mArticle.getHeadline2() != null && mArticle.getHeadline2().length() > 0 && !mArticle.getHeadline2().equals("")) {
            headLine2TextView.setVisibility(View.VISIBLE);
            headline2CS = getColorText(mArticle.getHeadline2(), highlightWord);
            headLine2TextView.setText(headline2CS, TextView.BufferType.SPANNABLE);
            headLine2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CONFIG.articleTitleSize);
        }
    }

    /**
     * Highlight query word within the original string, ignoring case.
     * 
     * @param text the text
     * @param keyword the query keyword
     * @return the keyword highlighted string of CharSequence representation
     */
    protected CharSequence getColorText(String text, String keyword) {

        // A null keyword also yields empty text, not the unhighlighted text.
        if ((text == null) || (keyword == null)) {
        	return new SpannableString("");
        }
        // Matching ignores case by lowering both strings. Offsets found in the lowered copy are
        // applied to the original, so each char is lowered alone to keep the length.
        String lowCaseText = toLowerCaseByChar(text);
        String lowCaseKeyword = toLowerCaseByChar(keyword);

        Spannable wordToSpan = new SpannableString(text);
        int idxBak;
        // Each search restarts one past the last match, so overlaps count. "aa" in "aaa" matches
        // at 0 and 1, and "rain" in "Rain, rain" matches at 0 and 6.
        for (int idx = 0; idx < lowCaseText.length()
                && ((idxBak = lowCaseText.indexOf(lowCaseKeyword, idx)) != -1); idx = idxBak + 1) {
            // Every match gets its own three new span objects.
            wordToSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.search_edition_keyword_bg)), idxBak,  lowCaseKeyword.length() + idxBak, Spanned.SPAN_COMPOSING);
            wordToSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.search_edition_keyword_fg)), idxBak, lowCaseKeyword.length() + idxBak, Spanned.SPAN_COMPOSING);
            wordToSpan.setSpan(new UnderlineSpan(), idxBak, lowCaseKeyword.length() + idxBak, Spanned.SPAN_COMPOSING);
        }

        return wordToSpan;
    }

    /** Lowers each char by itself, so the result is as long as the text (String.toLowerCase is not). */
    private static String toLowerCaseByChar(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is static, so it outlives the instance that saved state and is read by the
        // restored one.
        mIsReConstructed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A dialog restored from saved state is dismissed instead of shown again. The restored
        // one is a new object, while the shared instance that only went to the background stays.
        if (mIsReConstructed && mInstance != this) {
            dismiss();
            // The flag is cleared so that a later normal show is not dismissed.
            mIsReConstructed = false;
        }
    }

}
