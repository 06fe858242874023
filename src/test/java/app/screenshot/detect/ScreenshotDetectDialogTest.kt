/*
 * Checks three UI pieces in Robolectric: the screenshot detect dialog, AppLifeCycleTracker's
 * foreground and background reports, and RoundedImageView's radius and clipping. writeAndDismiss
 * wires a model and a recording presenter, then checks that the write button passes the dialog and
 * the model's image URL and logs SCREENSHOT_WRITE, and that a touch-up ends in onDismissRequested
 * with the dialog closed. The second test drives the tracker's start and stop counting by hand,
 * then draws the rounded image onto a canvas that records the clip path.
 */
package app.screenshot.detect

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import app.popup.view.AppLifeCycleTracker
import app.tracking.ClickEvent
import app.ui.UiTest
import app.ui.UiTest.idle
import app.ui.rounded.RoundedImageView
import com.navercorp.nng.android.sdk.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenshotDetectDialogTest {

    @Test
    fun writeAndDismiss() {
        val activity = UiTest.setUp()
        // Records presenter calls in order: the dialog and image URL for a write, and the word
        // dismiss for a dismiss.
        val calls = ArrayList<Any>()
        val model = ScreenshotDetectModel("u")
        val dialog = ScreenshotDetectDialog(activity).apply {
            viewModel = model
            presenter = object : ScreenshotDetectModel.ScreenshotDetectListener {
                override fun onWriteClick(dialog: DialogInterface, model: ScreenshotDetectModel) { calls.add(dialog); calls.add(model.imageUrl) }
                override fun onDismissRequested(dialogInterface: DialogInterface?) { calls.add("dismiss") }
            }
        }
        dialog.show()
        idle()
        dialog.findViewById<View>(R.id.dlg_popup_screenshot_detect_write_iv).performClick()
        assertEquals(listOf(dialog, "u"), calls)
        assertEquals(listOf(ClickEvent.SCREENSHOT_WRITE.eventName), UiTest.eventNames())
        // An up event delivered to the dialog must reach onDismissRequested and leave the dialog
        // closed.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        idle()
        assertEquals("dismiss", calls.last())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun foregroundAndRoundedImage() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val heard = ArrayList<String>()
        val tracker = object : AppLifeCycleTracker(activity) {
            override fun onForeground(foregroundActivity: Activity?) { heard.add("fg") }
            override fun onBackground(backgroundActivity: Activity?) { heard.add("bg") }
        }
        // A stop with no start keeps the count at 0, so the next start is a foreground again.
        tracker.onActivityStopped(activity)
        repeat(2) { tracker.onActivityStarted(activity) }
        repeat(2) { tracker.onActivityStopped(activity) }
        // The first stop gives bg with the count staying at 0. The first start gives fg and makes
        // the count 1, and the second start makes it 2. The first stop lowers it to 1, and the
        // second reaches 0 and gives bg.
        assertEquals(listOf("bg", "fg", "bg"), heard)

        val image = RoundedImageView(activity)
        // A new image already has a drawable.
        assertNotNull(image.drawable)
        // setRadius takes a dimension resource id; radius then holds that resource's pixel size.
        image.setRadius(android.R.dimen.app_icon_size)
        assertEquals(activity.resources.getDimensionPixelSize(android.R.dimen.app_icon_size), image.radius)

        // With padding, the content is clipped to the padding on every side.
        val clip = RectF()
        image.setPadding(20, 20, 20, 20)
        image.layout(0, 0, 100, 100)
        // This canvas only records the bounds of the path passed to clipPath.
        image.draw(object : Canvas() {
            override fun clipPath(path: Path) = true.also { path.computeBounds(clip, true) }
        })
        // A 100 by 100 view with 20 pixels of padding on each side clips to 20 through 80 on both
        // axes.
        assertEquals(RectF(20f, 20f, 80f, 80f), clip)
    }
}
