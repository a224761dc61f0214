package com.cyderel.spirefit.components.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.text.emoji.widget.EmojiTextView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import com.cyderel.spirefit.components.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A TextView extension that makes items in a string bold based on the specified start and end values.
 */

public class TwoWeightTextView extends EmojiTextView {
    /**
     * Start/end pairs stored flat, as start at even index and end at the next odd index; may be
     * null during the super constructor.
     */
    private List<Integer> mBoldBounds = new ArrayList<>();
    /**
     * Set while applyWeight calls setText so the override does not reapply and recurse.
     */
    private boolean mSetInProgress;

    public TwoWeightTextView(Context context) {
        super(context);
        init(context, null);
    }

    public TwoWeightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TwoWeightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // If the set was triggered by applyWeight, skip reapplication
        if (!mSetInProgress) applyWeight();
    }

    /**
     * Adds a pair of bounds to subsequently make bold.
     * @param start The starting position.
     * @param end The ending position.
     */

    public void addBoldBounds(int start, int end) {
        mBoldBounds.add(start);
        mBoldBounds.add(end);
    }

    /**
     * Clears the previous bounds and adds new values to make bold instead.
     * @param start The starting position.
     * @param end The ending position.
     */

    public void setBoldBounds(int start, int end) {
        mBoldBounds.clear();
        addBoldBounds(start, end);
    }

    /**
     * Clears the bounds of the sections to make bold.
     */

    public void clearBoldBounds() {
        mBoldBounds.clear();
    }

    /**
     * Applies the bold start/end bound values to make a section of text bolder than the rest.
     */

    public void applyWeight() {
        // Can be called from the super constructor before field initialization
        if (mBoldBounds == null) mBoldBounds = new ArrayList<>();

        // At least one complete pair is required; otherwise existing spans are left untouched.
        if (mBoldBounds.size() > 1) {
            SpannableStringBuilder builder = new SpannableStringBuilder(getText());
            // Drops all existing spans first so earlier bold ranges don't accumulate across
            // reapplications.
            builder.clearSpans();
            int start;
            int end;

            for (int i = 0; i < mBoldBounds.size(); i += 2) {
                start = mBoldBounds.get(i);
                end = mBoldBounds.get(i + 1);

                // Pairs lying beyond the current text length are skipped rather than thrown on;
                // start greater than end is not checked.
                if (start > -1 && end <= getText().length()) {
                    builder.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }

            mSetInProgress = true;
            setText(builder);
            mSetInProgress = false;
        }
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoWeightTextView);
            int styledStart = a.getInt(R.styleable.TwoWeightTextView_bold_text_start, 0);
            int styledEnd = a.getInt(R.styleable.TwoWeightTextView_bold_text_end, 0);

            // Bounds come from XML only when bold_text_end is positive; the 0 default disables it.
            if (styledStart > -1 && styledEnd > 0) addBoldBounds(styledStart, styledEnd);
            a.recycle();
        }

        // Needed because setText during super construction ran before the XML bounds were loaded.
        applyWeight();
    }
}
