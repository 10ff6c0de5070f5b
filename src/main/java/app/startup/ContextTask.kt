/*
 * Runs one of two startup actions, chosen by kind: kind 0 hands a ContextAction to a new
 * single-worker executor, and any other kind starts a security provider install task with a fresh
 * listener, but only from the main thread.
 */
package app.startup

import android.content.Context
import android.os.Looper
import dispatch.ContextAction
import functions.ProviderInstallListener
import providersetup.SecurityProviderInstallTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ContextTask(@JvmField val context: Context, @JvmField val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            // With zero core threads and zero keep-alive, the one worker thread ends as soon as
            // the queue is empty.
            0 -> ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>())
                .execute(ContextAction(context, 19))
            else -> {
                val listener = ProviderInstallListener()
                // the install task has to be started from the main thread
                check(Looper.getMainLooper() == Looper.myLooper()) { "Must be called on the UI thread" }
                SecurityProviderInstallTask(context, listener).execute()
            }
        }
    }

}
