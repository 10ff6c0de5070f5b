/*
 * Logs the result of a security provider install: info on success, or a warning with the Play
 * services error code on failure.
 */
package functions

import android.content.Intent
import android.util.Log
import com.google.android.gms.security.ProviderInstaller

class ProviderInstallListener : ProviderInstaller.ProviderInstallListener {
  override fun onProviderInstalled() {
    Log.i("ProviderInstaller", "Installed")
  }

  override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
    // The recovery intent is ignored.
    Log.w("ProviderInstaller", "Install failed: Play services error $errorCode")
  }
}
