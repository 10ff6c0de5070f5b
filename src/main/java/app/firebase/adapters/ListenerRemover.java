/*
 * Removes a Firestore query listener in two steps. remove() sets the registration's muted flag
 * immediately on the calling thread. It then enqueues an IndexedRunnable carrying the client and
 * the listener handle on the client's async queue, so the flag is already set before that queued
 * work runs.
 */
package app.firebase.adapters;

import firestorecore.AsyncEventListener;
import firestorecore.FirestoreClient;
import firestorecore.QueryListener;

import runnables.IndexedRunnable;

public final class ListenerRemover implements Removable {
    public final AsyncEventListener registration;
    public final QueryListener listenerHandle;
    public final FirestoreClient session;

    @Override
    public final void remove() {
        AsyncEventListener registration = this.registration;
        FirestoreClient session = this.session;
        QueryListener listenerHandle = this.listenerHandle;
        registration.muted = true;
        // Null check only: throws NullPointerException if the client is missing.
        session.getClass();
        IndexedRunnable task = new IndexedRunnable(24, session, listenerHandle);
        session.asyncQueue.enqueue(task);
    }

    public ListenerRemover(AsyncEventListener registration, FirestoreClient session, QueryListener listenerHandle) {
        this.registration = registration;
        this.session = session;
        this.listenerHandle = listenerHandle;
    }
}
