/*
 * Checks WebView plugin jobs through DispatchAdapter, each built from an API object and an int
 * kind. call() feeds a channel argument list in and captures the single reply: a one-element list
 * holding null on success, or [exception class, message, details] on failure. ok() asserts the
 * success form. Host APIs share objects through an InstanceRegistry keyed by long ids.
 */
package webview;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.*;
import android.widget.FrameLayout;
import app.firebase.adapters.DispatchAdapter;
import app.firebase.adapters.FeatureFunction;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final List<Object> got = new ArrayList<>();

    Object call(Object api, int kind, Object... args) {
        List<Object> r = new ArrayList<>();
        // The arguments go in as a mutable ArrayList, and exactly one reply must come back.
        new DispatchAdapter(api, kind).handleChannelCall(new ArrayList<>(Arrays.asList(args)), r::add);
        assertEquals(1, r.size());
        return r.get(0);
    }

    void ok(Object api, int kind, Object... args) {
        assertEquals(Arrays.asList((Object) null), call(api, kind, args));
    }

    @Test
    public void dialogsAreAnswered() {
        for (String text : new String[] {"a", "", null}) {
            JsPromptResult prompt = new JsPromptResult(r -> {});
            // Kind 21 confirms a prompt with any non-null text, including the empty string, and
            // cancels on null.
            new DispatchAdapter(prompt, 21).handleResult(text);
            assertEquals(text != null, prompt.getResult());
            assertEquals(text, prompt.getStringResult());
        }
        JsResult alert = new JsResult(r -> {});
        // Kind 1 confirms an alert even when the handled value is null.
        new DispatchAdapter(alert, 1).handleResult(null);
        assertTrue(alert.getResult());
    }

    @Test
    public void repliesAreRelayed() {
        // Each callback is relayed with null, whatever value is handled.
        new DispatchAdapter((CompletionCallback) got::add, 7).handleResult(1);
        new DispatchAdapter((DoneCallback) got::add, 9).handleResult(1);
        new DispatchAdapter((WebViewApi.ViewFlutterApi.Reply) got::add, 20).handleResult(1);
        assertEquals(Arrays.asList(null, null, null), got);
        // Each of these handlers only has to accept a null result without throwing.
        for (int k = 0; k < 20; k++) new FeatureFunction(k).handleResult(null);
        new DispatchAdapter(new FeatureFunction(2), 13).handleResult(null);
        new DispatchAdapter(new FeatureFunction(9), 15).handleResult(null);
        new DispatchAdapter(new ResultObserver() {}, 17).handleResult(null);
    }

    @Test
    public void hostCallsUseTheRegistry() {
        PluginState state = new PluginState();
        InstanceRegistry reg = state.registry;
        // Kind 8 creates a Client and stores it under id 1.
        ok(new ClientHostApiImpl(reg, this, null), 8, 1);
        assertTrue(reg.getInstance(1L) instanceof ClientHostApiImpl.Client);
        Handler handler = new Handler(ctx.getMainLooper());
        // Kind 14 stores under id 2 a channel holding the given name and exactly this handler.
        ok(new JavaScriptChannelHostApiImpl(reg, handler, this, null), 14, 2L, "ch");
        JavaScriptChannel channel = (JavaScriptChannel) reg.getInstance(2L);
        assertEquals("ch", channel.channelName);
        assertSame(handler, channel.handler);
        assertEquals(Arrays.asList("flutter_assets/a.png"),
                call(new AssetHostApiImpl(new AssetLookup.BindingLookup(new embedding.Plugin.Binding())), 10, "a.png"));
        reg.addInstance(new PermissionRequest() {
            public Uri getOrigin() { return null; }
            public String[] getResources() { return null; }
            public void grant(String[] r) {}
            public void deny() { got.add("denied"); }
        }, 3L);
        // Kinds 16 and 18 look up ids 3 and 4 and call deny and deleteAllData, which record into
        // got.
        ok(new PermissionRequestHostApiImpl(reg), 16, 3);
        reg.addInstance(new WebStorage() {
            public void deleteAllData() { got.add("deleted"); }
        }, 4L);
        ok(new WebStorageHostApiImpl(reg), 18, 4);
        WebSettings settings = new WebView(ctx).getSettings();
        reg.addInstance(settings, 5L);
        // Kind 99 applies the flag to the settings registered under id 5, enabling JavaScript.
        ok(new SettingHostApiImpl(reg), 99, 5, true);
        assertTrue(settings.getJavaScriptEnabled());
        // Kind 12 clears the registry, so id 1 no longer resolves.
        ok(new plugin.RegistryClearer(state), 12);
        assertNull(reg.getInstance(1L));
        assertEquals(Arrays.asList("denied", "deleted"), got);
    }

    @Test
    public void unknownIdGivesErrorReply() {
        // An id that is not registered comes back as a NullPointerException reply with no message
        // or details.
        Object error = call(new PermissionRequestHostApiImpl(new InstanceRegistry()), 16, 7);
        assertEquals(Arrays.asList(NullPointerException.class.getName(), null, null), error);
    }

    @Test
    public void messagesAreForwarded() {
        // The message is passed through unchanged.
        new DispatchAdapter(new plugin.MessageForwarder(got::add), 0).forwardMessage("hi");
        assertEquals(Arrays.asList("hi"), got);
    }

    @Test
    public void focusIsFound() {
        FrameLayout parent = new FrameLayout(ctx);
        View child = new View(ctx);
        child.setFocusableInTouchMode(true);
        parent.addView(child);
        FeatureFunction f = new FeatureFunction(0);
        // isFocused is false before any focus, then true for the focused view and for its parent
        // that contains it.
        assertFalse(f.isFocused(parent));
        child.requestFocus();
        assertTrue(f.isFocused(child) && f.isFocused(parent));
    }
}
