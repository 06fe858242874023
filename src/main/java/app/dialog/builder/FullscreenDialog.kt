/*
 * Shows a dialog whose window mirrors the host activity's window. Before showing, it copies the
 * activity's window flags and system UI visibility, adds immersive and dimming flags, and makes
 * the background transparent. The activity is found by unwrapping the dialog's context at most one
 * level. If none is found, the window settings are left unchanged and the dialog shows as a plain
 * Dialog.
 */
package app.dialog.builder

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.view.WindowManager
import app.util.device.DeviceChecks
import com.navercorp.nng.android.sdk.R

open class FullscreenDialog public constructor(context: Context) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun show() {
        window?.apply {
            val context = this@FullscreenDialog.context
            var activity: Activity? = null
            // ContextThemeWrapper is itself a ContextWrapper, so the first two branches match the
            // same cases. A bare Activity context reaches the third branch only when its own base
            // context is not an Activity.
            when {
                context is ContextThemeWrapper && context.baseContext is Activity -> {
                    activity = context.baseContext as Activity
                }
                context is ContextWrapper && context.baseContext is Activity -> {
                    activity = context.baseContext as Activity
                }
                context is Activity -> {
                    activity = context
                }
                else -> {}
            }
            activity?.let { act ->
                val activityWindow = act.window
                val params = attributes
                // Starting from the activity's flags carries its window settings over. The added
                // flags let touches outside the dialog pass to the activity, still deliver
                // ACTION_OUTSIDE to the dialog, and dim the content behind.
                params.flags =
                    activityWindow.attributes.flags or
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
                            WindowManager.LayoutParams.FLAG_DIM_BEHIND
                params?.windowAnimations = R.style.CustomDialog_Animation
                attributes = params
                if (DeviceChecks.needsNavBarColor()) {
                    navigationBarColor = Color.TRANSPARENT
                }
                //키보드 올라왔을때 처리
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

                //백그라운드 색상 셋팅
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                // 네비게이션 바 및 스테이터스 바 표시 설정을 액티비티와 맞춤
                var systemUiVisibility =
                    activityWindow.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                systemUiVisibility =
                    systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // The window is added without focus while these flags apply, and focus is given
                // back right after super.show().
                setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                )
                decorView.systemUiVisibility = systemUiVisibility
            }
        }

        super.show()
        //표시 후 포커스 가능하도록 복원
        getWindow()?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
