/*
 * A Callable that reads the query's matching documents from the local store, so it can be
 * submitted through FirestoreClient.execute.
 */
package firestorecore;

import java.util.concurrent.Callable;
import sync.QuerySpec;

/** Kind 0: the documents of the local store that the query matches. */
public final class LocalQueryTask implements Callable<Object> {
    final FirestoreClient client;
    final QuerySpec query;

    public LocalQueryTask(int kind, FirestoreClient client, QuerySpec query) {
        this.client = client;
        this.query = query;
    }

    @Override
    public Object call() {
        // When index auto creation is on, this read also records the query's path as a field
        // index.
        return client.localStore.localDocuments.getDocumentsMatchingQuery(query);
    }
}
