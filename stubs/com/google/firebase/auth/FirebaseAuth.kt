// Stand-in for the Firebase Auth service: one per app, in memory; signs in users, issues id tokens.
package com.google.firebase.auth

import authtoken.TokenResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import firebasecore.CoreApp
import interop.TokenSource
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseUser(
    val email: String?, val provider: String, val claims: Map<String, Any>, private val app: CoreApp,
) {
    var idToken: TokenResult? = null

    fun firebaseApp() = app
}

class FirebaseAuth : TokenSource {
    var currentUser: FirebaseUser? = null
    private val listeners = CopyOnWriteArrayList<Runnable>()

    fun signIn(user: FirebaseUser) {
        currentUser = user
        listeners.forEach { it.run() }
    }

    /** A new token (valid an hour) if forced or none is held. */
    fun m(user: FirebaseUser, forceRefresh: Boolean): Task<TokenResult> {
        // A held token is reused even after its hour is up, whereas Firebase Auth also refreshes
        // an expired token when not forced.
        if (forceRefresh || user.idToken == null) user.idToken =
            TokenResult(UUID.randomUUID().toString(), System.currentTimeMillis() + 3_600_000, user.claims, user.provider)
        return Tasks.forResult(user.idToken)
    }

    override fun getToken() = currentUser?.let { m(it, false) } ?: Tasks.forException(FirebaseException("No user is signed in"))

    override fun addListener(listener: Runnable) {
        listeners.add(listener)
    }

    companion object {
        private val instances = HashMap<CoreApp, FirebaseAuth>()

        @JvmStatic fun getInstance(app: CoreApp) = synchronized(instances) { instances.getOrPut(app) { FirebaseAuth() } }
    }
}
