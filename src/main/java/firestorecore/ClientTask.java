/*
 * Toggles the remote store's network state; the kind argument is not stored.
 */
package firestorecore;

import sync.RemoteStore;

/** Kind 2, run on the client's queue: turns the remote store's network off when on, on when off. */
public final class ClientTask implements Runnable {
    final FirestoreClient client;

    public ClientTask(FirestoreClient client, int kind) {
        this.client = client;
    }

    @Override
    public void run() {
        RemoteStore remote = client.syncEngine.remoteStore;
        // Reads networkEnabled when it runs, so two queued toggles cancel each other out.
        if (remote.networkEnabled) remote.disableNetwork();
        else remote.enableNetwork();
    }
}
