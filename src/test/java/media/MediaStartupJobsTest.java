/*
 * Checks small media, scheduling and startup jobs by routing their calls into got. rec() builds a
 * dynamic proxy for a listener interface that appends each call's arguments, or the method name
 * for a no-argument call, so tests compare the flat sequence of values a job passed on. The
 * startup and emoji tests rely on Robolectric's package manager, main looper and log shadows,
 * polling until asynchronous work has run.
 */
package media;

import static java.util.List.of;
import static org.junit.Assert.*;

import analytics.AnalyticsListener;
import android.content.*;
import android.content.pm.*;
import android.os.Bundle;
import android.util.Pair;
import androidx.emoji2.text.*;
import app.firebase.adapters.FeatureFunction;
import app.startup.ContextTask;
import collections.*;
import drm.SessionEventListener;
import entries.Entry;
import eventstore.EventStore;
import format.TrackFormat;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import playback.*;
import plugin.firebase.tasks.DispatchTask;
import renderer.RendererEvents;
import scheduling.*;
import selection.TrackSelector;
import source.*;
import unnamed.CallbackDispatcher;

@RunWith(RobolectricTestRunner.class)
public class MediaStartupJobsTest {
  /**
   * Copy-on-write because the emoji job can report from a pool thread while the test reads the
   * list.
   */
  final List<Object> got = new CopyOnWriteArrayList<>();
  final Context app = RuntimeEnvironment.getApplication();

  // records each call's arguments (its name when it has none)
  <T> T rec(Class<T> c) {
    // Returning null suits void and object returns; a proxied method returning a primitive would
    // throw NullPointerException.
    return (T) Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, (o, m, a) -> {
      got.addAll(a == null ? of(m.getName()) : Arrays.asList(a));
      return null;
    });
  }

  @Test public void playerEvents() {
    Object a = new AudioSettings(), m = new MediaInfo(), d = new DeviceState(), t = new TrackList();
    PlayerImpl p = new PlayerImpl(new MediaInfo());
    Object c = p.new ComponentListener();
    p.mediaInfo = new MediaInfo();
    // Each source dispatches to the recording listener with its kind; the component listener
    // passes the player's current mediaInfo, which is why the replacement made just before must be
    // what appears in got.
    for (Object[] e : new Object[][] {{a, 3}, {m, 5}, {c, 6}, {d, 7}, {t, 0}}) new CallbackDispatcher(e[0], (int) e[1]).invoke(rec(Player.Listener.class));
    assertEquals(of(a, m, p.mediaInfo, d, t), got);
  }

  @Test public void sourceAndRendererEvents() {
    Object fw = new SourceEvents.Forwarder(new SourceEvents(rec(SourceEvents.Listener.class)));
    MediaSourceSpec.PeriodId p = new MediaSourceSpec.PeriodId();
    Object tl = new Object(), e = new Exception(), ld = new LoadData(), f = new TrackFormat(), r = new ReuseEvaluation();
    new DispatchTask(new QueueTracker(rec(QueueTracker.Listener.class)), new MediaSourceHolder.Entry(tl), p, 2).run();
    new DispatchTask(fw, Pair.create(1, p), e, 3).run();
    new DispatchTask(fw, Pair.create(2, p), ld, 4).run();
    new DispatchTask(new SessionEventListener.Dispatcher(3, p), rec(SessionEventListener.class), e, 5).run();
    new DispatchTask(new RendererEvents.Dispatcher(rec(RendererEvents.class)), f, r, 7).run();
    // QueueTracker gives the entry's timeline and period; the forwarder prefixes each event with
    // the pair's int and period; the session dispatcher passes its 3, period and error; the
    // renderer dispatcher passes format and reuse evaluation.
    assertEquals(of(tl, p, 1, p, e, 2, p, ld, 3, p, e, f, r), got);
  }

  @Test public void trackSlots() {
    TrackGroup g = new TrackGroup(new TrackFormat(), new TrackFormat());
    // One output entry per format in the group; entry 1 holds the group, track index 1 and support
    // 3, taken from position 1 of the array.
    RegularFrozenList out = new CallbackDispatcher(new TrackSelector.Parameters(), 0).buildSlotOutput(0, g, new int[] {4, 3});
    TrackSelector.TrackEntry e = (TrackSelector.TrackEntry) out.get(1);
    assertEquals(of(2, g, 1, 3), of(out.size(), e.group, e.track, e.support));
    FrozenList.Builder<Entry> b = new FrozenList.Builder<>();
    Entry x = new Entry();
    // The accepting dispatcher appends the entry to the builder.
    new CallbackDispatcher(b, 0).accept(x);
    assertEquals(of(x), b.build());
  }

  @Test public void analytics() {
    new FeatureFunction(7).invoke(rec(AnalyticsListener.class));
    // Two calls reached the listener: onDiscontinuity with no arguments, then a call with the
    // single argument 7.
    assertEquals(of("onDiscontinuity", 7), got);
  }

  @Test public void backgroundTasks() {
    EventStore s = new EventStore(60_000);
    long now = System.currentTimeMillis();
    kotlin.Pair<Object, Long> old = new kotlin.Pair<>("a", now - 70_000);
    s.events.addAll(of(old, new kotlin.Pair<>("b", now), new kotlin.Pair<>("b", now)));
    // With a 60-second window, only the event 70 seconds old is returned as expired by kind 12.
    assertEquals(of(old), new CallbackDispatcher(s, 12).runDeferred());
    new CallbackDispatcher(new RescheduleTask(s, (c, n) -> got.add(c + ":" + n)), 0).runDeferred();
    // The reschedule callback fires once, with b and 1, for the two remaining b events.
    assertEquals(of("b:1"), got);
    UploadRunner u = new UploadRunner();
    u.metrics.put("dropped", 2L);
    new CallbackDispatcher(u, 13).runDeferred();
    // Kind 13 leaves the upload metrics empty.
    assertTrue(u.metrics.isEmpty());
  }

  @Test public void startup() throws Exception {
    ApplicationInfo info = app.getApplicationInfo();
    info.sourceDir = "/data/app/base.apk";
    info.metaData = new Bundle();
    info.metaData.putInt("com.google.android.gms.version", 12451000);
    new ContextTask(app, 0).run();
    new ContextTask(app, 1).run();
    // Polls for up to 500 rounds of 10 ms, idling the main looper each round so work posted by
    // both tasks gets to run.
    for (int i = 0; i < 500 && !logged(); i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    assertTrue(logged());
  }

  static boolean logged() {
    String l = ShadowLog.getLogs().toString();
    return l.contains("Installing profile for") && l.contains("Play services error 9");
  }

  @Test public void installOffMainThreadThrows() {
    Future<?> f = Executors.newSingleThreadExecutor().submit(new ContextTask(app, 1));
    // Kind 1 off the main thread throws IllegalStateException, which the Future wraps in
    // ExecutionException.
    assertTrue(assertThrows(ExecutionException.class, f::get).getCause() instanceof IllegalStateException);
  }

  /**
   * Receives the emoji job's outcome: b gets the resolved ProviderInfo, whose authority is
   * recorded, and a gets a failure, whose message is recorded.
   */
  final d_2.h_2 handler = new d_2.h_2() {
    public void b(Object m) { got.add(((ProviderInfo) m).authority); }
    public void a(Throwable t) { got.add(t.getMessage()); }
  };
  final ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);

  @Test public void emojiLoads() throws Exception {
    ResolveInfo ri = new ResolveInfo();
    ri.providerInfo = new ProviderInfo();
    ri.providerInfo.authority = "fonts";
    Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), ri);
    new DispatchTask(new EmojiCompatInitializer.c_2(app), handler, pool, 0).run();
    // The job shuts the pool down after reporting; awaitTermination returns true only once a
    // shut-down pool has finished.
    assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
    assertEquals(of("fonts"), got);
  }

  @Test public void emojiWithoutFontProvider() {
    // With no matching provider, the failure message is reported synchronously and the pool is
    // shut down.
    new DispatchTask(new EmojiCompatInitializer.c_2(app), handler, pool, 0).run();
    assertEquals(of("EmojiCompat font provider not available on this device."), got);
    assertTrue(pool.isShutdown());
  }
}
