/*
 * Draws a small line chart from a list of float values, with an optional fill under the line and
 * an optional rounded border. setPoints stores the data and marks the paths dirty. onDraw converts
 * the values to pixel y positions through calculateTransPoints when needed, rebuilds the line and
 * fill paths only while that flag is set, then clips and draws. Animation sets a vertical scale of
 * 0 on new data and raises it toward 1 through setAnimationProgress, usually driven by animateY.
 * Alpha is applied by the view itself through a saved layer.
 */
package com.cyderel.spirefit.components.views;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ThumbChart extends View {
    /**
     * Factory applying colours and animation type; the constructor's init has already created the
     * paints these setters write into.
     */
    static public ThumbChart create(Context context, int lineColor, int fillColor, AnimationType animationType) {
        ThumbChart chart = new ThumbChart(context);
        chart.setLineColor(lineColor);
        chart.setFillColor(fillColor);
        chart.setAnimationType(animationType);
        return chart;
    }

    private int mLineColor = 0xFF000000;
    private int mFillColor = 0x88000000;
    private int mGradientStartColor = 0xFF000000;
    private int mGradientEndColor = 0x88000000;

    private float mLineWidthPx = 6f;
    private float mCornerRadiusPx = 0f;

    private Paint mLinePaint;
    private Paint mFillPaint;
    private Path mLinePath;
    private Path mFillPath;

    private List<Float> mPoints;        // Data points
    private List<Float> mTransPoints;   // Translated points for chart
    private float mMaxValue = 0;
    /**
     * Fraction added above the data maximum when no fixed max value is set, leaving headroom at
     * the top.
     */
    private float mMaxThresholdPercent = 0;
    private float mVerticalMultiplier = 1;
    private float mHorizontalSpacing = 1;

    private boolean mDataChanged;
    private boolean mAnimationInProgress;
    private AnimationType mAnimationType = AnimationType.SCALE;
    /**
     * -1 means the horizontal spacing follows the number of points; any other value spaces the
     * chart for that many points.
     */
    private int mFixedPointCount = -1;
    /**
     * Vertical scale from 0 (flat at the baseline) to 1 (full height), driven by the animation.
     */
    private float mScaleY = 1f;

    private RectF mRoundedRect;
    private RectF mClipRect;
    private Path mClipPath;

    private boolean mRequireHardwareAcceleration = true;
    private boolean mShowBorder = true;
    private boolean mShowFill = true;
    private boolean mUseLineGradient = false;

    private int mHandledAlpha = 255;

    public ThumbChart(Context context) {
        super(context);
        init(context);
    }

    public ThumbChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ThumbChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public ThumbChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public void setLineColor(int lineColor) {
        mLineColor = lineColor;
        mLinePaint.setColor(mLineColor);
    }

    public void setFillColor(int fillColor) {
        mFillColor = fillColor;
        mFillPaint.setColor(mFillColor);
    }

    public void setShowBorder(boolean showBorder) {
        mShowBorder = showBorder;
    }

    public void setShowFill(boolean showFill) {
        mShowFill = showFill;
    }

    public void setLineGradient(int startColor, int endColor) {
        mUseLineGradient = true;
        mGradientStartColor = startColor;
        mGradientEndColor = endColor;
        // The gradient spans the measured width at call time, which is 0 before the first layout;
        // onMeasure rebuilds it when the width changes.
        Shader gradient = new LinearGradient(0, 0, getMeasuredWidth(), 0, startColor, endColor, Shader.TileMode.CLAMP);
        mLinePaint.setShader(gradient);
    }

    public void setLineWidth(float lineWidthPx) {
        mLineWidthPx = lineWidthPx;
        mLinePaint.setStrokeWidth(lineWidthPx);
    }

    public Paint getLinePaint() {
        return mLinePaint;
    }

    public void setCornerRadius(float cornerRadiusPx) {
        mCornerRadiusPx = cornerRadiusPx;
    }

    public void setAnimationType(AnimationType i) {
        mAnimationType = i;
    }

    public void setPoints(List<Float> xPoints) {
        mPoints = xPoints;
        // Clearing the cached pixel positions makes the next draw recompute them against the
        // current height.
        mTransPoints.clear();
        mDataChanged = true;

        // A single value is appended a second time, into the caller's own list, so a segment can
        // be drawn between two points.
        if (mPoints.size() == 1) {
            mPoints.add(mPoints.get(0));
        }

        // Animated charts start flat until setAnimationProgress raises the scale.
        if (mAnimationType != AnimationType.NONE) mScaleY = 0;

        invalidate();
    }

    public void setMaxValue(float maxValue) {
        mMaxValue = maxValue;
    }

    public void setMaxThresholdPercent(float pct) {
        mMaxThresholdPercent = pct;
    }

    public void setFixedPointCount(int count) {
        mFixedPointCount = count;
    }

    public void setHardwareAccelerationRequired(boolean required) {
        mRequireHardwareAcceleration = required;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    public boolean onSetAlpha(int alpha) {
        // Returning true tells the framework this view applies alpha itself, which onDraw does
        // with a layer.
        mHandledAlpha = alpha;
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int previousWidth = getMeasuredWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Rebuild the gradient once a real width is known or after a width change.
        if (mUseLineGradient && (previousWidth != getMeasuredWidth() || previousWidth == 0)) {
            setLineGradient(mGradientStartColor, mGradientEndColor);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        int saveCount = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), mHandledAlpha, Canvas.ALL_SAVE_FLAG);
        
        // The drawing area is inset by the line width so strokes centred on the edges are not cut
        // off; hoff is the half-width offset.
        float h = (float)getMeasuredHeight() - mLineWidthPx;
        float w = (float)getMeasuredWidth() - mLineWidthPx;

        float hoff = mLineWidthPx/2;

        int n = mFixedPointCount == -1 ? mPoints.size() : mFixedPointCount;
        // Example: width 306 and line width 6 give w = 300; with four points the spacing is 100
        // px.
        mHorizontalSpacing = w / (n-1);

        // Draw the lines
        if (mDataChanged) {
            if (mPoints != null && mPoints.size() > 0) {
                mLinePath.reset();
                mFillPath.reset();

                // Pixel positions are computed once per data set, on the first draw after
                // setPoints, and later animation frames reuse them.
                if (mTransPoints.size() == 0) {
                    calculateTransPoints();
                }

                for (int i = 0 ; i < mTransPoints.size() ; i++) {
                    float y = mTransPoints.get(i);

                    if (mScaleY < 1f) {
                        // Moves the point toward the baseline by the unfinished fraction: h = 100,
                        // y = 20 and scale 0.5 give 20 + 80 * 0.5 = 60.
                        y += (h - y)*(1f-mScaleY);
                    }

                    if (i == 0) {
                        mLinePath.moveTo(hoff, y+hoff);
                    } else {
                        mLinePath.lineTo(i*mHorizontalSpacing+hoff, y+hoff);
                    }

                    // With a fixed point count, drop the line down to the baseline after the last data point
                    if (mFixedPointCount > 0 && i == mPoints.size()-1) {
                        mLinePath.lineTo(i*mHorizontalSpacing+hoff, h);
                    }
                }

                if (mShowFill) {
                    // The fill reuses the line path, then runs down to the baseline and back to
                    // the left edge to close the area under the line.
                    mFillPath.set(mLinePath);
                    mFillPath.lineTo((mTransPoints.size()-1) * mHorizontalSpacing + hoff, h);
                    mFillPath.lineTo(hoff, h);
                    mFillPath.close();
                }

                // Cleared so frames without new data or animation progress redraw the existing
                // paths.
                mDataChanged = false;
            }
        }

        if (mShowBorder || mShowFill) {
            mRoundedRect.set(hoff, hoff, w-hoff, h-hoff);

            if (mCornerRadiusPx > 0f) {
                mClipRect.set(0, 0, w, h);

                // When hardware acceleration is not required, the view switches to a software
                // layer before clipping to the rounded path.
                if (!mRequireHardwareAcceleration) {
                    setLayerType(LAYER_TYPE_SOFTWARE, null);
                }

                mClipPath.reset();
                mClipPath.addRoundRect(mClipRect, mCornerRadiusPx, mCornerRadiusPx, Path.Direction.CW);
                canvas.clipPath(mClipPath);
            }
        }

        if (mPoints != null && mPoints.size() > 0) {
            if (mShowFill) canvas.drawPath(mFillPath, mFillPaint);
            canvas.drawPath(mLinePath, mLinePaint);
        }

        if (mShowBorder) {
            // The border uses the line paint, so it shares the line's colour, width and gradient.
            canvas.drawRoundRect(mRoundedRect, mCornerRadiusPx, mCornerRadiusPx, mLinePaint);
        }

        canvas.restoreToCount(saveCount);

        super.onDraw(canvas);
    }

    private void init(Context context) {
        // Collections, paints and paths are created here, before any setter runs, because the
        // setters write straight into the paints.
        mPoints = new ArrayList<>();
        mTransPoints = new ArrayList<>();

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(mLineColor);
        mLinePaint.setStrokeWidth(mLineWidthPx);
        mLinePaint.setStyle(Paint.Style.STROKE);

        mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFillPaint.setColor(mFillColor);
        mFillPaint.setStyle(Paint.Style.FILL);

        mLinePath = new Path();
        mFillPath = new Path();
        mRoundedRect = new RectF();
        mClipRect = new RectF();
        mClipPath = new Path();
    }

    private void calculateTransPoints() {
        float h = (float)getMeasuredHeight() - mLineWidthPx;

        // Starting at 0 means data with no positive values yields a maximum of 0, which the guard
        // below turns into 1.
        float maxv = 0;
        for (int i = 0 ; i < mPoints.size() ; i++) {
            if (mPoints.get(i) > maxv) {
                maxv = mPoints.get(i);
            }
        }

        // Example: values peaking at 80 with a threshold of 0.25 give a scale top of 100; a
        // positive mMaxValue replaces both.
        if (mMaxValue > 0f) {
            maxv = mMaxValue;
        } else {
            maxv += maxv*mMaxThresholdPercent;
        }

        if (!(maxv > 0)) maxv = 1; // Avoid NaN / Avoid it being 0
        mVerticalMultiplier = h / maxv;
        mTransPoints.clear();

        for (int i = 0; i < mPoints.size(); i++) {
            // Screen y grows downward, so each scaled value is subtracted from the baseline: h =
            // 100, max 100 and value 50 give y = 50.
            mTransPoints.add(h - (mPoints.get(i) * mVerticalMultiplier));
        }
    }

    public void animateY() {
        if (mPoints == null || mPoints.size() == 0) {
            return;
        }

        // One-second animation from 0 to 1, with each frame's value passed to
        // setAnimationProgress.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setAnimationProgress((Float) animation.getAnimatedValue());
            }
        });
        valueAnimator.start();
    }

    public void setAnimationProgress(float progress) {
        if (mPoints == null || mPoints.size() == 0) {
            return;
        }

        if (mAnimationType == AnimationType.NONE) return;

        mAnimationInProgress = true;

        // Scale animation
        mScaleY = progress;
        // Marking the data as changed makes onDraw rebuild the paths at the new scale from the
        // cached pixel positions.
        mDataChanged = true;
        invalidate();

        mAnimationInProgress = mScaleY < 1f;
    }

    public enum AnimationType {
        SCALE,
        MORPH,
        NONE
    }
}
