/*
 * Robolectric tests of DialogUtils on an activity from UiTest.setUp, covering the confirm and
 * message dialogs, the two-button custom dialogs and their callback order, the list dialog with
 * its selection and logged events, and the view dialog. Each step that posts work to the main
 * looper is followed by idle(), so showing, dismissal and callbacks have happened before the
 * asserts run.
 */
package app.dialog

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.dialog.builder.ListDialogBuilder.ListItem
import app.dialog.builder.ListDialogBuilder.ListItem.ItemType
import app.tracking.ClickEvent
import app.tracking.SceneEvent
import app.ui.UiTest
import app.ui.UiTest.idle
import com.navercorp.nng.android.sdk.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialogUtilsTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = UiTest.setUp()
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id)
    private fun Dialog.texts(vararg ids: Int) = ids.map { text(it).text.toString() }
    /**
     * After the click it idles, so dismissal and callbacks posted to the main looper have run
     * before the next assert.
     */
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    @Test
    fun confirmDialogAndMessage() {
        var confirmed = 0
        // The call returns a nullable dialog; a null activity gives null, as the check further
        // down shows.
        val dialog = DialogUtils.showConfirmDialog(activity, "T", "M") { _, _ -> confirmed++ }!!
        idle()
        assertTrue(dialog.isShowing)
        assertEquals(listOf("T", "M", activity.getString(R.string.common_dialog_confirm)),
            dialog.texts(R.id.titleView, R.id.contentView, R.id.buttonDefaultPositive))
        // A confirm dialog shows only the positive button, in a horizontal row.
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.buttonDefaultNegative, R.id.buttonDefaultNeutral).map { dialog.text(it).visibility })
        assertEquals(LinearLayout.HORIZONTAL, dialog.findViewById<LinearLayout>(R.id.buttonContainer).orientation)
        dialog.click(R.id.buttonDefaultPositive)
        assertFalse(dialog.isShowing)
        assertEquals(1, confirmed)
        assertNull(DialogUtils.showConfirmDialog(null, "T", "M", null))

        val message = DialogUtils.showMessage(activity, "M")
        idle()
        assertEquals(View.GONE, message.text(R.id.titleView).visibility)
    }

    @Test
    fun twoButtonDialogs() {
        val calls = ArrayList<String>()
        fun show(cancelable: Boolean) = DialogUtils.showCustomDialog(activity, "T", "M",
            R.string.common_dialog_confirm, { d, which -> calls.add("confirm $which ${(d as Dialog).isShowing}") },
            R.string.common_dialog_cancel, { _, _ -> calls.add("cancel") },
            { calls.add("onCancel") }, { calls.add("dismiss") }, cancelable).also { idle() }

        // The confirm listener gets which 0 while the dialog is still showing, and the dismiss
        // listener runs after it.
        show(true).click(R.id.buttonDefaultPositive)
        assertFalse(show(true).also { it.click(R.id.buttonDefaultNegative) }.isShowing)
        // Back cancels only a cancelable dialog.
        show(true).onBackPressed()
        assertTrue(show(false).also { it.onBackPressed(); idle() }.isShowing)
        // The negative button fires its listener and then dismiss, and back on the cancelable
        // dialog fires onCancel before dismiss.
        assertEquals(listOf("confirm 0 true", "dismiss", "cancel", "dismiss", "onCancel", "dismiss"), calls)

        val confirmCancel = DialogUtils.showConfirmCancelDialog(activity, "T", "M", { _, _ -> calls.add("yes") }, { _, _ -> calls.add("no") })
        idle()
        assertEquals("T", confirmCancel.text(R.id.titleView).text.toString())
        confirmCancel.click(R.id.buttonDefaultNegative)
        assertEquals("no", calls.last())
        DialogUtils.showMessageWithConfirm(activity, "M") { _, _ -> calls.add("yes") }.also { idle() }.click(R.id.buttonDefaultPositive)
        assertEquals("yes", calls.last())
    }

    @Test
    fun listDialog() {
        var clicked: View? = null
        var dismissed = 0
        val items = listOf(ListItem(ItemType.BOLD, "H"), ListItem(ItemType.NORMAL, "A"), ListItem(ItemType.NORMAL, "B"), ListItem(ItemType.DIVIDER, null))
        fun show() = DialogUtils.showListDialog(activity, "Boards", items, "B", { clicked = it }, { dismissed++ }).also { idle() }

        val dialog = show()
        val list = dialog.findViewById<LinearLayout>(R.id.nng_dlg_item_list)
        assertEquals(4, list.childCount)
        // The header row's divider view is hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.text_divider).visibility)
        val (a, b) = listOf(1, 2).map { list.getChildAt(it) as TextView }
        // Only B, the name passed as the selected one, is both selected and bold.
        assertEquals(listOf(false, true), listOf(a, b).map { it.isSelected && it.typeface == Typeface.DEFAULT_BOLD })
        assertEquals("Boards", dialog.text(R.id.title_view).text.toString())
        // Tapping an item hands its view to the click callback, closes the dialog and fires the
        // dismiss listener once.
        a.performClick()
        idle()
        assertEquals(a, clicked)
        assertFalse(dialog.isShowing)
        assertEquals(1, dismissed)

        show().click(R.id.title_close)
        // The close button and a tap on the root view each dismiss, so three dialogs give three
        // dismissals.
        assertFalse(show().also { it.click(R.id.root_view) }.isShowing)
        assertEquals(3, dismissed)
        // Each of the three shows logs a BOARD_LIST scene event, and the close button logs one
        // close click. Sorting moves the close click last, so its place in the log does not
        // matter. The root tap logs nothing.
        assertEquals(List(3) { SceneEvent.BOARD_LIST.eventName } + ClickEvent.BOARD_LIST_CLOSE.eventName,
            UiTest.eventNames().sortedBy { it == ClickEvent.BOARD_LIST_CLOSE.eventName })
    }

    @Test
    fun viewDialog() {
        var dismissedBy: DialogInterface? = null
        val content = TextView(activity)
        val dialog = DialogUtils.showViewDialog(activity, content) { dismissedBy = it }
        idle()
        assertTrue(content.isAttachedToWindow)
        // Back does not close a view dialog; only dismiss does, and the listener then receives the
        // dialog itself.
        dialog.onBackPressed()
        idle()
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        idle()
        assertEquals(dialog, dismissedBy)
    }
}
