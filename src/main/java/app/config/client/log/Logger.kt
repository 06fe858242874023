/*
 * Writes to android.util.Log under the tag given to create. log and debug log unformatted at debug
 * level, and info and warn pass through format first. The error pair, which logError forwards to,
 * logs at error level with the throwable attached.
 */
package app.config.client.log

import android.util.Log

/**
 * Tagged logging over android.util.Log. Messages given with arguments are formatted with
 * String.format; a message without arguments is logged as it is.
 */
class Logger private constructor(private val tag: String) {

    fun log(message: String) {
        Log.d(tag, message)
    }

    fun debug(message: String) {
        Log.d(tag, message)
    }

    fun info(message: String, vararg args: Any?) {
        Log.i(tag, format(message, args))
    }

    fun warn(message: String, vararg args: Any?) {
        Log.w(tag, format(message, args))
    }

    fun error(throwable: Throwable) {
        // A throwable without a message is logged under its toString, so the text is never null.
        Log.e(tag, throwable.message ?: throwable.toString(), throwable)
    }

    fun error(message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }

    fun logError(throwable: Throwable) = error(throwable)

    fun logError(message: String, throwable: Throwable) = error(message, throwable)

    private fun format(message: String, args: Array<out Any?>): String =
        if (args.isEmpty()) message else String.format(message, *args)

    companion object {
        @JvmStatic
        fun create(tag: String): Logger = Logger(tag)
    }
}
