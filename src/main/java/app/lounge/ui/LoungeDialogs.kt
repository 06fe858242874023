/*
 * Shows login prompts, join prompts and a single shared popup dialog, keeping the activity, popup,
 * handler and callback state in static fields that every method reads. Work reaches the UI through
 * runOnMainThread, which does nothing until ready is true, so uiHandler must be assigned first.
 * checkLogin reports at once when the OAuth state is OK; otherwise it shows a prompt whose confirm
 * button goes through ensureLoggedIn and whose cancel button reports false. FragmentDialogHost
 * creates the popup along with a hidden HostFragment, and its dismiss listener undoes that setup
 * and clears currentDialog.
 */
package app.lounge.ui

import android.app.Activity
import android.app.Dialog
import android.app.Fragment
import android.app.FragmentManager
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import app.dialog.DialogUtils
import app.naverlogin.auth.NaverLoginHelper
import app.popup.view.BaseStackView
import app.popup.view.ContentEntry
import app.popup.view.HostFragment
import app.popup.view.PopupDialog
import app.popup.view.ViewHostListener
import app.config.ApiConfig
import com.navercorp.nng.android.sdk.NNGCallbackListener
import com.navercorp.nng.android.sdk.R
import com.navercorp.nng.android.sdk.api.entity.community.SimpleLounge
import com.navercorp.nng.android.sdk.api.entity.community.SimpleUser
import com.navercorp.nng.android.sdk.ui.WebViewFragment
import nng.api.error.ApiErrorHandler
import nng.api.ResultListener
import nng.api.service.endpoint.GameApi
import service.factory.ApiClientFactory
import com.nhn.android.naverlogin.OAuthLogin
import com.nhn.android.naverlogin.data.OAuthLoginState
import nng.core.LoungeInfo
import nng.core.lounge.LoungeKind
import nng.util.ErrorReporter
import java.lang.ref.WeakReference

class LoungeDialogs {

    companion object {

        /**
         * uiHandler is read only while this is true, so it must be assigned before this is set, or
         * the lateinit access throws.
         */
        @JvmField
        var ready = false

        /**
         * runOnMainThread posts here for callers that are not on the main thread, so this
         * handler's looper decides which thread runs those actions.
         */
        lateinit var uiHandler: Handler

        @JvmField
        var callbackListener: NNGCallbackListener? = null

        /**
         * Set by showMessage and showLoungeDialog. While it is null, checkLogin and showJoinDialog
         * return without calling back, and findLifecycleFragment returns null.
         */
        @JvmField
        var currentActivity: Activity? = null

        @JvmField
        var inProgress = false

        @JvmField
        var observerRef: WeakReference<ViewHostListener>? = null

        @JvmField
        var currentUser: SimpleUser? = null

        /**
         * The one popup shared by showDialog and commitDialog. attachDialog creates it on first
         * use, and the dismiss listener resets it to null, so the next show builds a fresh one.
         */
        @JvmField
        var currentDialog: PopupDialog? = null

        /**
         * Holds the dialog from the latest showInView call; each call overwrites it.
         */
        @JvmField
        var confirmDialog: Dialog? = null

        /**
         * Finds the hidden HostFragment that attachDialog adds under LIFECYCLE_FRAGMENT_TAG.
         * Returns null when there is no activity, no fragment manager, or no such fragment.
         */
        fun findLifecycleFragment(): Fragment? {
            if (currentActivity?.fragmentManager == null) {
                return null
            }
            val manager = currentActivity?.fragmentManager
            return manager!!.findFragmentByTag(HostFragment.LIFECYCLE_FRAGMENT_TAG)
        }

        /**
         * Unlike runOnMainThread, this always posts, even on the main thread, and the body runs
         * after delayMillis. The body is dropped while ready is false.
         */
        fun runOnMainThreadDelayed(delayMillis: Long, body: () -> Unit) {
            if (!ready) return
            uiHandler.postDelayed({ body() }, delayMillis)
        }

        /**
         * The activity is stored first because checkLogin builds its prompt from currentActivity,
         * not from its context argument. The ActivityRestrictCheck acts as the login callback and
         * receives true or false.
         */
        fun showMessage(
            activity: Activity,
            type: Int = 0,
            title: String = "",
            body: String = "",
            uri: Uri? = null
        ) {
            currentActivity = activity
            runOnMainThread {
                checkLogin(activity, ActivityRestrictCheck(activity, type, title, body, uri))
            }
        }

        /**
         * isVideo picks the stacking mode: true replaces the popup's pages with a
         * WebViewFragmentFactory page, and false pushes a WebViewPopupFactory page over the
         * existing ones. loungeId is delivered to the page unless it is null.
         */
        fun showLoungeDialog(
            activity: Activity,
            loungeId: String?,
            isVideo: Boolean
        ) {
            currentActivity = activity
            LoungeInfo.instance
            LoungeInfo.instance.kind
            runOnMainThread {
                if (isVideo) {
                    FragmentDialogHost.showDialog(activity, loungeId, WebViewFragmentFactory(activity))
                } else {
                    FragmentDialogHost.commitDialog(activity, loungeId, WebViewPopupFactory(activity))
                }
            }
        }

        /**
         * The cancel button's handler: it reports false and ignores the dialog and button type.
         */
        private fun rejectCallback(callback: (Boolean) -> Unit, dialog: DialogInterface, type: Int) {
            callback(false)
        }

        /**
         * Checks the OAuth state against currentActivity and calls back with true at once when it
         * is OK. Otherwise the prompt defers the result to a button handler. With no current
         * activity it returns and the callback never runs.
         */
        fun checkLogin(context: Context, callback: (Boolean) -> Unit) {
            val activity = currentActivity ?: return
            val oauthLogin = OAuthLogin.getInstance()
            val loginState = oauthLogin.getState(activity)
            if (OAuthLoginState.OK != loginState) {
                DialogUtils.showCustomDialog(
                    activity,
                    null,
                    "로그인 후 이용할 수 있습니다.",
                    R.string.navergame_lounge_confirm,
                    { dialog, type ->
                        ensureLoggedIn(context, callback, dialog, type)
                    },
                    R.string.navergame_lounge_cancel,
                    { dialog, type ->
                        rejectCallback(callback, dialog, type)
                    },
                    null,
                    null,
                    true
                )
            } else {
                callback(true)
            }
        }

        /**
         * Throws IllegalStateException before any check if NaverLoginHelper.instance is null. It
         * then checks the state again, this time with the given context: OK reports true, and any
         * other state hands the callback to checkAndRefresh.
         */
        private fun ensureLoggedIn(context: Context, callback: (Boolean) -> Unit, dialog: DialogInterface, type: Int) {
            val helper = NaverLoginHelper.instance ?: throw IllegalStateException("Not Initialized NaverLogin")
            val loginState = OAuthLogin.getInstance().getState(context)
            if (OAuthLoginState.OK == loginState) {
                callback(true)
            } else {
                helper.checkAndRefresh(context, callback)
            }
        }

        /**
         * Runs the action inline on the main looper's thread, where it finishes before this
         * returns. From any other thread it posts to uiHandler and the action runs later. Nothing
         * happens while ready is false.
         */
        fun runOnMainThread(action: () -> Unit) {
            if (!ready) return
            if (Thread.currentThread() != Looper.getMainLooper().thread) {
                uiHandler.post { action() }
            } else {
                action()
            }
        }

        /**
         * With animated set, the dialog is always dismissed. Otherwise it is dismissed only when
         * hasStack is not true, so a popup that reports stacked pages stays open. Dismissing fires
         * onDialogDismissed through the listener set in attachDialog.
         */
        fun dismissDialog(animated: Boolean) {
            runOnMainThread {
                if (animated) {
                    currentDialog?.dismiss()
                } else if (currentDialog?.backPressedDispatcher?.hasStack() != true) {
                    currentDialog?.dismiss()
                }
            }
        }

        /**
         * For the NNG and NVS kinds no request is made and the callback never runs. Any other kind
         * calls postLoungeMe with the id that LoungeInfo resolves for NNG. The dialog and type
         * arguments are unused.
         */
        private fun requestLounge(callback: (SimpleLounge) -> Unit, dialog: DialogInterface, type: Int) {
            val loungeInfo = LoungeInfo.instance
            val loungeCall = when (LoungeInfo.instance.kind) {
                LoungeKind.NNG, LoungeKind.NVS -> null
                else -> {
                    ApiClientFactory.get().createService(GameApi, ApiConfig.DEFAULT)
                        .postLoungeMe(loungeInfo.resolve(LoungeKind.NNG).id)
                }
            }
            loungeCall?.enqueue(object : ResultListener<SimpleLounge>() {
                override fun onResponse(result: SimpleLounge) {
                    // After login, hand the fetched lounge to the caller
                    val loginCallback: (Boolean) -> Unit = { callback(result) }
                    // This throws if NaverLogin is not initialized. The lounge reaches the caller
                    // only after login or refresh reports back, and nothing happens without a
                    // current activity.
                    if (NaverLoginHelper.instance == null) {
                        throw IllegalStateException("Not Initialized NaverLogin")
                    }
                    NaverLoginHelper.instance?.checkAndRefresh(currentActivity ?: return, loginCallback)
                }
            }, object : ApiErrorHandler() {
                // Runs the base handling first, then reports only the message; the success
                // callback is not called on error.
                override fun handleErrorCode(errorCode: Int, statusCode: Int, errorMessage: String) {
                    super.handleErrorCode(errorCode, statusCode, errorMessage)
                    ErrorReporter.report(errorMessage)
                }
            })
        }

        /**
         * Join runs requestLounge with onSuccess, while the cancel and dismiss handlers both call
         * onCancel. With no current activity it returns without showing anything.
         */
        fun showJoinDialog(message: String, onSuccess: (SimpleLounge) -> Unit, onCancel: () -> Unit) {
            val activity = currentActivity ?: return
            DialogUtils.showCustomDialog(
                activity,
                "가입필수",
                message,
                R.string.navergame_lounge_join,
                { dialog, type ->
                    requestLounge(onSuccess, dialog, type)
                },
                R.string.navergame_lounge_cancel,
                { dialog, type -> invokeCancelCallback(onCancel, dialog, type) },
                { dialog -> invokeDismissCallback(onCancel, dialog) },
                null,
                true
            )
        }

        private fun invokeDismissCallback(cancel: () -> Unit, dialog: DialogInterface) {
            cancel()
        }

        private fun invokeCancelCallback(cancel: () -> Unit, dialog: DialogInterface, type: Int) {
            cancel()
        }
    }

    class FragmentDialogHost {

        companion object {
            /**
             * Set by attachDialog and read when the popup is dismissed; reading it before the
             * first attachDialog throws.
             */
            lateinit var fragmentManager: FragmentManager
            /**
             * Only the latest listener is kept, since each attachDialog overwrites it.
             */
            lateinit var dismissListener: DialogInterface.OnDismissListener

            /**
             * Creates the popup on the lifecycle of a new hidden HostFragment and registers the
             * popup as that fragment's listener. The fragment is added with
             * commitAllowingStateLoss, so the commit is allowed even after the activity's state is
             * saved. Hardware acceleration is switched on if it was off, and hasFlagBefore records
             * that for the dismiss listener.
             */
            fun attachDialog(activity: Activity): PopupDialog {
                FragmentDialogHost.fragmentManager = activity.fragmentManager
                val hasFlagBefore = (activity.getWindow().attributes.flags and WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0
                if (!hasFlagBefore) {
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
                }
                val hostFragment = HostFragment()
                val popupDialog = PopupDialog(
                    activity,
                    hostFragment.lifecycle,
                    R.style.Theme_NNG_Android_Translucent
                )
                hostFragment.listeners.add(popupDialog)
                FragmentDialogHost.fragmentManager.beginTransaction()
                    .add(hostFragment, HostFragment.LIFECYCLE_FRAGMENT_TAG)
                    .hide(hostFragment)
                    .commitAllowingStateLoss()
                val onDismiss = DialogInterface.OnDismissListener { dialog ->
                    onDialogDismissed(hasFlagBefore, activity, dialog)
                }
                dismissListener = onDismiss
                popupDialog.setOnDismissListener(onDismiss)
                return popupDialog
            }

            /**
             * Clears the popup's content views, removes the HostFragment, restores the window
             * flag, and then drops currentDialog. For example, a window without the flag gets it
             * in attachDialog and loses it here, while a window that already had it keeps it.
             */
            private fun onDialogDismissed(
                hasFlagBefore: Boolean,
                activity: Activity,
                dialog: DialogInterface
            ) {
                val popupDialog = currentDialog
                val viewGroup = popupDialog?.contentView as ViewGroup
                viewGroup.removeAllViews()
                val fragment = fragmentManager.findFragmentByTag(HostFragment.LIFECYCLE_FRAGMENT_TAG)
                // This checks currentDialog, so it has to run before currentDialog is set to null
                // below; otherwise the fragment would never be removed.
                if (fragment is HostFragment && currentDialog != null) {
                    fragmentManager.beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss()
                }
                if (!hasFlagBefore) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
                }
                currentDialog = null
            }

            /**
             * Shows the view in a separate dialog stored in confirmDialog. onDismiss is wrapped so
             * it ignores the argument showViewDialog passes.
             */
            fun showInView(context: Activity, view: View?, onDismiss: () -> Unit) {
                confirmDialog = DialogUtils.showViewDialog(context, view) { _ ->
                    onDismiss()
                }
            }

            /**
             * This uses replace and clears the dispatcher stack inside the block. commitDialog
             * uses push and leaves earlier pages in place.
             */
            fun showDialog(context: Activity, data: Any?, content: (Dialog) -> BaseStackView) {
                // Reuses the existing popup and only creates one when currentDialog is null.
                if (currentDialog == null) {
                    currentDialog = attachDialog(context)
                }
                val dialog = currentDialog
                if (dialog != null) {
                    dialog.backPressedDispatcher.replace {
                        val fragment = content(dialog)
                        // A null data is never passed to deferOrDeliver.
                        if (data != null) {
                            fragment.deferOrDeliver(data)
                        }
                        if (fragment is WebViewFragment) {
                            fragment.setPageFinishedListener(dialog)
                        }
                        fragment.keyboardDetector = dialog.keyboardDetector
                        fragment.attachViewPagerCallback(dialog.indicator)
                        dialog.backPressedDispatcher.clear()
                        val group = dialog.contentView
                        // entries and addTag belong to the block's receiver; the entry ties the
                        // page to the dialog's content view and that receiver.
                        entries.add(ContentEntry(fragment, group, this))
                        addTag(fragment.getTagName())
                    }
                    // Show is called only when the dialog is hidden and has a window, so repeated
                    // calls on an open popup only change its pages.
                    if (!dialog.isShowing) {
                        if (dialog.window != null) {
                            dialog.show()
                        }
                    }
                }
            }

            /**
             * Sets up the page with the same steps as showDialog but without the clear call, so
             * the new entry goes on top of the existing ones.
             */
            fun commitDialog(context: Activity, data: Any?, content: (Dialog) -> BaseStackView) {
                if (currentDialog == null) {
                    currentDialog = attachDialog(context)
                }
                val dialog = currentDialog
                if (dialog != null) {
                    dialog.backPressedDispatcher.push {
                        val itemView = content(dialog)
                        if (data != null) {
                            itemView.deferOrDeliver(data)
                        }
                        if (itemView is WebViewFragment) {
                            itemView.setPageFinishedListener(dialog)
                        }
                        itemView.keyboardDetector = dialog.keyboardDetector
                        itemView.attachViewPagerCallback(dialog.indicator)
                        val group = dialog.contentView
                        entries.add(ContentEntry(itemView, group, this))
                        addTag(itemView.getTagName())
                    }
                    if (!dialog.isShowing) {
                        if (dialog.window != null) {
                            dialog.show()
                        }
                    }
                }
            }
        }
    }
}
