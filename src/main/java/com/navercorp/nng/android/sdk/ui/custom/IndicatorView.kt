/*
 * Draws a centred row of page dots, with the current page white and the others grey. It redraws
 * when the count, the selected page or its visibility changes. Selection and page-change events
 * both set the current page, and scroll callbacks do nothing.
 */
package com.navercorp.nng.android.sdk.ui.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.popup.view.BaseStackView

/**
 * Page dots for a paged page view. The host owns its visibility; page events only redraw it.
 */
class IndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs), BaseStackView.StackPageListener {

    /**
     * Setting the count redraws at once, and a count below two draws no dots.
     */
    var pageCount = 0
        set(value) {
            field = value
            invalidate()
        }
    var currentPage = 0
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dotRadius = 3 * resources.displayMetrics.density

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        currentPage = position
        invalidate()
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageChanged(prev: Int, current: Int) {
        onPageSelected(current)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (pageCount < 2) return
        val gap = dotRadius * 4
        // At density 1 the radius is 3px and the gap 12px, so 3 dots in a 100px view sit at (100 -
        // 24) / 2 = 38, then 50 and 62.
        var x = (width - gap * (pageCount - 1)) / 2f
        for (i in 0 until pageCount) {
            paint.color = if (i == currentPage) Color.WHITE else Color.GRAY
            canvas.drawCircle(x, height / 2f, dotRadius, paint)
            x += gap
        }
    }
}
