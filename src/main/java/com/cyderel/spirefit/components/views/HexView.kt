package com.cyderel.spirefit.components.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.support.v4.graphics.ColorUtils
import android.util.AttributeSet
import android.view.View
import com.cyderel.spirefit.components.paint
import com.cyderel.spirefit.components.Theme
import com.cyderel.spirefit.components.utilities.CheckmarkRenderer
import org.joda.time.DateTime

class HexView: View {

    /*
     * Context-based constructors
     */

    constructor(ctx: Context) : this(ctx, null)

    constructor(ctx: Context, attrs: AttributeSet?) : this(ctx, attrs, Theme(), SharedObjectCache())

    constructor(ctx: Context, attrs: AttributeSet?, roveTheme: Theme, sharedObjectCache: SharedObjectCache?) : super(ctx, attrs) {
        this.roveTheme = roveTheme
        this.sharedObjectCache = sharedObjectCache

        gradientStartColor = roveTheme.hexGradientStart
        gradientEndColor = roveTheme.hexGradientEnd
        checkmark = CheckmarkRenderer.Checkmark(0f, 0f)

        // Initialize the Theme
        //
        // 1) Try to peek at the App's Theme
        // 2) Else use the default theme to p3ovide some values
        //
        val context = ctx.applicationContext
        // The application's theme, if it provides one, takes precedence over the theme passed in,
        // and the gradient colours are then reread from it.
        if (context is Theme.RoveThemeHolder) {
            this.roveTheme = context.roveTheme
        }

        gradientStartColor = this.roveTheme.hexGradientStart
        gradientEndColor = this.roveTheme.hexGradientEnd

        // Initialize the Scale Factor
        alpha = Math.round(scaleFactor * 255)

        // Create the Out Line paint and path
        hexOuterPaint = paint {
            style = Paint.Style.STROKE
            strokeWidth = scaleFactor * borderStrokeWidth
            alpha = alpha
        }

        // The square edged inner line paint and path
        hexInnerStrokePaint = paint {
            style = Paint.Style.STROKE
            strokeWidth = scaleFactor*borderStrokeWidth
            alpha = alpha
        }

        // The round edged middle line paint
        hexMiddleStrokePaint = paint {
            style = Paint.Style.STROKE
            // hexSize is still 0 here, so this width is only provisional. onMeasure sets the real
            // value once the size is known.
            strokeWidth = (hexSize - hexInnerSize)/2
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            alpha = alpha
        }

        hexMiddleExtraPaint = paint {
            style = Paint.Style.FILL
            strokeWidth = scaleFactor * borderStrokeWidth
            color = ColorUtils.blendARGB(this@HexView.roveTheme.backgroundGradientEnd, this@HexView.roveTheme.backgroundGradientStart, 0.5f)
            alpha = alpha
        }

        hexInnerPath = Path()
        hexMiddlePath = Path()
        hexOuterPath = Path()
        hexMiddleExtraPath = Path()

        primaryTextPaint = paint {
            style = Paint.Style.FILL
            color = this@HexView.roveTheme.hexPrimaryLabel
            textAlign = Paint.Align.CENTER
            textSize = primaryTextSize
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            alpha = alpha
        }

        secondaryTextPaint = paint {
            style = Paint.Style.FILL
            color = this@HexView.roveTheme.hexSecondaryLabel
            textAlign = Paint.Align.CENTER
            textSize = secondaryTextSize
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            alpha = alpha
        }

        shadowPaint = paint {
            style = Paint.Style.FILL
            color = Color.BLACK
            alpha = if (includeShadow) (10 + (scaleFactor - 0.5f) * 20).toInt() else 0
        }

        //Create or accept a SharedObjectCache
        if(this.sharedObjectCache == null) this.sharedObjectCache = SharedObjectCache()

        //Update checkmark renderer
        this.sharedObjectCache?.checkmarkRenderer?.circleExpand = 1.2f
    }

    /*
     * Dimension constants to scale the View based on the View's HexBitmap dimensions
     */
    private val innerRadiusDiff get() = hexSize * innerRadiusPct
    private val borderStrokeWidth get() = hexSize * borderStrokeWidthPct
    private val secondaryTextOffset get() = -hexSize * secondaryTextOffsetPct
    private val primaryTextOffset get() = hexSize * primaryTextOffsetPct
    private val primaryTextSize get() = hexSize * primaryTextSizePct
    private val secondaryTextSize get() = hexSize * secondaryTextSizePct
    private val checkmarkOffset get() = hexSize * checkmarkOffsetPct
    private val checkmarkRadius get() = hexSize * checkmarkRadiusPct

    /**
     * Side count of the desired regular polygon
     */
    var sideCount = 6
    var innerRadiusPct = 0.09f  //Diff between raw hexSize and inner radius
    var borderStrokeWidthPct = 0.0091f

    var primaryTextSizePct: Float = 0.16f
    var secondaryTextSizePct: Float = 0.065f
    var secondaryTextOffsetPct: Float = 0.12f
    var primaryTextOffsetPct: Float = 0.065f
    var checkmarkOffsetPct: Float = 0.21f
    var checkmarkRadiusPct: Float = 0.06f

    var scaleFactorAffectsAlpha = true
    var includeShadow = true

    /*
     * Hex view's shadow anchoring
     */
    var leftOffset: Float = 0F
    private var topOffset: Float = 0F
    var shadowTopOffset: Float = 0f
    var shadowHeight: Float = 0f
    var shadowWidth: Float = 0f

    /*
     * HexView's Scale Factor
     */
    var scaleFactor = 1f
    var primaryText = ""
    var secondaryText: String = ""

    var tag_2: DateTime? = null
    var roveTheme: Theme

    /*
     * Hex alpha for animations
     */
    var alpha = 255
        set(alpha) {
            field = alpha

        }

    /**
     * Bounds of the oval shadow drawn below the Hex
     */
    val shadowRect: RectF = RectF()
    private val hexOuterPaint: Paint
    private var hexMiddleExtraPaint: Paint
    private val hexInnerStrokePaint: Paint
    private var hexMiddleStrokePaint: Paint
    private var hexMiddleExtraPath: Path
    private var hexOuterPath: Path
    /**
     * Middle portion of the hex, stroked to show the progress
     */
    private var hexMiddlePath: Path
    /**
     * Inner most portion of the hex. Outlined stroke
     */
    private var hexInnerPath: Path
    private var primaryTextPaint: Paint
    private var secondaryTextPaint: Paint
    private var shadowPaint: Paint
    var checkmark: CheckmarkRenderer.Checkmark
    private var gradient: LinearGradient? = null
    private var checkmarkGradient: LinearGradient? = null
    var gradientStartColor: Int = 0
    var gradientEndColor: Int = 0

    var hexSize = 0f
    /** Width and Height of the inside of the Hexagon ([hexInnerPath])
     * with respect to [hexSize] of the overall hexagon.
      */
    private var hexInnerSize = 0f
    /** Width and Height of the middle section of the Hexagon ([hexMiddlePath])
     * with respect to [hexSize] of the overall hexagon.
     */
    private var hexMiddleSize = 0f
    var roundedRadius = 0f

    /**
     * Calculated Hex Polygon Path variables
     */
    private var startX = 0f
    private var startY = 0f
    private var lineX = 0f
    private var lineY = 0f
    private var nextLineX = 0f
    private var nextLineY = 0f
    private var nextAngle = 0.0
    private var nextPartialX = 0f
    private var nextPartialY = 0f
    private var nextLeadingLineX = 0f
    private var nextLeadingLineY = 0f
    var percentage: Float = 0.toFloat()
    /**
     * Slope of the current side, used for [startY] and [nextPartialY].
     */
    private var slope = 0f
    private var radius = 0f
    private var angle: Double = 0.toDouble()
    /** The angle at which to stop drawing the regular polygon.
     */
    private var stopAngle = 0.0
    private var degreeInterval = 0f

    /**
     * Fraction of the first side that is skipped when drawing a partial polygon
     */
    private var startOffsetPct = 0.07f

    var drawX = 0f
    var drawY = 0f
    var distanceFromParentCenter = 0
    var goal: Int = 0
    private val twoPi = (2.0 * Math.PI).toFloat()
    private var crescentStartCurveDist: Float = 0.toFloat()
    private var arcRadiusDiff = 0f
    private var crescentCurveDiff = 0f
    private var stepPercent = 0f
    private var crescentRect: RectF = RectF()
    private var rotationMatrix: Matrix = Matrix()
    var value: Long = 0

    /**
     * Cache for path effects and the checkmark renderer.
     */
    var sharedObjectCache: SharedObjectCache? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // When a shadow is included, the hex takes only HEX_HEIGHT_PERCENT of the view height,
        // which leaves room for the shadow oval underneath.
        val scaleFactorHexSize = scaleFactor * measuredHeight * if(includeShadow) HEX_HEIGHT_PERCENT else 1f
        // Shaders, text sizes and paths depend on hexSize and the view width, so they are rebuilt
        // only when either actually changes, not on every measure pass.
        val changed = scaleFactorHexSize != hexSize || (measuredWidth - scaleFactorHexSize) / 2 != leftOffset
        hexSize = scaleFactorHexSize
        leftOffset = (measuredWidth - hexSize) / 2
        topOffset = 0f

        if(changed) {
            applyGradients()

            primaryTextPaint.textSize = primaryTextSize
            secondaryTextPaint.textSize = secondaryTextSize

            hexOuterPaint.strokeWidth = borderStrokeWidth
            hexMiddleStrokePaint.strokeWidth = (hexSize - hexInnerSize)/2
            hexInnerStrokePaint.strokeWidth = borderStrokeWidth

            generatePolygons(sideCount)
            // This runs after generatePolygons so that the middle path uses the newly computed
            // hexMiddleSize.
            updatePercentage(percentage)

            // The shadow sits an eighth of hexSize below the hex. For example, with hexSize 200 it
            // starts at 225 and is 12 tall and 100 wide.
            shadowTopOffset = hexSize + hexSize*0.125f
            shadowHeight = hexSize*0.06f
            shadowWidth = hexSize*0.5f
        }
    }

    override fun onDraw(canvas: Canvas) {
        drawHex(canvas, measuredWidth / 2f, measuredHeight / 2f)
    }

    fun updateScaleFactor(factor: Float) {
        if (scaleFactor != factor) {
            scaleFactor = factor
            // Alpha follows the scale factor but is capped at fully opaque. A factor of 0.5 gives
            // 128.
            if(scaleFactorAffectsAlpha) alpha = Math.round(Math.min(1f, scaleFactor) * 255)

            //When the Scale Factor changes, redraw the Hex View
            hexSize = scaleFactor * measuredHeight * if(includeShadow) HEX_HEIGHT_PERCENT else 1f
            leftOffset = (measuredWidth - hexSize) / 2
            topOffset = 0f

            primaryTextPaint.alpha = alpha
            primaryTextPaint.textSize = primaryTextSize
            secondaryTextPaint.alpha = alpha
            secondaryTextPaint.textSize = secondaryTextSize

            hexOuterPaint.alpha = alpha
            hexMiddleStrokePaint.alpha = alpha
            hexInnerStrokePaint.alpha = alpha

            hexOuterPaint.strokeWidth = borderStrokeWidth
            hexInnerStrokePaint.strokeWidth = borderStrokeWidth
            generatePolygons(sideCount)
            applyGradients()

            shadowTopOffset = hexSize + hexSize*0.125f
            shadowHeight = hexSize*0.06f
            shadowWidth = hexSize*0.5f
            // Shadow alpha grows with the scale factor: 0.5 gives 10 and 1.0 gives 20.
            shadowPaint.alpha = (if (includeShadow) (10 + (scaleFactor - 0.5f) * 20).toInt() else 0)
        }
    }

    /**
     * Builds the outer, middle and inner polygon paths.
     *
     * @param count number of sides of the polygons.
     */
    fun generatePolygons(count: Int) {
        this.sideCount = count
        when (this.sideCount) {
            // Triangles use twice the corner radius of other polygons.
            3 -> roundedRadius = Math.round(innerRadiusDiff * 1f).toFloat()
            else -> roundedRadius = Math.round(innerRadiusDiff / 2f).toFloat()
        }

        hexOuterPaint.pathEffect = sharedObjectCache?.getPathEffect(roundedRadius)
        hexInnerStrokePaint.pathEffect = sharedObjectCache?.getPathEffect(borderStrokeWidth*1.25f)

        // Only polygons with 5 or more sides leave a gap at the start of the partial progress
        // outline.
        startOffsetPct = if (this.sideCount < 5) 0f else 0.07f

        /*
         * Update the path for [hexInnerPath]
         */
        hexInnerSize = ((hexSize / 2f - innerRadiusDiff /
                Math.cos(2 * Math.PI / (this.sideCount * 2))) * 2).toFloat()
        // The middle path runs halfway between the outer and inner outlines, so its stroke fills
        // the band between them.
        hexMiddleSize = hexSize - (hexSize - hexInnerSize)/2
        hexMiddleStrokePaint.strokeWidth = innerRadiusDiff
        getRegularPolygonPath(hexOuterPath, measuredWidth/2f, hexSize/2, hexSize, this.sideCount)
        getRegularPolygonPath(hexMiddlePath, measuredWidth/2f, hexSize/2, hexMiddleSize, this.sideCount, percentage)
        getRegularPolygonPath(hexInnerPath, measuredWidth/2f, hexSize/2, hexInnerSize, this.sideCount)
        // Progress beyond a full turn is shown by a crescent at the fractional position on the
        // middle path. For example, 1.25 puts it a quarter of the way round.
        if(percentage > 1f) {getRegularPolygonPath(hexMiddleExtraPath, measuredWidth/2f, hexSize/2, hexMiddleSize, this.sideCount, percentage % 1, true)}
    }

    /**
     * Takes in the [percent] and updates the middle paths.
     */
    fun updatePercentage(percent: Float) {
        percentage = percent
        getRegularPolygonPath(hexMiddlePath, measuredWidth/2f, hexSize/2, hexMiddleSize, this.sideCount, percentage)
        if(percentage > 1f) {
            getRegularPolygonPath(hexMiddleExtraPath, measuredWidth/2f, hexSize/2, hexMiddleSize, this.sideCount, percentage % 1, true)
        }
    }

    /**
     * @param canvas    Canvas to draw the path on
     * @param translateX    The x position to translate the hex to prior to drawing.
     * @param translateY    The y position to translate the hex to prior to drawing.
     */
    fun drawHex(canvas: Canvas?, translateX: Float, translateY: Float) {

        if (hexSize > 0) {

            if(canvas != null) {
                //Update shadow
                //NOTE: Ensure that the Shadow Offset is > the diff between raw height and shadow height
                shadowRect.left = (measuredWidth/2f) - (shadowWidth / 2)
                shadowRect.top = shadowTopOffset
                shadowRect.right = shadowRect.left + shadowWidth
                shadowRect.bottom = shadowRect.top + shadowHeight

                drawX = translateX - measuredWidth/2f
                drawY = translateY - hexSize/2f

                // Paths are built relative to the view centre and the hex's own centre, so this
                // shifts them to the requested position. The matching translate at the end undoes
                // the shift, so the next caller sees the same canvas state.
                canvas.translate(drawX, drawY)

                //Draw the Out Line
                canvas.drawPath(hexOuterPath, hexOuterPaint)
                canvas.drawPath(hexMiddlePath, hexMiddleStrokePaint)
                canvas.drawPath(hexInnerPath, hexInnerStrokePaint)

                if(percentage > 1f) {canvas.drawPath(hexMiddleExtraPath, hexMiddleExtraPaint)}

                //Draw the Secondary Label
                canvas.drawText(secondaryText, measuredWidth / 2f, hexSize /2f + secondaryTextOffset, secondaryTextPaint)
                //Draw the Primary Label
                canvas.drawText(primaryText, measuredWidth / 2f, hexSize /2f + primaryTextOffset, primaryTextPaint)

                // Progress of a full turn or more shows the checkmark below the labels.
                if(percentage >= 1) {
                    sharedObjectCache?.checkmarkRenderer?.circleRadius = checkmarkRadius
                    checkmark.x = measuredWidth/2f
                    checkmark.y = hexSize /2 + checkmarkOffset
                    sharedObjectCache?.checkmarkRenderer?.draw(canvas, Math.round(255f * scaleFactor), checkmark)
                }

                //Draw the shadow oval after large hex draw
                canvas.drawOval(shadowRect, shadowPaint)

                //Reset the HexView canvas translation
                canvas.translate(-translateX + measuredWidth / 2f, -translateY + hexSize / 2f)
            }
        }
    }

    /**
     * Change the HexView's gradient colors.
     */
    fun updateColorScheme(start: Int, end: Int,
                          crescent: Int,
                          primaryText: Int, secondaryText: Int){
        gradientStartColor = start
        gradientEndColor = end

        gradient = buildGradient()
        hexOuterPaint.shader = gradient
        hexInnerStrokePaint.shader = gradient
        hexMiddleStrokePaint.shader = gradient

        checkmarkGradient = buildCheckmarkGradient()

        sharedObjectCache?.checkmarkRenderer?.goalCirclePaint?.shader = checkmarkGradient

        hexMiddleExtraPaint.color = crescent
        primaryTextPaint.color = primaryText
        secondaryTextPaint.color = secondaryText
    }

    /**
     * Rebuilds both gradients for the current size and hands them to the paints that draw with them.
     */
    private fun applyGradients() {
        gradient = buildGradient()
        hexOuterPaint.shader = gradient
        hexInnerStrokePaint.shader = gradient
        hexMiddleStrokePaint.shader = gradient

        checkmarkGradient = buildCheckmarkGradient()
        sharedObjectCache?.checkmarkRenderer?.goalCirclePaint?.shader = checkmarkGradient
    }

    /**
     * Build the gradient shader based on the View's unique Hex Size
     *
     * @return  LinearGradient from gradientStartColor to gradientEndColor
     */
    private fun buildGradient(): LinearGradient {
        // The gradient runs diagonally from top right to bottom left across a circle inset from
        // the outline. Dividing by 1.41421 (sqrt 2) puts the endpoints at 45 degrees on that
        // circle.
        val radius = (hexSize / 2f) - innerRadiusDiff*2
        return LinearGradient(
                (measuredWidth/2f) + radius / 1.41421f,
                hexSize/2f - radius / 1.41421f,
                (measuredWidth/2f) - radius / 1.41421f,
                hexSize/2f + radius / 1.41421f,
                gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP)
    }

    /**
     * Build the gradient shader based on the View's unique checkmark radius
     *
     * @return  LinearGradient from gradientEndColor to gradientStartColor
     */
    private fun buildCheckmarkGradient(): LinearGradient {
        val radius =  checkmarkRadius*.95f
        // The checkmark gradient runs top to bottom over roughly the checkmark circle. It starts
        // half a radius above the circle's centre point and reverses the hex's colour order.
        val vertOffset = checkmarkRadius * 0.5f
        return LinearGradient(
                measuredWidth/2f,
                (hexSize / 2f)+checkmarkOffset-vertOffset,
                measuredWidth/2f,
                (hexSize / 2f)+checkmarkOffset-vertOffset+radius*2,
                gradientEndColor, gradientStartColor, Shader.TileMode.CLAMP)
    }

    /**
     * @return path that represents the same shape as a regular polygon's border.
     * @param xCenter horizontal point on top of which the hex view should be illuminated.
     * @param yCenter vertical point on top of which the hex view should be illuminated.
     * @param height height or width of the hex shape.
     * @param sideCount number of sides the polygon should have.
     * @param pct how much of the polygon to draw.
     */
    fun getRegularPolygonPath(polyPath: Path, xCenter: Float,
                              yCenter: Float, height: Float,
                              sideCount: Int, pct: Float = 1f,
                              isArcIndicator: Boolean = false): Path {

        // Values over 1 are capped at 1 here. Progress beyond a full turn is passed back in by the
        // callers as pct % 1 with isArcIndicator set.
        val percent = Math.min(pct, 1f)

        radius = height / 2
        degreeInterval = this.twoPi / sideCount
        angle = -Math.PI
        // Worked example: with 6 sides and percent 0.5, stopAngle = -PI - PI = -2PI. The loop
        // visits angles -PI, -4PI/3, -5PI/3 and -2PI, which is half the outline.
        stopAngle = angle - this.twoPi * percent
        polyPath.reset()

        lineX = 0f
        lineY = 0f
        // Vertices are walked clockwise from angle -PI (the top centre, since sin(-PI)=0 and
        // cos(-PI)=-1) down to -3PI, one degreeInterval at a time. The loop stops at whichever
        // comes first, a full turn or stopAngle, so afterwards angle holds the first vertex past
        // the drawn part.
        while (angle >= -3 * Math.PI && angle >= stopAngle) {
            lineX = radius * Math.sin(angle).toFloat() + xCenter
            lineY = radius * Math.cos(angle).toFloat() + yCenter
            // Only the first vertex compares exactly equal to -PI, because angle was just assigned
            // that value and has not been decremented yet.
            if (angle == -Math.PI) {
                if(percent < 1f) {
                    nextLineX = radius * Math.sin(angle - degreeInterval).toFloat() + xCenter
                    nextLineY = radius * Math.cos(angle - degreeInterval).toFloat() + yCenter
                    slope = (nextLineY - lineY) / (nextLineX - lineX)
                    // A partial outline starts startOffsetPct of the way along the first side,
                    // leaving a gap at its start. The arc indicator never skips any of the side.
                    // Only its endpoint position is used, and nothing is added to the path here.
                    startX = lineX + (nextLineX - lineX) * (if(isArcIndicator) 0f else startOffsetPct)
                    startY = lineY + slope * (startX - lineX)
                    if(!isArcIndicator) polyPath.moveTo(startX, startY)
                    lineX = startX
                    lineY = startY
                } else if(!isArcIndicator) polyPath.moveTo(lineX, lineY)
            } else if(!isArcIndicator) polyPath.lineTo(lineX, lineY)
            angle -= degreeInterval
        }


        //Still traversing one section that doesn't fall between the percentile, barely begun or not even started.
        if (stopAngle > -3 * Math.PI && stopAngle < -Math.PI && percent < 1f) {
            nextAngle = angle
            nextLineX = radius * Math.sin(nextAngle).toFloat() + xCenter
            nextLineY = radius * Math.cos(nextAngle).toFloat() + yCenter
            //Use stroke width/2 as max crescent offset distance
            crescentStartCurveDist = hexMiddleStrokePaint.strokeWidth / 2
            // This is the fraction of the current side already covered. For example, if nextAngle
            // is 0.25 of a degreeInterval beyond stopAngle, stepPercent is 0.75.
            stepPercent = (1 - Math.abs(nextAngle - stopAngle) / degreeInterval).toFloat()

            // A vertical side has an infinite slope, so Y is interpolated directly here instead of
            // going through the slope.
            if (Math.abs(nextLineX - lineX) < 0.001f) {
                nextPartialX = nextLineX
                nextLeadingLineX = nextPartialX
                nextPartialY = lineY + (nextLineY - lineY) * stepPercent
                if(isArcIndicator) {
                    if (Math.abs(nextPartialY - nextLineY) <= crescentStartCurveDist) {
                        // Near a vertex the crescent is rotated by up to half a side's turn
                        // (360/sideCount/2 degrees) so that it bends around the corner. The
                        // rotation is positive when approaching the next vertex and negative just
                        // after leaving the previous one.
                        crescentCurveDiff = (1 - Math.abs(nextPartialY - nextLineY) / crescentStartCurveDist) * (360f / sideCount / 2f)
                    } else if (Math.abs(nextPartialY - lineY) <= crescentStartCurveDist) {
                        crescentCurveDiff = -(1 - Math.abs(nextPartialY - lineY) / crescentStartCurveDist) * (360f / sideCount / 2f)
                    } else {
                        crescentCurveDiff = 0f
                    }
                }
            } else if (Math.abs(nextLineY - lineY) < 0.001f) {
                nextPartialY = nextLineY
                nextPartialX = lineX + (nextLineX - lineX) * stepPercent
            } else {
                slope = (nextLineY - lineY) / (nextLineX - lineX)
                nextPartialX = lineX + (nextLineX - lineX) * stepPercent
                nextPartialY = lineY + slope * (nextPartialX - lineX)
                if (isArcIndicator){
                    // The crescent corner curve only starts within half the middle stroke width of
                    // a vertex. Elsewhere crescentCurveDiff is 0.
                    if (getDistance(nextPartialX, nextPartialY, nextLineX, nextLineY) <= crescentStartCurveDist) {
                        crescentCurveDiff = (1 - (getDistance(nextPartialX, nextPartialY, nextLineX, nextLineY) / crescentStartCurveDist)) * (360f / sideCount / 2f)
                    } else if (getDistance(nextPartialX, nextPartialY, lineX, lineY) <= crescentStartCurveDist) {
                        crescentCurveDiff = -(1 - (getDistance(nextPartialX, nextPartialY, lineX, lineY) / crescentStartCurveDist)) * (360f / sideCount / 2f)
                    } else {
                        crescentCurveDiff = 0f
                    }
                }

            }
            if(!isArcIndicator) polyPath.lineTo(nextPartialX, nextPartialY)

            /**
             * Crescent shape placed at the end of the partial progress,
             * rotated to follow the side it sits on.
             */
            if(isArcIndicator) {
                arcRadiusDiff = hexMiddleStrokePaint.strokeWidth / 2
                // The crescent is turned to follow the side containing the endpoint.
                // floor(percent*sideCount) counts the whole sides already covered, each worth
                // 360/sideCount degrees. The -60 base matches the first side of a hexagon.
                rotationMatrix.setRotate(-60f + Math.floor(percent.toDouble() * sideCount).toFloat() * (360f / sideCount) + crescentCurveDiff, nextPartialX, nextPartialY)

                //Half circle arc
                crescentRect.set(nextPartialX - arcRadiusDiff, nextPartialY - arcRadiusDiff,
                        nextPartialX + arcRadiusDiff, nextPartialY + arcRadiusDiff)
                // The outer half circle starts a new contour (forceMoveTo) at the progress point.
                // A shallower inner arc is then traced back along it, giving a crescent of
                // stroke-width size.
                polyPath.arcTo(crescentRect, 0f, 180f, true)
                //Inner half circle arc
                crescentRect.set(nextPartialX - arcRadiusDiff, nextPartialY - arcRadiusDiff + 0.6f*(arcRadiusDiff / 2f),
                        nextPartialX + arcRadiusDiff, nextPartialY + arcRadiusDiff - 0.6f*(arcRadiusDiff / 2f))
                polyPath.arcTo(crescentRect, 180f, -180f)

                // The rotation is applied to the whole path. This only works because the path was
                // reset and holds nothing but the crescent in arc mode.
                polyPath.transform(rotationMatrix)
                polyPath.close()
            }
        } else if (percent == 1.0f && !isArcIndicator) {
            polyPath.close()
        }

        return polyPath
    }

    private fun getDistance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        return Math.sqrt((((x1-x2)*(x1-x2)) + ((y1-y2)*(y1-y2))).toDouble()).toFloat()
    }

    companion object HexViewCompanion {

        val MIN_SIDE_COUNT = 3
        val MAX_SIDE_COUNT = 15
        val HEX_HEIGHT_PERCENT = 0.7f
    }
}
