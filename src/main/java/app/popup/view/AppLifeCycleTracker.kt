/*
 * Counts started activities to tell when the app as a whole enters or leaves the foreground. Start
 * and stop callbacks move one shared counter, and a transition is reported only at a count of
 * zero. At that point the subclass hooks fire if the activity's class name matches the one
 * captured at construction, and an activity that implements ForegroundListener is told directly.
 */
package app.popup.view

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.config.client.log.Logger

abstract class AppLifeCycleTracker(activity: Activity?) : Application.ActivityLifecycleCallbacks {
    private val logger = Logger.create("AppLifeCycleTracker")
    private var numStarted = 0
    /**
     * Stays null when no activity is given, and then the subclass hooks never fire, because a
     * class name never equals null.
     */
    private var mainActivityName: String? = null

    init {
        mainActivityName = activity?.localClassName
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        logger.log("AppLifeCycleTracker onActivityCreated ${numStarted}")
    }

    override fun onActivityStarted(activity: Activity) {
        logger.log("AppLifeCycleTracker onActivityStarted ${numStarted}")
        // Checked before the increment, so only a start from a count of zero counts as entering
        // the foreground.
        if (numStarted == 0) {

            if (activity.localClassName == mainActivityName) {
                onForeground(activity)
            }

            if (activity is ForegroundListener) {
                activity.onForeground()
            }
        }

        calculateStackedActivityNumber(true)
    }


    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        logger.log("AppLifeCycleTracker onActivityStopped ${numStarted}")
        // Decremented before the check, so the stop that takes the count from 1 to 0 is the one
        // reported as going to the background.
        calculateStackedActivityNumber(false)
        if (numStarted == 0) {
            if (activity.localClassName == mainActivityName) {
                onBackground(activity)
            }

            if (activity is ForegroundListener) {
                activity.onBackground()
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        logger.log("AppLifeCycleTracker onActivityDestroyed ${numStarted}")
    }

    private fun calculateStackedActivityNumber(isStarted: Boolean) {
        if (isStarted) {
            numStarted++
        } else {
            numStarted--
            if (numStarted < 0) {
                numStarted = 0
            }
        }
    }
        abstract fun onForeground(foregroundActivity: Activity?)
    abstract fun onBackground(backgroundActivity: Activity?)


}
