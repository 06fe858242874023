/*
 * An image view that clips its drawing to a rounded rectangle inside its padding, with radius
 * given in pixels; a new view starts with a default drawable.
 */
package app.ui.rounded

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView
import com.navercorp.nng.android.sdk.R

open class RoundedImageView(context: Context) : ImageView(
    context
) {
    @JvmField
    var radius: Int = 0
    var defaultResId = R.drawable.nng_shape_radius_8_g_d8

    init {
        init(context, null, 0)
    }

    fun init(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) {
        setImageResource(defaultResId)
    }

    /**
     * Example: a 100×60 view with padding 10 clips to (10,10)-(90,50), and a radius of 0 gives
     * square corners.
     */
    override fun onDraw(canvas: Canvas) {
        canvas.save()
        val radius = radius.toFloat()
        val path = Path()
        val rect = RectF(
            paddingLeft.toFloat(), paddingTop.toFloat(), (
                    width - paddingRight).toFloat(), (
                    height - paddingBottom).toFloat()
        )
        path.addRoundRect(rect, radius, radius, Path.Direction.CW)
        canvas.clipPath(path)
        super.onDraw(canvas)
        canvas.restore()
    }

    /**
     * Converts a dimension resource to whole pixels. No redraw is requested, so the new radius
     * shows at the next draw.
     */
    fun setRadius(resId: Int) {
        radius = context.resources.getDimensionPixelSize(resId)
    }
}
