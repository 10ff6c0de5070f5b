// Stand-in for the Auth SDK's multi-factor resolver, assertions and TOTP secret.
package auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

/**
 * Data class equality compares both the id and the code; resolve depends on this.
 */
data class Credential(val verificationId: String, val code: String) {
    companion object {
        fun create(id: String, code: String) = Credential(id, code)
    }
}

open class Assertion(val credential: Credential)

class CredentialAssertion(credential: Credential) : Assertion(credential)

/** Signs the user in for an assertion of the session's verification id and code. */
class SignInResolver(val user: FirebaseUser, val session: Credential) {
    /**
     * Succeeds only when the assertion's credential equals the session's. A null assertion, or a
     * different id or code, gives a failed task with FirebaseException. Example: session (v1,
     * 123456) with assertion (v1, 654321) fails.
     */
    fun resolve(assertion: Assertion?): Task<Any?> {
        if (assertion?.credential != session) return Tasks.forException(FirebaseException("Invalid verification code"))
        // Signs in on the Auth instance of the user's own app before returning the user.
        FirebaseAuth.getInstance(user.firebaseApp()).signIn(user)
        return Tasks.forResult(user)
    }
}

class Secret(val key: String, val algorithm: String, val digits: Int, val period: Int, val user: FirebaseUser) {
    /**
     * Uses the user's email as the account and the app's name as the issuer.
     */
    fun buildDefaultUrl() = buildUrl(user.email, user.firebaseApp().name)

    /**
     * Builds a TOTP otpauth URI with the issuer both as the label prefix and as a query parameter;
     * a null account or issuer appears as the text null.
     */
    fun buildUrl(account: String?, issuer: String?) =
        "otpauth://totp/$issuer:$account?secret=$key&issuer=$issuer&algorithm=$algorithm&digits=$digits&period=$period"
}
