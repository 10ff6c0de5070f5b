/*
 * Glue for the auth plug-in. It looks up the current user of a named app, turns token results into
 * maps, and keeps resolvers, assertions and secrets in shared registries. A finished task goes to
 * CompletionRelay, which replies through ReplyAdapter with either the result or an error list
 * built from AuthErrors' code and message.
 */
package authplugin

import auth.Assertion
import auth.Secret
import auth.SignInResolver
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import firebasecore.CoreApp
import messaging.ReplySink
import java.util.concurrent.ExecutionException

interface AuthApi {
    interface ResolverHost
    interface SecretHost
    class CredentialMessage(val verificationId: String, val verificationCode: String)
}

interface AuthMessages {
    class AuthApp(val appName: String)

    interface Reply {
        fun success(value: Any?)
        fun error(error: Throwable)
    }
}

/** The plug-in error; ErrorMapper is this too. */
class AuthErrors(@JvmField val code: String, message: String?) : Exception(message) {
    companion object {
        fun noCurrentUser() = AuthErrors("no-current-user", "No user is signed in")

        /**
         * Unwraps an ExecutionException to its cause, so the message is that of the underlying
         * failure; the code is always unknown.
         */
        fun fromException(e: Exception) = AuthErrors("unknown", ((e as? ExecutionException)?.cause ?: e).message)
    }
}

typealias ErrorMapper = AuthErrors

object AuthUsers {
    /**
     * CoreApp.named throws IllegalStateException for an unregistered app name; the result is null
     * when no user is signed in.
     */
    fun currentUserOf(app: AuthMessages.AuthApp) = FirebaseAuth.getInstance(CoreApp.named(app.appName)).currentUser
}

object TokenResults {
    /**
     * The expiry goes out under expirationTimestamp in epoch milliseconds, as TokenResult holds
     * it.
     */
    fun toMap(r: authtoken.TokenResult) = mapOf(
        "token" to r.token, "expirationTimestamp" to r.expiry, "claims" to r.claims, "signInProvider" to r.signInProvider
    )
}

object ResolverRegistry {
    /**
     * Process-wide maps shared by every caller; a null key is allowed.
     */
    @JvmField val resolvers = HashMap<String?, SignInResolver>()
    @JvmField val assertions = HashMap<String?, Assertion>()
}

object SecretRegistry {
    @JvmField val secrets = HashMap<String?, Secret>()
}

/** Sends `[value]` or `[code, message, null]`. */
class ReplyAdapter(val result: MutableList<Any?>, val sink: ReplySink) {
    fun success(value: Any?) {
        // Puts the value at the front of the given list, so a list [a] with value v sends [v, a].
        result.add(0, value)
        sink.send(result)
    }

    fun fail(e: AuthErrors) = sink.send(arrayListOf(e.code, e.message, null))
}

class CompletionRelay(val reply: ReplyAdapter, kind: Int) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) =
        if (task.isSuccessful) reply.success(task.result) else reply.fail(AuthErrors.fromException(task.exception!!))
}
