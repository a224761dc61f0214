package com.cyderel.spirefit.components.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.text.emoji.widget.EmojiTextView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import com.cyderel.spirefit.components.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A TextView extension that highlights items in a string based on the specified start and end values.
 */

public class TwoToneTextView extends EmojiTextView {
    /**
     * Holds a resolved color value rather than a resource id, since it is passed straight to
     * ForegroundColorSpan. -5555 marks "no color set" and suppresses highlighting.
     */
    private int mSecondaryColorId = -5555;
    /**
     * Flat list of start/end pairs: even indices are starts, odd indices are ends. The field
     * initializer runs after the super constructor, so this can still be null when setText is
     * first called.
     */
    private List<Integer> mHighlightBounds = new ArrayList<>();
    /**
     * Guards the setText override against recursion when the highlighter sets the spanned text
     * itself.
     */
    private boolean mSetInProgress;
    private boolean mItalicizeHighlight;

    public TwoToneTextView(Context context) {
        super(context);
        init(context, null);
    }

    public TwoToneTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TwoToneTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // If the set was triggered by the highlighter, skip reapplication
        if (!mSetInProgress) applyHighlightColor(mSecondaryColorId);
    }

    /**
     * Adds a new pair of start/end values to highlight.
     * @param start The starting position of the highlight.
     * @param end The ending position of the highlight.
     */

    public void addHighlightBounds(int start, int end) {
        mHighlightBounds.add(start);
        mHighlightBounds.add(end);
    }

    /**
     * Clears the current bounds list and adds a new set of start/end bounds values to
     * apply the highlight to.
     * @param start The starting position of the highlight.
     * @param end The ending position of the highlight.
     */

    public void setHighlightBounds(int start, int end) {
        mHighlightBounds.clear();
        addHighlightBounds(start, end);
    }

    /**
     * Adjusting this will italicize the highlighted section so long as the highlight color is active.
     * @param shouldItalicize Should the highlighted bounds be presented in an italicized format?
     */

    public void setHighlightItalicization(boolean shouldItalicize) {
        mItalicizeHighlight = shouldItalicize;
    }

    /**
     * Clears the list containing the selection's start/end values.
     */

    public void clearHighlightBounds() {
        mHighlightBounds.clear();

    }

    /**
     * Colors sections of the currently-hosted string based on the start/end bounds indicated.
     * @param highlightColorId The color to apply to the desired section.
     */

    public void applyHighlightColor(int highlightColorId) {
        mSecondaryColorId = highlightColorId;
        // Can be called from the super constructor before field initialization
        if (mHighlightBounds == null) mHighlightBounds = new ArrayList<>();

        // Needs a color other than the -5555 sentinel and at least one full pair; with fewer than
        // two entries nothing is done and the text keeps its existing spans.
        if (mSecondaryColorId != -5555 && mHighlightBounds.size() > 1) {
            // Apply the highlight color to the indicated bounds if all data is in order
            SpannableStringBuilder builder = new SpannableStringBuilder(getText());
            // Removes every span already on the text, including earlier highlights, so repeated
            // calls don't stack colors or italics.
            builder.clearSpans();
            int start;
            int end;

            // Pairs are read two at a time; an odd-length list cannot occur through the public
            // methods because they always add both values.
            for (int i = 0; i < mHighlightBounds.size(); i += 2) {
                start = mHighlightBounds.get(i);
                end = mHighlightBounds.get(i + 1);

                // Skips pairs that fall outside the current text, e.g. bounds 0..10 on a
                // 5-character string, instead of letting setSpan throw. A start greater than end
                // is not checked here.
                if (start > -1 && end <= getText().length()) {
                    builder.setSpan(new ForegroundColorSpan(mSecondaryColorId), start, end,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    if (mItalicizeHighlight) {
                        builder.setSpan(new StyleSpan(Typeface.ITALIC), start, end,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
            }

            // Without this flag, setText would call applyHighlightColor again and recurse without
            // end.
            mSetInProgress = true;
            setText(builder);
            mSetInProgress = false;
        }
    }

    private void init(Context context, AttributeSet attrs) {
        // Traverse the specified XML elements
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoToneTextView);
            // A missing secondary_text_color attribute leaves the sentinel, so XML-inflated views
            // without it never highlight until a color is applied.
            mSecondaryColorId = a.getColor(R.styleable.TwoToneTextView_secondary_text_color, -5555);

            // Add in the highlight bounds if we specified them in XML
            int styledStart = a.getInt(R.styleable.TwoToneTextView_secondary_text_start, 0);
            int styledEnd = a.getInt(R.styleable.TwoToneTextView_secondary_text_end, 0);

            // Default end of 0 means no bounds are added unless secondary_text_end is set to a
            // positive value.
            if (styledStart > -1 && styledEnd > 0) addHighlightBounds(styledStart, styledEnd);
            a.recycle();
        }

        // Reapplies because the text set during super construction happened before the XML
        // attributes were read.
        applyHighlightColor(mSecondaryColorId);
    }
}
