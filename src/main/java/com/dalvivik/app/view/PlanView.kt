/*
 * Draws a dashed line level with the bottom of a top anchor view, and optionally a bottom one,
 * then erases circles along the top edge and at both ends of each line. Attributes read once in
 * init set the circle size, gaps, anchor ids and line style. After inflation, a one-shot layout
 * listener measures where the anchors' bottoms lie in this view's coordinates and requests a
 * redraw. Each draw pass, from onDraw and after every child, rebuilds both paths. The circles are
 * drawn last, so they erase the lines and child content beneath them.
 */
package com.dalvivik.app.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.dalvivik.app.R
import kotlin.math.ceil

/**
 * A RelativeLayout that cuts circles out of its edges and draws dashed lines
 * level with the bottoms of a top and an optional bottom anchor view.
 */
class PlanView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var circlesPath = Path()
    private val linePath = Path()
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var radius = 0f
    private var topAnchorY = 0f
    private var bottomAnchorY = 0f
    private var topAnchorId = NO_ID
    private var bottomAnchorId = NO_ID
    private var spacing = 0f
    private var lineColor = 0
    private var strokeWidth = 0f

    init {
        // A hardware layer gives the view its own buffer, so the CLEAR paint leaves transparent
        // holes in this view rather than in the window behind it.
        setLayerType(LAYER_TYPE_HARDWARE, null)

        val array = context.obtainStyledAttributes(attrs, R.styleable.PlanView)
        try {
            radius = array.getDimension(R.styleable.PlanView_pvHoleRadius, dpToPx(DEFAULT_RADIUS_DP).toFloat())
            topAnchorId = array.getResourceId(R.styleable.PlanView_pvAnchor, NO_ID)
            bottomAnchorId = array.getResourceId(R.styleable.PlanView_pvAnchorBottom, NO_ID)
            spacing = array.getDimension(R.styleable.PlanView_pvHoleSpacing, dpToPx(15f).toFloat())
            lineColor = array.getColor(R.styleable.PlanView_pvLineColor, Color.parseColor("#0085be"))
            strokeWidth = array.getDimension(R.styleable.PlanView_pvLineWidth, dpToPx(1.5f).toFloat())
        } finally {
            array.recycle()
        }

        // CLEAR makes drawing with this paint erase pixels instead of painting them.
        clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

        linePaint.color = lineColor
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = strokeWidth
        // Dashes and gaps are each 3dp long.
        linePaint.pathEffect = DashPathEffect(floatArrayOf(dpToPx(3f).toFloat(), dpToPx(3f).toFloat()), 0f)
    }

    private fun drawDecorations(canvas: Canvas) {
        // A fresh path on every pass keeps circles from earlier passes from piling up.
        circlesPath = Path()

        val w = width
        val diameter = radius * 2
        val gapWithSpacing = diameter + spacing

        var leftMargin = 0
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            leftMargin = (layoutParams as ViewGroup.MarginLayoutParams).leftMargin
        }
        // Horizontal circle positions are shifted by this value, e.g. left 16 with leftMargin 16
        // gives 0.
        val parentLeft = left - leftMargin

        // Example with radius 18px and spacing 30px: the gap is 66, so a 700px width fits 10
        // circles, and the spare 40px is split into a margin of 20.
        val numberOfCircles = (w / gapWithSpacing).toInt()
        val margin = ((w - numberOfCircles * gapWithSpacing) / 2f)

        // Centre x works out to parentLeft + margin + i * gap + spacing / 2, so with the numbers
        // above the first centre is at parentLeft + 35 and the next at parentLeft + 101.
        val radiusX = spacing / 2 + radius

        // Row of cut-out circles along the top edge
        for (i in 0 until numberOfCircles) {
            var currentLocation = parentLeft + margin + i * gapWithSpacing - radius
            if (i == 0) {
                currentLocation = parentLeft + margin - radius
            }
            // The centre sits radius/4 above the top edge, so each cut reaches 3/4 of a radius
            // into the view.
            circlesPath.addCircle(currentLocation + radiusX, -radius / 4, radius, Path.Direction.CW)
        }

        // Top anchor circles
        circlesPath.addCircle(-radius / 4, topAnchorY, radius, Path.Direction.CW)
        circlesPath.addCircle(w.toFloat() + radius / 4, topAnchorY, radius, Path.Direction.CW)

        // Bottom anchor circles
        if (bottomAnchorId != NO_ID) {
            circlesPath.addCircle(-radius / 4, bottomAnchorY, radius, Path.Direction.CW)
            circlesPath.addCircle(w.toFloat() + radius / 4, bottomAnchorY, radius, Path.Direction.CW)
        }

        // Lines, drawn anew each time
        linePath.reset()
        linePath.moveTo(radius, topAnchorY)
        // The control point equals the end point, so this curve is a straight segment from x =
        // radius to x = w - radius.
        linePath.quadTo(w - radius, topAnchorY, w - radius, topAnchorY)

        if (bottomAnchorId != NO_ID) {
            linePath.moveTo(radius, bottomAnchorY)
            linePath.quadTo(w - radius, bottomAnchorY, w - radius, bottomAnchorY)
        }

        // With a zero or negative stroke width, no lines are drawn, but the circles are still
        // cleared.
        if (strokeWidth > 0) {
            canvas.drawPath(linePath, linePaint)
        }
        canvas.drawPath(circlesPath, clearPaint)
    }

    private fun dpToPx(dp: Float): Int {
        // Other values are rounded up, e.g. 1.5dp at density 2 gives 3px, and 0.2dp at density 1
        // gives 1px.
        return if (dp == 0f) {
            0
        } else ceil((resources.displayMetrics.density * dp).toDouble()).toInt()
    }

    override fun dispatchDraw(canvas: Canvas?) {
        canvas?.save()
        super.dispatchDraw(canvas)
        canvas?.restore()
    }

    override fun drawChild(canvas: Canvas?, child: android.view.View?, drawingTime: Long): Boolean {
        val value = super.drawChild(canvas, child, drawingTime)
        // Redrawing after each child keeps the holes and lines on top of every child, at the cost
        // of one full pass per child. A null canvas throws here.
        drawDecorations(canvas!!)
        return value
    }

    override fun onDraw(canvas: Canvas) {
        drawDecorations(canvas)
        super.onDraw(canvas)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // An unset id makes findViewById return null, and setAnchor accepts null.
        if (topAnchorId != NO_ID || bottomAnchorId != NO_ID) {
            val topView: View? = findViewById(topAnchorId)
            val bottomView: View? = findViewById(bottomAnchorId)
            // The listener removes itself on the first layout, so the anchors are measured only
            // once, after the children have positions.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                    } else {
                        @Suppress("DEPRECATION")
                        viewTreeObserver.removeGlobalOnLayoutListener(this)
                    }
                    setAnchor(topView, bottomView)
                }
            })
        }
    }

    /**
     * If topView is null, the rect stays empty and topAnchorY becomes 0. If bottomView is null,
     * bottomAnchorY keeps its old value.
     */
    fun setAnchor(topView: View?, bottomView: View?) {
        val r = Rect()
        if (topView != null) {
            topView.getDrawingRect(r)
            // This converts the child's own drawing rect into this view's coordinates, so its
            // bottom matches the canvas y used in drawDecorations.
            offsetDescendantRectToMyCoords(topView, r)
        }
        topAnchorY = r.bottom.toFloat()
        if (bottomView != null) {
            bottomView.getDrawingRect(r)
            offsetDescendantRectToMyCoords(bottomView, r)
            bottomAnchorY = r.bottom.toFloat()
        }
        // postInvalidate also works when called from a thread other than the UI thread.
        postInvalidate()
    }

    fun setRadius(radius: Float) {
        this.radius = radius
        // The new radius takes effect on the next draw, since the paths are rebuilt there.
        postInvalidate()
    }

    companion object {
        private const val DEFAULT_RADIUS_DP = 9f
        /**
         * This sentinel marks an anchor attribute as unset.
         */
        private const val NO_ID = -1
    }
}
