/*
 * A single callback object that performs one of many behaviours, chosen by the integer kind, on
 * the captured target, so that one class can act as a mapper, task continuation, provider,
 * lifecycle observer, channel handler and several reply types. Each interface method casts target
 * to the type its chosen case expects, so a kind paired with the wrong target throws
 * ClassCastException when it is called. In get() and then(), kind is not a selector but data: a
 * mutation batch id and a token counter snapshot. The WebView channel cases answer with a
 * one-element result list, or with the list from WebViewApi.wrapError if anything throws.
 */
package app.firebase.adapters;

import android.database.Cursor;
import android.os.Handler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebStorage;

import auth.AuthTokenProvider;

import authtoken.TokenResult;

import channel.MessageChannel;
import channel.Reply;

import checks.Assert;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.i;

import embedding.Plugin;

import events.EventStream;

import firebasecore.CoreApi;
import firebasecore.CorePlugin;
import firebasecore.ListReply;

import firestorecore.CoreRunnable;
import firestorecore.FirestoreClient;
import firestorecore.LocalQueryTask;

import futures.Completer;

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import localstore.LocalDocuments;
import localstore.LocalStore;
import localstore.MutationQueue;
import localstore.SqliteStore;

import logging.Logger;

import messaging.MessageMapper;
import messaging.MessagingPlugin;

import mutation.MutationBatch;

import okhttp3.EventListener;

import plugin.MessageForwarder;
import plugin.RegistryClearer;

import push.PushMessage;

import results.ResultRegistry;

import util.Mapper;
import util.Provider;

import webview.AssetHostApiImpl;
import webview.AssetLookup;
import webview.ClientHostApiImpl;
import webview.CompletionCallback;
import webview.DoneCallback;
import webview.InstanceRegistry;
import webview.JavaScriptChannel;
import webview.JavaScriptChannelHostApiImpl;
import webview.PermissionRequestHostApiImpl;
import webview.PluginState;
import webview.ResultObserver;
import webview.ResultSink;
import webview.SettingHostApiImpl;
import webview.WebStorageHostApiImpl;
import webview.WebViewApi;

import work.PendingResult;

/* One callback object for many call sites; {@code kind} selects the behaviour and {@code target} the captured value. */
public final class DispatchAdapter implements
        Mapper,
        Continuation,
        Provider,
        MessageChannel.ResultListener,
        androidx.lifecycle.Observer,
        MessageForwarder.Listener,
        EventStream.Handler,
        ResultRegistry.Listener,
        MessageChannel.MessageHandler,
        WebViewApi.EventFlutterApi.Reply,
        InstanceRegistry.Listener,
        EventListener.Factory
{
    /**
     * Branch selector for handleResult, apply and handleChannelCall. get() reads it as a batch id
     * and then() as the token counter captured when the token was requested.
     */
    public final int kind;
    /**
     * Captured object that each case casts to its own expected type. It is never reassigned after
     * construction.
     */
    public final Object target;

    /**
     * Every case except 21 ignores result and only completes or notifies the captured target. Any
     * kind not listed falls to the default case.
     */
    @Override
    public void handleResult(Object result) {
        switch (kind) {
            case 7: {
                ((Completer) (CompletionCallback) target).complete(null);
                return;
            }
            case 9: {
                ((Completer) (DoneCallback) target).complete(null);
                return;
            }
            case 11: {
                ((PendingResult) (ResultSink) target).getClass();
                return;
            }
            case 13: {
                ((FeatureFunction) (webview.FinishCallback) target).handleResult(null);
                return;
            }
            case 15: {
                ((FeatureFunction) (webview.CompleteListener) target).handleResult(null);
                return;
            }
            case 17: {
                ((PendingResult) (ResultObserver) target).getClass();
                return;
            }
            case 20: {
                ((WebViewApi.ViewFlutterApi.Reply) target).handleResult(null);
                return;
            }
            case 21: {
                // Kind 21 answers a JavaScript prompt: a non-null string confirms it with that
                // text, so "abc" leads to confirm("abc"), while null cancels the prompt.
                JsPromptResult promptResult = (JsPromptResult) target;
                String text = (String) result;
                if (text != null)
                    promptResult.confirm(text);
                else
                    promptResult.cancel();
                return;
            }
            default: {
                // Default for every other kind: the JavaScript dialog is confirmed with no value.
                JsResult jsResult = (JsResult) target;
                jsResult.confirm();
                return;
            }
        }
    }

    /**
     * Kind 0 turns a Firestore client into a submitted local query. Every other kind decodes a
     * SQLite row into a stored entry.
     */
    @Override
    public Object apply(Object value) {
        switch (kind) {
            case 0: {
                i query = (i) target;
                FirestoreClient client = (FirestoreClient) value;
                query.getClass();
                // The client must be running before work is submitted, so checkRunning runs first.
                // The future returned by the executor's submit is passed back as the mapped value.
                client.checkRunning();
                LocalQueryTask task = new LocalQueryTask(0, client, query.a);
                return client.asyncQueue.executor.submit(task);
            }
            default: {
                SqliteStore store = (SqliteStore) target;
                Cursor cursor = (Cursor) value;
                store.getClass();
                // Column 0 is read as an int and handed to decodeEntry as the size, together with
                // the blob in column 1.
                int size = cursor.getInt(0);
                return store.decodeEntry(cursor.getBlob(1), size);
            }
        }
    }

    /**
     * Each push message delivered to the observer is converted to a map and sent over the plugin
     * channel as "Messaging#onMessage". The null third argument means no reply from the Dart side
     * is awaited.
     */
    @Override
    public void onChanged(Object value) {
        MessagingPlugin plugin = (MessagingPlugin) target;
        PushMessage message = (PushMessage) value;
        plugin.getClass();
        HashMap map = MessageMapper.toMap(message);
        plugin.channel.invokeMethod("Messaging#onMessage", map, null);
    }

    /**
     * Every case except 0 reads its arguments from message as an ArrayList, calls reply.reply
     * exactly once, and reports any Throwable as an error list instead of throwing.
     */
    @Override
    public void handleChannelCall(Object message, Reply reply) {
        switch (kind) {
            case 0: {
                // Kind 0 does not reply here. The work is posted to the cached thread pool with a
                // fresh TaskCompletionSource, and CorePlugin.listen gets that source with a
                // ListReply wrapping the reply.
                CoreApi.AppHostApi api = (CoreApi.AppHostApi) target;
                ArrayList list = new ArrayList<>();
                ListReply listReply = new ListReply(list, reply);
                CorePlugin plugin = (CorePlugin) api;
                plugin.getClass();
                TaskCompletionSource source = new TaskCompletionSource<>();
                FlutterFirebasePlugin.cachedThreadPool.execute(new CoreRunnable(10, plugin, source));
                CorePlugin.listen(source, listReply);
                return;
            }
            case 8: {
                WebViewApi.ClientHostApi api = (WebViewApi.ClientHostApi) target;
                ArrayList<Object> list = new ArrayList<>();
                Number number = (Number) ((ArrayList) message).get(0);
                try {
                    // The codec may deliver the id as any Number, such as an Integer or a Long, so
                    // it is widened to Long. A null id stays null and is passed on unchanged.
                    Long id = number == null ? null : Long.valueOf(number.longValue());
                    ClientHostApiImpl impl = (ClientHostApiImpl) api;
                    impl.creator.getClass();
                    ClientHostApiImpl.Client client = new ClientHostApiImpl.Client(impl.flutterApi);
                    impl.instances.addInstance(client, id);
                    // A void success is sent as a one-element list holding null, which keeps it
                    // apart from the list built by wrapError.
                    list.add(0, null);
                } catch (Throwable e) {
                    list = WebViewApi.wrapError(e);
                }
                reply.reply(list);
                return;
            }
            case 10: {
                WebViewApi.AssetHostApi api = (WebViewApi.AssetHostApi) target;
                ArrayList<Object> list = new ArrayList<>();
                String name = (String) ((ArrayList) message).get(0);
                try {
                    // The reply's single element is the asset path that the plugin binding's asset
                    // lookup returns for the given name.
                    list.add(0, ((Plugin.Binding) ((AssetLookup.BindingLookup) ((AssetHostApiImpl) api).assetLookup).binding).assets.lookupAssetPath(name));
                } catch (Throwable e) {
                    list = WebViewApi.wrapError(e);
                }
                reply.reply(list);
                return;
            }
            case 12: {
                WebViewApi.InstanceHostApi api = (WebViewApi.InstanceHostApi) target;
                ArrayList<Object> list = new ArrayList<>();
                try {
                    // Clears all four registry collections, so every id registered so far is
                    // forgotten. Later getInstance calls for those ids have nothing to return.
                    InstanceRegistry registry = ((PluginState) ((RegistryClearer) api).owner).registry;
                    registry.identifiers.clear();
                    registry.weakInstances.clear();
                    registry.strongInstances.clear();
                    registry.referenceIds.clear();
                    list.add(0, null);
                } catch (Throwable e) {
                    list = WebViewApi.wrapError(e);
                }
                reply.reply(list);
                return;
            }
            case 14: {
                WebViewApi.JavaScriptChannelHostApi api = (WebViewApi.JavaScriptChannelHostApi) target;
                ArrayList<Object> list = new ArrayList<>();
                ArrayList args = (ArrayList) message;
                Number number = (Number) args.get(0);
                String channelName = (String) args.get(1);
                try {
                    Long id = number == null ? null : Long.valueOf(number.longValue());
                    JavaScriptChannelHostApiImpl impl = (JavaScriptChannelHostApiImpl) api;
                    Handler handler = impl.handler;
                    impl.creator.getClass();
                    JavaScriptChannel channel = new JavaScriptChannel(impl.flutterApi, channelName, handler);
                    impl.instances.addInstance(channel, id);
                    list.add(0, null);
                } catch (Throwable e) {
                    list = WebViewApi.wrapError(e);
                }
                reply.reply(list);
                return;
            }
            case 16: {
                WebViewApi.PermissionRequestHostApi api = (WebViewApi.PermissionRequestHostApi) target;
                ArrayList<Object> list = new ArrayList<>();
                Number number = (Number) ((ArrayList) message).get(0);
                try {
                    Long id = number == null ? null : Long.valueOf(number.longValue());
                    PermissionRequest request = (PermissionRequest) ((PermissionRequestHostApiImpl) api).instances.getInstance(id);
                    // An unknown id gives null here. requireNonNull turns it into
                    // NullPointerException, which the catch sends back as an error reply.
                    Objects.requireNonNull(request);
                    request.deny();
                    list.add(0, null);
                } catch (Throwable e) {
                    list = WebViewApi.wrapError(e);
                }
                reply.reply(list);
                return;
            }
            case 18: {
                WebViewApi.WebStorageHostApi api = (WebViewApi.WebStorageHostApi) target;
                ArrayList<Object> list = new ArrayList<>();
                Number number = (Number) ((ArrayList) message).get(0);
                try {
                    Long id = number == null ? null : Long.valueOf(number.longValue());
                    WebStorage storage = (WebStorage) ((WebStorageHostApiImpl) api).instances.getInstance(id);
                    // Same null check as for permission requests: a missing WebStorage becomes an
                    // error reply instead of a silent no-op.
                    Objects.requireNonNull(storage);
                    storage.deleteAllData();
                    list.add(0, null);
                } catch (Throwable e) {
                    list = WebViewApi.wrapError(e);
                }
                reply.reply(list);
                return;
            }
            default: {
                // Default covers every kind not listed above and treats the message as [id,
                // enabled] for SettingHostApiImpl.setEnabled.
                WebViewApi.SettingHostApi api = (WebViewApi.SettingHostApi) target;
                ArrayList<Object> list = new ArrayList<>();
                ArrayList args = (ArrayList) message;
                Number number = (Number) args.get(0);
                Boolean enabled = (Boolean) args.get(1);
                try {
                    Long id = number == null ? null : Long.valueOf(number.longValue());
                    ((SettingHostApiImpl) api).setEnabled(enabled, id);
                    list.add(0, null);
                } catch (Throwable e) {
                    list = WebViewApi.wrapError(e);
                }
                reply.reply(list);
                return;
            }
        }
    }

    /**
     * Rejects mutation batch number kind and returns the documents it touched, as local documents
     * recalculated without that batch.
     */
    @Override
    public Object get() {
        LocalStore store = (LocalStore) target;
        MutationQueue queue = store.mutationQueue;
        int batchId = kind;
        MutationBatch batch = queue.lookupBatch(batchId);
        // A missing batch fails hard here instead of returning empty results.
        Assert.hardAssert("Attempt to reject nonexistent batch!", batch != null);
        store.mutationQueue.removeBatch(batch);
        store.mutationQueue.checkConsistency();
        // The batch is removed from the queue and its overlays are cleared before recalculating,
        // so the recalculation reads state that no longer includes the batch.
        store.overlayCache.removeForBatch(batchId);
        LocalDocuments documents = store.localDocuments;
        HashSet keys = batch.getKeys();
        documents.recalculate(documents.documentCache.getAll(keys));
        return store.localDocuments.getDocuments(batch.getKeys());
    }

    /**
     * Runs when a token request finishes. Under the provider's lock, a counter that has moved on
     * since the request was made, for example 3 captured against a current 4, discards this result
     * and starts a new request with nextToken(). Otherwise the task's token string or its
     * exception is passed on.
     */
    @Override
    public Object then(Task task) {
        AuthTokenProvider provider = (AuthTokenProvider) target;
        int tokenCounter = kind;
        synchronized (provider) {
            Task result;
            if (tokenCounter != provider.tokenCounter) {
                Logger.debug("FirebaseAuthCredentialsProvider", "getToken aborted due to token change");
                result = provider.nextToken();
            } else {
                result = task.isSuccessful() ? Tasks.forResult(((TokenResult) task.getResult()).token)
                        : Tasks.forException(task.getException());
            }
            return result;
        }
    }

    /**
     * Argument order is target first, then kind, the reverse of the field order.
     */
    public DispatchAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public EventListener b() {
        EventListener listener = (EventListener) target;
        return listener;
    }

    /**
     * Passes each message straight to the captured forwarder's receiveMessage.
     */
    @Override
    public void forwardMessage(String message) {
        ((MessageForwarder) target).receiveMessage(message);
    }
}
