/*
 * Robolectric tests drive auth plugin handlers through CallbackDispatcher and DispatchAdapter,
 * chosen by kind, and read their replies from the sent list. They cover the token bridge, ID token
 * lookup on a worker thread, multi-factor sign-in resolution, TOTP URL building and App Check
 * token mapping.
 */
package authplugin;

import static org.junit.Assert.*;

import app.firebase.adapters.DispatchAdapter;
import appcheck.TokenFetcher;
import auth.*;
import authtoken.TokenResult;
import com.google.android.gms.tasks.*;
import com.google.firebase.auth.*;
import firebasecore.CoreApp;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import plugin.firebase.tasks.DispatchTask;
import tokens.TokenProviderBridge;
import unnamed.CallbackDispatcher;

@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {
    /**
     * The static counter gives each test instance its own app name.
     */
    static int n;
    CoreApp app = CoreApp.initialize("auth" + n++, Map.of());
    FirebaseAuth auth = FirebaseAuth.getInstance(app);
    FirebaseUser user = new FirebaseUser("ann@x.io", "phone", Map.of("r", 1), app);
    /**
     * Collects every reply, success values and errors alike, in arrival order.
     */
    List<Object> sent = new ArrayList<>();
    TokenProviderBridge bridge = new TokenProviderBridge();

    Object last() {
        // Idling the main looper first lets replies posted there reach sent before the last one is
        // read; an empty list throws.
        ShadowLooper.idleMainLooper();
        return sent.get(sent.size() - 1);
    }

    void call(Object host, int kind, Object... args) {
        // Arguments go in as a mutable ArrayList, and each reply is appended to sent.
        new CallbackDispatcher(host, kind).handleMethodCall(new ArrayList<>(Arrays.asList(args)), sent::add);
    }

    Object idToken(Boolean f) throws Exception {
        // Runs the kind-14 token task on its own thread, passing f through; the task is joined and
        // the looper idled so a reply posted to the main thread is collected too.
        Thread t = new Thread(new DispatchTask(new AuthMessages.AuthApp(app.name), new AuthMessages.Reply() {
            public void success(Object v) { sent.add(v); }
            public void error(Throwable e) { sent.add(e); }
        }, f, 14));
        t.start();
        t.join();
        return last();
    }

    @Test public void tokenSourceThenAuthTokens() {
        new CallbackDispatcher(bridge, 0).onSessionReady(() -> auth);
        // Installing the session source through kind 0 is expected to refresh exactly once, so
        // tokenCounter reads 1.
        assertEquals(1, bridge.tokenCounter);
        auth.signIn(user);
        // Kind 1 is expected to yield the signed-in user's token from auth, not the old value
        // passed in, once the looper has run.
        Task t = (Task) new DispatchAdapter(bridge, 1).then(Tasks.forResult(new TokenResult("old", 0, null, null)));
        ShadowLooper.idleMainLooper();
        assertEquals(auth.m(user, false).getResult().token, t.getResult());
        Exception e = new Exception();
        DispatchAdapter a = new DispatchAdapter(bridge, 2);
        // Kind 2 unwraps a successful token result to its string and passes an input failure
        // through as the same exception.
        assertEquals("t", ((Task) a.then(Tasks.forResult(new TokenResult("t", 0, null, null)))).getResult());
        assertSame(e, ((Task) a.then(Tasks.forException(e))).getException());
    }

    @Test public void idToken() throws Exception {
        auth.signIn(user);
        Map<?, ?> m = (Map<?, ?>) idToken(false);
        // The reply map carries the claims and sign-in provider given to FirebaseUser.
        assertEquals(List.of(Map.of("r", 1), "phone"), List.of(m.get("claims"), m.get("signInProvider")));
        // A forced refresh must produce a token that differs from the unforced one.
        assertNotEquals(m.get("token"), ((Map<?, ?>) idToken(true)).get("token"));
    }

    @Test public void idTokenWithoutUserFails() throws Exception {
        // With no signed-in user, the reply is an AuthErrors with code no-current-user instead of
        // a map.
        assertEquals("no-current-user", ((AuthErrors) idToken(false)).code);
    }

    @Test public void resolveSignIn() {
        // Resolver r holds credential v/1, while assertion a carries v/2, so resolving through a
        // is expected to fail.
        ResolverRegistry.resolvers.put("r", new SignInResolver(user, new Credential("v", "1")));
        ResolverRegistry.assertions.put("a", new CredentialAssertion(new Credential("v", "2")));
        // Kind 27 takes a resolver id, a credential and an assertion id; a matching credential
        // replies with the user in a list and makes it the current user.
        call(new AuthApi.ResolverHost() {}, 27, "r", new AuthApi.CredentialMessage("v", "1"), null);
        assertEquals(List.of(user), last());
        assertSame(user, auth.getCurrentUser());
        call(new AuthApi.ResolverHost() {}, 27, "r", null, "a");
        // Errors come back as lists of code, message and details.
        assertEquals(Arrays.asList("unknown", "Invalid verification code", null), last());
    }

    @Test public void resolveUnknownResolver() {
        call(new AuthApi.ResolverHost() {}, 27, "x", null, null);
        // An unregistered resolver id gives the Resolver not found error.
        assertEquals(Arrays.asList("unknown", "Resolver not found", null), last());
    }

    @Test public void totpUrl() {
        // Secret K with SHA1, 6 digits and a 30-second period must appear verbatim in the URL
        // query.
        SecretRegistry.secrets.put("s", new Secret("K", "SHA1", 6, 30, user));
        String q = "?secret=K&issuer=%s&algorithm=SHA1&digits=6&period=30";
        call(new AuthApi.SecretHost() {}, 99, "s", "bob", "Acme");
        // With an account and an issuer given, the label is issuer:account and the query repeats
        // the issuer.
        assertEquals(List.of("otpauth://totp/Acme:bob" + String.format(q, "Acme")), last());
        call(new AuthApi.SecretHost() {}, 99, "s", null, "Acme");
        // A null account is expected to fall back to the user's email, with the app name replacing
        // the given issuer in both label and query.
        assertEquals(List.of("otpauth://totp/" + app.name + ":ann@x.io" + String.format(q, app.name)), last());
    }

    @Test public void appCheckToken() {
        CallbackDispatcher d = new CallbackDispatcher(new TokenFetcher(), 23);
        // Kind 23 maps a token result to its token string.
        assertEquals("t", d.then(new tokenapi.TokenResult("t", null)).getResult());
        Task<Object> t = d.then(new tokenapi.TokenResult(null, new Exception("quota")));
        // An error result maps to a null token instead of a failed task, and the error text is
        // logged under AppCheckTokens.
        assertNull(t.getResult());
        assertTrue(ShadowLog.getLogsForTag("AppCheckTokens").get(0).msg.contains("quota"));
    }
}
