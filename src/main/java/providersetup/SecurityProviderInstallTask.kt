/*
 * The install outcome is reduced to a nullable code on the worker thread and then reported on the
 * main thread, where null means success.
 */
package providersetup

import android.content.Context
import android.os.AsyncTask
import com.google.android.gms.common.*
import com.google.android.gms.security.ProviderInstaller

/** Installs the security provider in the background, then tells the listener. */
class SecurityProviderInstallTask(val context: Context, val listener: ProviderInstaller.ProviderInstallListener) : AsyncTask<Void, Void, Int?>() {
  override fun doInBackground(vararg p: Void?) = try {
    ProviderInstaller.installIfNeeded(context)
    null
  } catch (e: GooglePlayServicesRepairableException) {
    // Both failure kinds reduce to their status code; any other exception is not caught here.
    e.connectionStatusCode
  } catch (e: GooglePlayServicesNotAvailableException) {
    e.errorCode
  }

  override fun onPostExecute(code: Int?) {
    // Failures are reported without a recovery intent, so the listener gets only the code.
    if (code == null) listener.onProviderInstalled() else listener.onProviderInstallFailed(code, null)
  }
}
