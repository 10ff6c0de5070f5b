/*
 * Tests Messaging, core app, Functions and keyboard jobs against a MessagingPlugin whose channel
 * records each outgoing call as a [method, args, reply] list in sent. ok and bad are completion
 * sources for the success and failure paths. Some jobs finish asynchronously, so tests idle the
 * main looper or wait on a future before asserting.
 */
package messaging;

import static java.util.Arrays.asList;
import static java.util.List.of;
import static org.junit.Assert.*;

import android.view.KeyEvent;
import app.firebase.adapters.DispatchAdapter;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.TopicService;
import com.sun.net.httpserver.HttpServer;
import firebasecore.*;
import functionsplugin.FunctionsPlugin;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import keyboard.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import plugin.firebase.tasks.DispatchTask;
import push.PushMessage;
import topics.TopicSubscriber;
import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class MessagingCoreJobsTest {
    List<Object> sent = new ArrayList<>();
    MessagingPlugin plugin = new MessagingPlugin((method, args, reply) -> sent.add(asList(method, args, reply)));
    TaskCompletionSource<Object> ok = new TaskCompletionSource<>(), bad = new TaskCompletionSource<>();

    @Test
    public void pushAndTokenGoToDart() {
        // A push goes out as Messaging#onMessage with messageId, senderId and data; a null token
        // change goes out as Messaging#onTokenRefresh with null arguments.
        new DispatchAdapter(plugin, 0).onChanged(new PushMessage("m", "s", Map.of()));
        new CallbackDispatcher(plugin, 0).onChanged(null);
        assertEquals(of(asList("Messaging#onMessage", Map.of("messageId", "m", "senderId", "s", "data", Map.of()), null),
                asList("Messaging#onTokenRefresh", null, null)), sent);
    }

    @Test
    public void autoInitIsSetOrFails() {
        // Kind 99 replies isAutoInitEnabled with the given flag; a map without the enabled key
        // fails instead.
        new DispatchTask(plugin, Map.of("enabled", false), ok, 99).run();
        new DispatchTask(plugin, Map.of(), bad, 99).run();
        assertEquals(Map.of("isAutoInitEnabled", false), ok.getTask().getResult());
        assertNotNull(bad.getTask().getException());
    }

    @Test
    public void topicUnsubscribeIsSynced() {
        TopicService service = new TopicService();
        service.getTopics().add("t");
        // Unsubscribing t through the subscriber succeeds and removes t from the service's topics.
        assertTrue(new CallbackDispatcher("t", 99).then(new TopicSubscriber(service)).isSuccessful());
        assertEquals(Set.of(), service.getTopics());
    }

    @Test
    public void coreAppsAndCollection() throws Exception {
        CoreApp app = CoreApp.initialize("core", Map.of());
        new DispatchAdapter(new CorePlugin(), 0).handleChannelCall(null, sent::add);
        // The channel reply arrives asynchronously, so the loop idles the main looper until sent
        // fills or about 4.5 seconds (500 rounds of 9 ms) pass.
        for (int i = 0; sent.isEmpty() && i++ < 500; ShadowLooper.idleMainLooper()) Thread.sleep(9);
        assertTrue(((List<?>) ((List<?>) sent.get(0)).get(0)).contains(Map.of("name", "core", "options", Map.of())));
        // Kind 15 sets data collection for the known app; an unknown name fails with
        // IllegalStateException.
        new DispatchTask("core", false, ok, 15).run();
        new DispatchTask("none", true, bad, 15).run();
        assertEquals(false, app.getCollection());
        assertTrue(bad.getTask().getException() instanceof IllegalStateException);
    }

    @Test
    public void functionCallPostsDataOrFails() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The path follows project p, region r and function f; the handler echoes the request body
        // back as the result.
        server.createContext("/p/r/f", x -> {
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write(("{\"result\":" + new String(x.getRequestBody().readAllBytes()) + "}").getBytes());
            x.close();
        });
        server.start();
        CoreApp.initialize("fn", Map.of("projectId", "p"));
        Map<String, Object> args = new HashMap<>(Map.of("appName", "fn", "region", "r", "limitedUseAppCheckToken", false));
        // Without functionName the call fails with IllegalArgumentException.
        new DispatchTask(new FunctionsPlugin(), args, bad, 18).run();
        assertTrue(bad.getTask().getException() instanceof IllegalArgumentException);
        args.putAll(Map.of("functionName", "f", "origin", "http://127.0.0.1:" + server.getAddress().getPort(), "timeout", 5000, "parameters", of(1)));
        // With all fields set, the call posts parameters [1] and replies data [1]; get() waits for
        // the off-thread run to finish.
        CompletableFuture.runAsync(new DispatchTask(new FunctionsPlugin(), args, ok, 18)).get();
        server.stop(0);
        assertEquals(Map.of("data", of(1)), ok.getTask().getResult());
    }

    @Test
    public void keyUpAndItsReply() throws Exception {
        CallbackDispatcher reply = new CallbackDispatcher(new KeyEventResponse(sent::add), 0);
        // Only a handled value of true reports true; an empty object and a null reply both report
        // false.
        reply.onKeyEventReply(new JSONObject("{\"handled\":true}"));
        reply.onKeyEventReply(new JSONObject());
        reply.onKeyEventReply(null);
        // Kind 13 sends a key-up on flutter/keydata with ids 7 and 9, and the event time of 4 ms
        // given as 4000.
        new DispatchTask(new KeySynthesizer(plugin.channel), new KeyTable.KeyPair(7, 9), new KeyEvent(1, 4, 0, 29, 0), 13).run();
        assertEquals(of(true, false, false, asList("flutter/keydata", Map.of("down", false, "physical", 7L, "logical", 9L, "time", 4000L), null)), sent);
    }

    @Test
    public void featureFlagReply() {
        // A toggle's value is replied as a one-element list; a thrown exception becomes [class
        // name, message, null].
        new CallbackDispatcher((FeatureToggle) () -> true, 0).handleMethodCall(null, sent::add);
        new CallbackDispatcher((FeatureToggle) () -> { throw new IllegalStateException("x"); }, 0).handleMethodCall(null, sent::add);
        assertEquals(of(of(true), asList(IllegalStateException.class.getName(), "x", null)), sent);
    }
}
