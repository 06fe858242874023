package app.popup.view

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * The page stack of a popup host. Transactions wait until the stack is resumed (the owner reaches
 * ON_RESUME, onResume is called or attach runs), because their blocks read views the host binds in
 * onCreate. A pushed page is added to its container and shown; a popped one is removed.
 */
class ContentStack(lifecycle: Lifecycle) : DefaultLifecycleObserver {

    interface StackListener {
        fun onRecordPushed(stackRecord: ContentEntry, index: Int)
        fun onRecordPopped(stackRecord: ContentEntry, index: Int)
    }

    /** Collects the entries a transaction block adds, with the tag of each. */
    class Transaction {
        val entries: MutableList<ContentEntry> = ArrayList()
        val tags: MutableList<String> = ArrayList()

        fun addTag(tag: String) {
            tags.add(tag)
        }
    }

    val stack: MutableList<ContentEntry> = ArrayList()
    private val listeners = ArrayList<StackListener>()
    private val pending = ArrayList<() -> Unit>()
    private var resumed = false

    init {
        lifecycle.addObserver(this)
    }

    fun addListener(listener: StackListener) {
        listeners.add(listener)
    }

    fun push(block: Transaction.() -> Unit) = enqueue { run(block) }

    /** Clears the stack, then pushes the block's entries. */
    fun replace(block: Transaction.() -> Unit) = enqueue {
        clear()
        run(block)
    }

    private fun enqueue(action: () -> Unit) {
        if (resumed) action() else pending.add(action)
    }

    private fun run(block: Transaction.() -> Unit) {
        val transaction = Transaction()
        transaction.block()
        transaction.entries.forEach { add(it) }
    }

    private fun add(entry: ContentEntry) {
        peek()?.view?.run {
            visibility = View.GONE
            onHide()
        }
        entry.container.addView(entry.view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        stack.add(entry)
        entry.view.show()
        listeners.forEach { it.onRecordPushed(entry, stack.size - 1) }
    }

    /** Removes the top page and shows the one below it before the listeners hear of it. */
    fun pop(): Boolean {
        if (stack.isEmpty()) return false
        val index = stack.size - 1
        val entry = stack.removeAt(index)
        entry.container.removeView(entry.view)
        peek()?.view?.show()
        listeners.forEach { it.onRecordPopped(entry, index) }
        return true
    }

    fun peek(): ContentEntry? = stack.lastOrNull()

    fun canGoBack(): Boolean = stack.size > 1

    fun hasStack(): Boolean = stack.isNotEmpty()

    fun clear() {
        stack.forEach { it.container.removeView(it.view) }
        stack.clear()
    }

    fun consumeBackPress(): Boolean = if (canGoBack()) pop() else false

    /** Runs the queued transactions in order; resuming again is harmless. */
    fun attach() {
        resumed = true
        while (pending.isNotEmpty()) {
            pending.removeAt(0)()
        }
    }

    override fun onResume(owner: LifecycleOwner) = attach()

    override fun onPause(owner: LifecycleOwner) {
        resumed = false
    }
}
