/*
 * Robolectric tests for Firestore client jobs built from adapters chosen by kind: local queries,
 * termination, pending-write waits, listener removal, event dispatch, get-by-listener completion,
 * and aggregate, document and custom requests. Each test gets its own backend and client, and
 * events from the async listener are collected in got.
 */
package firestorecore;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import app.firebase.adapters.*;
import backend.FirestoreBackend;
import clientops.*;
import com.google.android.gms.tasks.*;
import com.google.firebase.firestore.*;
import java.util.*;
import java.util.concurrent.Executors;
import model.*;
import mutations.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import plugin.firebase.tasks.DispatchTask;
import sync.QuerySpec;
import unnamed.CallbackDispatcher;

@RunWith(RobolectricTestRunner.class)
public class ClientJobsTest {
    final FirestoreBackend backend = new FirestoreBackend();
    final FirestoreClient client = new FirestoreClient(backend);
    final List<Object> got = new ArrayList<>();
    /**
     * Runs events inline and records the value, or the error when one is present.
     */
    final AsyncEventListener listener = new AsyncEventListener(Runnable::run, (v, e) -> got.add(e == null ? v : e));
    final QueryListener handle = new QueryListener();
    final FirebaseFirestoreException error = new FirebaseFirestoreException("x", FirebaseFirestoreException.Code.ABORTED);

    static Object done(Object task) throws Exception {
        // Polls up to 999 times, idling the main looper and sleeping 5 ms on each pass, which is
        // roughly five seconds of sleeps.
        for (int n = 0; !((Task<?>) task).isComplete() && n < 999; n++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // getResult throws if the task is still incomplete or has failed, so a stuck or failed job
        // fails the test here.
        return ((Task<?>) task).getResult();
    }

    Task<Void> write(String... paths) {
        List<DocumentMutation> sets = new ArrayList<>();
        // Each path gets a plain set of n=1 with no field mask, and all of them go out in one
        // client write.
        for (String p : paths) sets.add(new SetOperation(new DocKey(p), Collections.singletonMap("n", 1), null));
        return client.write(sets);
    }

    static i query(long limit) {
        // Queries the rooms collection with no filters or ordering; a limit of -1 means no limit,
        // since select applies only positive limits.
        return new i(new QuerySpec("rooms", null, asList(), asList(), limit, 0, null, null));
    }

    @Test
    public void localQuery() throws Exception {
        // rooms/c and rooms/b lie directly in rooms but a/b does not, so after the key sort and a
        // limit of 1 only rooms/b remains.
        write("rooms/c", "rooms/b", "a/b");
        List<?> docs = (List<?>) done(new DispatchAdapter(query(1), 0).apply(client));
        assertEquals(new DocKey("rooms/b"), ((DocumentRecord) docs.get(0)).key);
        assertEquals(1, docs.size());
    }

    @Test
    public void terminatedClientRefusesWork() {
        client.terminate();
        // After terminate, both a query job and a kind-2 job must throw IllegalStateException
        // immediately instead of returning a task.
        assertThrows(IllegalStateException.class, () -> new DispatchAdapter(query(-1), 0).apply(client));
        assertThrows(IllegalStateException.class, () -> new FeatureFunction(2).apply(client));
    }

    @Test
    public void pendingWritesWaitForTheNetwork() throws Exception {
        done(new FeatureFunction(1).apply(client));
        done(new FeatureFunction(2).apply(client));
        Task<Void> written = write("rooms/a");
        // The waiter is created while a write is queued.
        Object pending = new FeatureFunction(1).apply(client);
        done(client.asyncQueue.enqueue(() -> {}));
        // Draining the async queue alone must leave the waiter incomplete.
        assertFalse(((Task<?>) pending).isComplete());
        // The waiter completes only after another kind-2 job, and by then the write has succeeded.
        done(new FeatureFunction(2).apply(client));
        done(pending);
        assertTrue(written.isSuccessful());
    }

    @Test
    public void removeMutesThenDropsTheQueryListener() throws Exception {
        client.queryListeners.add(handle);
        // remove mutes the listener at once, so the late event that follows is dropped.
        new ListenerRemover(listener, client, handle).remove();
        listener.onEvent("late", null);
        assertTrue(got.isEmpty());
        done(client.asyncQueue.enqueue(() -> {}));
        // The handle leaves queryListeners only after the async queue has run, which matches the
        // queued kind-24 removal.
        assertTrue(client.queryListeners.isEmpty());
    }

    @Test
    public void eventReachesTheDelegate() {
        // Kind 8 passes a value or an error straight to the listener on the calling thread, so got
        // is filled before the assertion.
        new DispatchTask(listener, "v", null, 8).run();
        new DispatchTask(listener, null, error, 8).run();
        assertEquals(asList("v", error), got);
    }

    @Test
    public void getByListener() throws Exception {
        TaskCompletionSource<Object> registered = new TaskCompletionSource<>(), failed = new TaskCompletionSource<>(),
                cached = new TaskCompletionSource<>(), ok = new TaskCompletionSource<>();
        registered.setResult(new ListenerRemover(listener, client, handle));
        // An error completes the target with that same error and leaves the listener unmuted.
        new QuerySnapshotCompleter(failed, registered, 2).complete(null, error);
        assertSame(error, failed.getTask().getException());
        assertFalse(listener.muted);
        QuerySnapshot snapshot = new QuerySnapshot(true);
        // The completions run on another executor thread, and get() waits for them so the asserts
        // see their results.
        Executors.newSingleThreadExecutor().submit(() -> {
            new QuerySnapshotCompleter(cached, registered, 2).complete(snapshot, null);
            new QuerySnapshotCompleter(ok, registered, 1).complete(snapshot, null);
        }).get();
        // With a snapshot built with true, the kind-2 completer fails with UNAVAILABLE, while the
        // kind-1 completer returns the snapshot and the listener ends up muted.
        assertEquals(FirebaseFirestoreException.Code.UNAVAILABLE, ((FirebaseFirestoreException) cached.getTask().getException()).code);
        assertSame(snapshot, ok.getTask().getResult());
        assertTrue(listener.muted);
    }

    @Test
    public void aggregateLookupAndExecute() throws Exception {
        done(write("rooms/a", "rooms/b"));
        // The count aggregate over two rooms documents is expected to answer a map with count 2.
        Object count = new CallbackDispatcher(new AggregateRequest(query(-1), new SingleErrorList(new a_2("count", null))), 0).apply(client);
        assertEquals(2, ((Number) ((Map<?, ?>) done(count)).get("count")).intValue());
        FirebaseFirestore firestore = new FirebaseFirestore(new FirebaseFirestoreSettings(null, false), backend);
        // Kind 1 looks a document up by reference, giving the record when it exists and null when
        // it is missing, as TaskMapper does.
        DocumentRecord found = (DocumentRecord) done(new CallbackDispatcher(new DocumentReference(new DocKey("rooms/a"), firestore), 1).apply(client));
        assertEquals(1, found.data.get("n"));
        assertNull(done(new CallbackDispatcher(new DocumentReference(new DocKey("rooms/z"), firestore), 1).apply(client)));
        // Kind 2 runs a client request and completes with the value that request returns.
        assertEquals("ran", done(new CallbackDispatcher(new ClientRequest(() -> "ran"), 2).apply(client)));
    }
}
