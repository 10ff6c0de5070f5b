/*
 * Drives a FirestoreClient wired to an in-memory backend through its local-store jobs: writes
 * (kind 11), bundle loading (kind 9), named-query lookup (kind 10), target allocation (kind 12)
 * and SQLite row decoding. The instance initializer appends each change the sync engine emits to
 * emitted, and load() appends each BundleLoadProgress to progress, so tests assert on the order
 * and contents of those lists. Bundle text is built from length-prefixed JSON elements produced by
 * el().
 */
package localstore;

import static com.google.firebase.firestore.FirebaseFirestoreException.Code.*;
import static org.junit.Assert.*;

import android.database.MatrixCursor;
import app.firebase.adapters.*;
import backend.FirestoreBackend;
import bundles.BundleStreamReader;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.firestore.FirebaseFirestoreException;
import firestorecore.FirestoreClient;
import java.io.ByteArrayInputStream;
import java.util.*;
import kotlin.Unit;
import local.*;
import model.*;
import mutations.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import plugin.firebase.tasks.DispatchTask;
import sync.*;
import unnamed.CallbackDispatcher;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreJobsTest {
  final FirestoreBackend backend = new FirestoreBackend();
  final FirestoreClient client = new FirestoreClient(backend);
  final LocalStore store = client.localStore;
  final DocKey a = key("a"), b = key("b"), c = key("c");
  final List<Object> emitted = new ArrayList<>(), progress = new ArrayList<>();
  boolean closed;
  { client.syncEngine.setCallback(ch -> { emitted.add(ch); return Unit.INSTANCE; }); }

  static DocKey key(String id) { return new DocKey("rooms/" + id); }

  /**
   * Prefixes the text with its length and swaps single quotes for double ones; measuring before
   * the swap is fine because each quote is replaced by one character. For example, el("{}") gives
   * "2{}".
   */
  static String el(String json) { return json.length() + json.replace('\'', '"'); }

  /**
   * NQ is the named-query element; DOCS adds rooms/a (n=1, updateTime 4) and a metadata-only entry
   * saying rooms/b does not exist, so a load reports two documents.
   */
  static final String NQ = el("{'namedQuery':{'name':'q','bundledQuery':{'path':'rooms','limit':2,'limitType':1}}}"),
    DOCS = NQ + el("{'document':{'name':'rooms/a','fields':{'n':1},'updateTime':4}}")
      + el("{'documentMetadata':{'name':'rooms/b','exists':false}}");

  /**
   * The metadata must state the bundle's own total length, yet writing that number changes the
   * length. So the loop starts with totalBytes 0, builds the string, and retries with its length
   * until a pass's length equals the n written into it.
   */
  static String bundle() {
    for (int n = 0; ; ) {
      String s = el("{'metadata':{'id':'x','createTime':5,'totalDocuments':2,'totalBytes':" + n + "}}") + DOCS;
      if (s.length() == n) return s;
      n = s.length();
    }
  }

  static final int N = bundle().length();

  /**
   * Expected progress with two total documents and N total bytes; the state argument is passed
   * through as the tests observe it.
   */
  static BundleLoadProgress p(int docs, long bytes, int state) { return new BundleLoadProgress(docs, 2, bytes, N, null, state); }

  static Object code(TaskCompletionSource<?> s) { return ((FirebaseFirestoreException) s.getTask().getException()).code; }

  /**
   * Runs kind 9 synchronously; the overridden close sets closed, letting tests check that the
   * stream is closed after both success and a parse failure.
   */
  BundleLoadTask load(String bundle) {
    BundleLoadTask task = new BundleLoadTask();
    task.getListeners().add(progress::add);
    new DispatchTask(client, new BundleStreamReader(new ByteArrayInputStream(bundle.getBytes()) {
      public void close() { closed = true; }
    }), task, 9).run();
    return task;
  }

  static DocumentRecord rec(DocKey k, long v, Map<String, Object> data) { return new DocumentRecord(k, new RecordVersion(v), data, false); }

  Map<DocKey, DocumentRecord> local(DocKey... keys) { return store.localDocuments.getDocuments(Set.of(keys)); }

  TaskCompletionSource<Void> write(DocumentMutation... ms) {
    TaskCompletionSource<Void> done = new TaskCompletionSource<>();
    // The mutations go in as one batch, and done completes when the backend acknowledges or
    // rejects it.
    new DispatchTask(client, List.of(ms), done, 11).run();
    return done;
  }

  @Test public void writeIsAcknowledgedOrRejected() {
    write(new SetOperation(a, Map.of("n", 1), null), new SetOperation(c, Map.of(), null));
    // With the network off, the second batch stays queued locally while its effects are already
    // visible in the local view.
    client.syncEngine.remoteStore.networkEnabled = false;
    TaskCompletionSource<Void> done = write(new PatchOperation(a, Map.of("m.x", 2), WriteCondition.exists(true)),
        new SetOperation(key("d"), Map.of("k", 1), null), new DeleteOperation(c, WriteCondition.none));
    Map<DocKey, DocumentRecord> view = local(a, c, key("d"));
    // The dotted patch path m.x becomes a nested map next to the existing n.
    assertEquals(Map.of("n", 1, "m", Map.of("x", 2)), view.get(a).data);
    assertEquals(Map.of("k", 1), view.get(key("d")).data);
    assertTrue(view.get(c).isMissing());
    assertEquals(view, emitted.get(2));
    // The pending batch's completion source is kept as the anonymous user's callback at index 2.
    assertSame(done, client.syncEngine.userCallbacks.get("anonymous").get(2));
    // Re-enabling sends the queued batch, which completes done and empties the mutation queue.
    client.syncEngine.remoteStore.enableNetwork();
    assertTrue(done.getTask().isSuccessful() && store.mutationQueue.batches.isEmpty());
    assertEquals(backend.documents.get(a), local(a).get(a));
    // A delete that requires rooms/b to exist fails with FAILED_PRECONDITION.
    assertEquals(FAILED_PRECONDITION, code(write(new DeleteOperation(b, WriteCondition.exists(true)))));
  }

  @Test public void rejectBatch() {
    write(new SetOperation(a, Map.of("n", 1), null));
    client.syncEngine.remoteStore.networkEnabled = false;
    write(new PatchOperation(a, Map.of("n", 2), WriteCondition.none), new SetOperation(b, Map.of(), null));
    // Rejecting the batch held offline returns the restored documents: rooms/a back at version 1
    // with n=1, and rooms/b as a version-0 record with null data; its overlays are removed as
    // well.
    assertEquals(Map.of(a, rec(a, 1, Map.of("n", 1)), b, rec(b, 0, null)), new DispatchAdapter(store, 2).get());
    assertTrue(store.overlayCache.getOverlays().isEmpty());
  }

  @Test public void rejectUnknownBatch() {
    // With no queued batch at all, this rejection throws AssertionError.
    assertThrows(AssertionError.class, () -> new DispatchAdapter(store, 3).get());
  }

  @Test public void loadBundle() {
    BundleLoadTask task = load(bundle());
    // The first report comes before anything is read; the second comes after metadata and named
    // query, at N minus DOCS plus NQ bytes.
    assertEquals(List.of(p(0, 0, 2), p(0, N - DOCS.length() + NQ.length(), 2)), progress.subList(0, 2));
    // After both documents, the fourth report shows 2 documents and all N bytes, and the task's
    // final result repeats this with state 3; one change holding both documents is emitted.
    assertEquals(p(2, N, 2), progress.get(3));
    assertEquals(p(2, N, 3), task.getSource().getTask().getResult());
    assertTrue(closed && store.getBundles().containsKey("x"));
    assertEquals(List.of(Map.of(a, rec(a, 4, Map.of("n", 1)), b, rec(b, 0, null))), emitted);
  }

  @Test public void bundleAlreadyLoaded() {
    load(bundle());
    // The cache is emptied by hand so a second load that wrote documents would be visible.
    store.localDocuments.documentCache.docs.clear();
    progress.clear();
    // A repeat load of bundle id x still succeeds, reports only the final progress and writes no
    // documents.
    assertTrue(load(bundle()).getSource().getTask().isSuccessful());
    assertEquals(List.of(p(2, N, 3)), progress);
    assertTrue(store.localDocuments.documentCache.docs.isEmpty());
  }

  @Test public void malformedBundle() {
    // Input that is not a well-formed length-prefixed element fails with INVALID_ARGUMENT, and the
    // stream is still closed.
    assertEquals(INVALID_ARGUMENT, code(load("12x{}").getSource()));
    assertTrue(closed);
  }

  @Test public void namedQuery() {
    load(bundle());
    TaskCompletionSource<QuerySpec> found = new TaskCompletionSource<>(), unknown = new TaskCompletionSource<>();
    // Kind 10 finds "q" from the loaded bundle as a query with limit 2 and limit type 1; the
    // unknown "p" completes with null.
    new DispatchTask(client, "q", found, 10).run();
    new DispatchTask(client, "p", unknown, 10).run();
    assertEquals(new QuerySpec("rooms", null, List.of(), List.of(), 2, 1, null, null), found.getTask().getResult());
    assertNull(unknown.getTask().getResult());
  }

  @Test public void allocateTargets() {
    TargetSpec t = new TargetSpec("rooms", null, List.of(), List.of(), -1, null, null);
    // Repeated allocations of the same spec get ids 2, 4 and 6, each stamped with the current
    // SqlitePersistence sequence and LISTEN purpose, and stored in the target cache as that same
    // object.
    for (int id = 2; id <= 6; id += 2) {
      LocalStore.TargetAllocation al = new LocalStore.TargetAllocation();
      new DispatchTask(store, al, t, 12).run();
      assertEquals(new TargetRecord(t, id, SqlitePersistence.sequence, TargetPurpose.LISTEN), al.getTargetData());
      assertSame(al.getTargetData(), store.getTargetCache().getTargets().get(id));
    }
  }

  @Test public void decodeRows() {
    SqliteStore sql = new SqliteStore();
    DocumentRecord doc = rec(a, 7, Map.of("m", Map.of("x", 1)));
    byte[] blob = "{\"name\":\"rooms/a\",\"fields\":{\"m\":{\"x\":1}},\"updateTime\":7}".getBytes();
    MatrixCursor rows = new MatrixCursor(new String[]{"i", "b"});
    // Row one has the length in column i and the blob in b; row two swaps them, so each reader is
    // checked against its own column.
    rows.addRow(new Object[]{blob.length, blob});
    rows.addRow(new Object[]{blob, blob.length});
    rows.moveToFirst();
    // On row one the adapter decodes the blob into the document, and both FeatureFunction readers
    // return the length as a long.
    assertEquals(doc, new DispatchAdapter(sql, 1).apply(rows));
    assertEquals((long) blob.length, new FeatureFunction(4).apply(rows));
    assertEquals((long) blob.length, new FeatureFunction(5).apply(rows));
    rows.moveToNext();
    // On row two the dispatcher decodes the blob from the other column.
    assertEquals(doc, new CallbackDispatcher(sql, 3).apply(rows));
  }
}
