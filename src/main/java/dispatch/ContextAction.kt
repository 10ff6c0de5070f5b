/*
 * A Runnable that writes the app's baseline profile with the stored context; the kind value is
 * kept but not used by run.
 */
package dispatch

import android.content.Context
import androidx.profileinstaller.ProfileInstaller

/** Kind 19: writes the app's baseline profile. */
class ContextAction(val context: Context, val kind: Int) : Runnable {
  override fun run() = ProfileInstaller.writeProfile(context)
}
