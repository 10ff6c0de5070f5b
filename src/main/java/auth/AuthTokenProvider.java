/*
 * Requests the current token and passes the counter value at request time to DispatchAdapter,
 * which handles the result.
 */
package auth;

import app.firebase.adapters.DispatchAdapter;
import com.google.android.gms.tasks.Task;
import interop.TokenSource;

/** Firestore's auth credentials: tokenCounter moves on each user change. */
public class AuthTokenProvider {
    public int tokenCounter;
    public TokenSource tokenSource;

    /** DispatchAdapter retries it if the user changed meanwhile. */
    public synchronized Task nextToken() {
        return tokenSource.getToken().continueWithTask(new DispatchAdapter(this, tokenCounter));
    }
}
