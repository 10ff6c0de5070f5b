// Stand-in for androidx.emoji2.text: EmojiCompat's default font loading, under the obfuscated names called.
package androidx.emoji2.text

import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

class EmojiCompatInitializer {
  class c_2(val a: Context)
}

class d_2 {
  /** The metadata load callback: b loaded, a failed. */
  abstract class h_2 {
    abstract fun b(metadata: Any)
    abstract fun a(t: Throwable)
  }
}

/** Passes the outcome on, then shuts the executor down. */
class e_2(val h: d_2.h_2, val executor: ThreadPoolExecutor) : d_2.h_2() {
  override fun b(metadata: Any) = try { h.b(metadata) } finally { executor.shutdown() }
  override fun a(t: Throwable) = try { h.a(t) } finally { executor.shutdown() }
}

/** The config; its loader a loads the font provider's metadata on executor f. */
class g_2(val a: b_2) {
  class b_2(val provider: ProviderInfo) {
    val d = Any()
    lateinit var f: Executor

    fun a(callback: d_2.h_2) = synchronized(d) { f }.execute { callback.b(provider) }
  }
}

/** The config for the device's emoji font provider, or null. */
object a_2 {
  /**
   * Takes the first provider found, unlike androidx's default emoji config, which accepts only a
   * system-installed provider and checks its signatures.
   */
  fun a(context: Context) = context.packageManager
    .queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
    .firstOrNull()?.let { g_2(g_2.b_2(it.providerInfo)) }
}
