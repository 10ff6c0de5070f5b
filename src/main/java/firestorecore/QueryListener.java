package firestorecore;

/** A query listener that the client keeps until it stops listening (IndexedRunnable kind 24). */
public final class QueryListener {
}
