/*
 * Exercises the plugin's Firestore jobs against an in-memory FirestoreBackend. Each test builds a
 * FirebaseFirestore through firestore(), which registers it under the shared app key, then runs
 * DispatchTask, CallbackDispatcher or FeatureFunction objects whose int kind selects the job.
 * Batch writes go through run, which executes the task on a separate thread. drain waits until the
 * client's async queue has worked through everything queued before it. Outcomes are read from the
 * shared Reply, from backend.documents and from the client's local store.
 */
package firestoreplugin;

import static com.google.firebase.firestore.FirebaseFirestoreException.Code.*;
import static org.junit.Assert.*;

import app.firebase.adapters.*;
import backend.FirestoreBackend;
import clientcore.StoreTransaction;
import com.google.android.gms.tasks.*;
import com.google.firebase.firestore.*;
import firestorecore.*;
import firestoreplugin.FirestoreMessages.*;
import java.util.*;
import java.util.concurrent.*;
import localstore.LocalStore;
import model.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import plugin.firebase.tasks.DispatchTask;
import sync.QuerySpec;
import unnamed.CallbackDispatcher;

@RunWith(RobolectricTestRunner.class)
public class FirestoreApiJobsTest {
    /**
     * Every DispatchTask is handed this same key, so it must be the one firestore() stores the
     * instance under.
     */
    final FirestoreApp app = new FirestoreApp("app");
    /**
     * Server-side document map that the assertions inspect; every instance built in a test writes
     * to it.
     */
    final FirestoreBackend backend = new FirestoreBackend();
    final Reply reply = new Reply();

    /**
     * Keeps the last outcome and never clears either field, so after several jobs ok stays true
     * once any job succeeded and error holds the latest failure.
     */
    static class Reply implements VoidReply {
        Throwable error;
        boolean ok;
        public void success(Void r) { ok = true; }
        public void error(Throwable e) { error = e; }
    }

    /**
     * Passes the given cache settings through (tests pass null too) and puts the instance in the
     * static map under app, replacing any earlier entry for that key.
     */
    FirebaseFirestore firestore(CacheSettings cache) {
        FirebaseFirestore f = new FirebaseFirestore(new FirebaseFirestoreSettings(cache, false), backend);
        FirestorePlugin.instances.put(app, f);
        return f;
    }

    /**
     * Waits at most ten seconds: a timeout raises TimeoutException, and a failure inside the job
     * comes back wrapped in ExecutionException, so either one fails the calling test.
     */
    static <T> T offMain(Callable<T> job) throws Exception {
        FutureTask<T> f = new FutureTask<>(job);
        new Thread(f).start();
        return f.get(10, TimeUnit.SECONDS);
    }

    void run(Object second, int kind) throws Exception {
        // Executors.callable turns the Runnable into a Callable returning null, so offMain can
        // wait on its completion.
        offMain(Executors.callable(new DispatchTask(app, second, reply, kind)));
    }

    void drain(FirebaseFirestore f) throws Exception {
        // Queues an empty job and awaits it on another thread, because Tasks.await refuses to
        // block the main thread; the tests rely on the queue running jobs in order, so finishing
        // means earlier work is done.
        offMain(() -> Tasks.await(f.getK().getClient().asyncQueue.enqueue(() -> {})));
    }

    @Test
    public void componentProviderFollowsTheCacheSettings() {
        // An explicit cache setting decides first: PersistentCache gives the disk provider and
        // plain CacheSettings gives memory even with the flag true; only with no cache does the
        // flag choose, true for disk and false for memory.
        FeatureFunction f = new FeatureFunction(0);
        assertTrue(f.apply(new FirebaseFirestoreSettings(new PersistentCache(), false)) instanceof DiskComponentProvider);
        assertTrue(f.apply(new FirebaseFirestoreSettings(null, true)) instanceof DiskComponentProvider);
        assertTrue(f.apply(new FirebaseFirestoreSettings(new CacheSettings(), true)) instanceof MemoryComponentProvider);
        assertTrue(f.apply(new FirebaseFirestoreSettings(null, false)) instanceof MemoryComponentProvider);
    }

    @Test
    public void clearPersistenceIsRefusedAndTheFirestoreComponentIsBuilt() {
        // Kind 3 needs no argument and returns an already failed Task carrying
        // FAILED_PRECONDITION.
        Task<?> refused = (Task<?>) new FeatureFunction(3).apply(null);
        assertEquals(FAILED_PRECONDITION, ((FirebaseFirestoreException) refused.getException()).code);
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings(null, false);
        Object built = new FeatureFunction(9).createComponent(new components.ComponentContainer() {
            // Hands back the backend for FirestoreBackend and the settings for any other type;
            // type.cast throws ClassCastException if the component asks for something else.
            public <T> T get(Class<T> type) { return type.cast(type == FirestoreBackend.class ? backend : settings); }
        });
        assertSame(settings, ((FirebaseFirestore) built).getJ());
    }

    @Test
    public void batchWriteUpdatesSetsAndDeletes() throws Exception {
        FirebaseFirestore f = firestore(null);
        // Type 3 entries are sets; this first batch seeds rooms/a with n=1 and nested m={x:1}, and
        // rooms/d with n=1.
        run(List.of(new DocumentWrite(3, "rooms/a", Map.of("n", 1, "m", Map.of("x", 1)), new WriteOptions(null, null)),
                new DocumentWrite(3, "rooms/d", Map.of("n", 1), new WriteOptions(false, null))), 16);
        // All in one batch: type 2 updates n to 2; the merge set keeps m.x and adds m.y, so
        // m={x:1,y:2}; the set with field list [[p]] writes only p, so q is dropped; type 4
        // deletes rooms/d.
        run(List.of(new DocumentWrite(2, "rooms/a", Map.of("n", 2), null),
                new DocumentWrite(3, "rooms/a", Map.of("m", Map.of("y", 2)), new WriteOptions(true, null)),
                new DocumentWrite(3, "rooms/c", Map.of("p", 1, "q", 1), new WriteOptions(null, List.of(List.of("p")))),
                new DocumentWrite(4, "rooms/d", null, null)), 16);
        assertTrue(reply.ok);
        Map<String, Object> a = Map.of("n", 2, "m", Map.of("x", 1, "y", 2)), c = Map.of("p", 1);
        assertEquals(a, backend.documents.get(new DocKey("rooms/a")).data);
        assertEquals(c, backend.documents.get(new DocKey("rooms/c")).data);
        assertNull(backend.documents.get(new DocKey("rooms/d")));
        // The local view must match the backend, except that the deleted rooms/d is still returned
        // as a record whose data is null.
        Map<DocKey, DocumentRecord> local = f.getK().getClient().localStore.localDocuments.getDocuments(
                new HashSet<>(List.of(new DocKey("rooms/a"), new DocKey("rooms/d"))));
        assertEquals(a, local.get(new DocKey("rooms/a")).data);
        assertNull(local.get(new DocKey("rooms/d")).data);
    }

    @Test
    public void updateOfAMissingDocumentOrAMissingTypeRepliesAnError() throws Exception {
        firestore(null);
        // Updating a document that does not exist fails with FAILED_PRECONDITION and creates
        // nothing on the backend.
        run(List.of(new DocumentWrite(2, "rooms/none", Map.of("n", 1), null)), 16);
        assertEquals(FAILED_PRECONDITION, ((FirebaseFirestoreException) reply.error).code);
        assertFalse(backend.documents.containsKey(new DocKey("rooms/none")));
        // Write type 0 reaches reply.error as a NullPointerException.
        run(List.of(new DocumentWrite(0, "rooms/a", Map.of("n", 1), null)), 16);
        assertTrue(reply.error instanceof NullPointerException);
    }

    @Test
    public void indexManagerOfAPersistentCache() throws Exception {
        FirebaseFirestore f = firestore(new PersistentCache());
        // Kind 17 with a persistent cache runs directly on the test thread, and the queued store
        // work completes only after drain.
        new DispatchTask(app, IndexRequest.ENABLE, reply, 17).run();
        IndexManager manager = f.getM();
        LocalStore store = f.getK().getClient().localStore;
        drain(f);
        assertTrue(store.indexAutoCreation);
        // An index is added by hand so that DELETE_ALL has something to remove.
        store.fieldIndexes.add("rooms");
        new DispatchTask(app, IndexRequest.DISABLE, reply, 17).run();
        new DispatchTask(app, IndexRequest.DELETE_ALL, reply, 17).run();
        drain(f);
        // The same index manager object must survive ENABLE, DISABLE and DELETE_ALL.
        assertSame(manager, f.getM());
        assertFalse(store.indexAutoCreation);
        assertTrue(store.fieldIndexes.isEmpty());
        assertTrue(reply.ok);
    }

    @Test
    public void indexRequestOnAMemoryCacheIsOnlyLogged() {
        FirebaseFirestore f = firestore(new CacheSettings());
        // With a memory cache there is no index manager; the request writes one log line under the
        // plugin's tag and still replies success.
        new DispatchTask(app, IndexRequest.ENABLE, reply, 17).run();
        assertNull(f.getM());
        assertEquals(1, ShadowLog.getLogsForTag("FlutterFirestorePlugin").size());
        assertTrue(reply.ok);
    }

    @Test
    public void snapshotsQueriesAndReadsAreMadeFromLookups() throws Exception {
        FirebaseFirestore f = firestore(null);
        DocumentReference ref = f.d("rooms/a");
        DocumentRecord found = new DocumentRecord(ref.getA(), new RecordVersion(3), Map.of("n", 1), true);
        DocumentRecord missing = new DocumentRecord(new DocKey("rooms/b"), RecordVersion.NONE, null, false);
        // Kind 16 over a reference turns a looked-up record into a snapshot marked as from cache;
        // the record built with its last flag true yields pending writes.
        DocumentSnapshot s = (DocumentSnapshot) new CallbackDispatcher(ref, 16).then(Tasks.forResult(found));
        assertTrue(s.getDocument() == found && s.isFromCache() && s.getHasPendingWrites());
        // A null lookup still gives a snapshot, one with no document but carrying the reference's
        // own key.
        s = (DocumentSnapshot) new CallbackDispatcher(ref, 16).then(Tasks.forResult(null));
        assertTrue(s.getDocument() == null && s.getKey() == ref.getA() && s.isFromCache());

        QuerySpec spec = new QuerySpec("rooms", null, List.of(), List.of(), -1, 0, null, null);
        // Kind 17 over the instance wraps a QuerySpec in a Query bound to that instance, and turns
        // a null spec into null.
        Query q = (Query) new CallbackDispatcher(f, 17).then(Tasks.forResult(spec));
        assertTrue(q.a == spec && q.getFirestore() == f);
        assertNull(new CallbackDispatcher(f, 17).then(Tasks.forResult(null)));

        // Kind 18 over a Transaction expects exactly one record: found gives a non-cache snapshot,
        // missing gives an empty one with its key, two records raise AssertionError, and a failed
        // lookup rethrows the very same exception.
        CallbackDispatcher get = new CallbackDispatcher(new Transaction(f), 18);
        s = (DocumentSnapshot) get.then(Tasks.forResult(List.of(found)));
        assertTrue(s.getDocument() == found && !s.isFromCache() && s.getFirestore() == f);
        s = (DocumentSnapshot) get.then(Tasks.forResult(List.of(missing)));
        assertTrue(s.getDocument() == null && s.getKey().equals(missing.key));
        assertThrows(AssertionError.class, () -> get.then(Tasks.forResult(List.of(found, missing))));
        Exception failure = new Exception("lookup failed");
        assertSame(failure, assertThrows(Exception.class, () -> get.then(Tasks.forException(failure))));

        StoreTransaction tx = new StoreTransaction();
        Task<Object> read = Tasks.forResult(List.of(found, missing));
        // Kind 20 returns the task it was given and records each key's read version, with
        // RecordVersion.NONE for the missing document.
        assertSame(read, new CallbackDispatcher(tx, 20).then(read));
        assertEquals(Map.of(found.key, found.version, missing.key, RecordVersion.NONE), tx.getReadVersions());

        TaskCompletionSource<Object> ok = new TaskCompletionSource<>(), failed = new TaskCompletionSource<>();
        // Kind 19 copies a task's outcome into the completion source: a result as its result, a
        // failure as the same exception object.
        new CallbackDispatcher(ok, 19).then(Tasks.forResult("v"));
        new CallbackDispatcher(failed, 19).then(Tasks.forException(failure));
        assertEquals("v", ok.getTask().getResult());
        assertSame(failure, failed.getTask().getException());
    }

    @Test
    public void aChangedVersionAbortsTheTransaction() {
        CallbackDispatcher read = new CallbackDispatcher(new StoreTransaction(), 20);
        DocKey key = new DocKey("rooms/a");
        List<DocumentRecord> v1 = List.of(new DocumentRecord(key, new RecordVersion(1), Map.of(), false));
        // Reading the same key twice at version 1 is accepted; the later read of that key at
        // version 2 throws ABORTED.
        read.then(Tasks.forResult(v1));
        read.then(Tasks.forResult(v1));
        FirebaseFirestoreException e = assertThrows(FirebaseFirestoreException.class, () -> read.then(
                Tasks.forResult(List.of(new DocumentRecord(key, new RecordVersion(2), Map.of(), false)))));
        assertEquals(ABORTED, e.code);

        List<DocumentRecord> gone = List.of(new DocumentRecord(new DocKey("rooms/gone"), new RecordVersion(3), null, false));
        // rooms/gone, a record with null data at version 3, read twice in a row, must not throw.
        read.then(Tasks.forResult(gone));
        read.then(Tasks.forResult(gone));
    }
}
