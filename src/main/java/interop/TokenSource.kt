/*
 * Supplies the current user's token as a Task and runs registered listeners on each change.
 */
package interop

import authtoken.TokenResult
import com.google.android.gms.tasks.Task

/** The current user's token; listeners hear each change. */
interface TokenSource {
    fun getToken(): Task<TokenResult>
    fun addListener(listener: Runnable)
}
