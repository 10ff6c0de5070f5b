/*
 * Stateless callback whose integer kind chooses among Firestore setup steps, SQLite column reads,
 * component factories for the executor, transport and Firestore registrars, and an analytics
 * discontinuity event. The reply and completion interfaces all share one empty handleResult, and
 * the focus condition only asks whether the view has focus. No field other than kind is stored, so
 * one instance can be shared freely.
 */
package app.firebase.adapters;

import analytics.AnalyticsListener;

import android.database.Cursor;
import android.view.View;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.datatransport.TransportRegistrar;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.FirestoreRegistrar;

import components.ComponentContainer;
import components.ComponentFactory;

import firestorecore.ClientTask;
import firestorecore.DiskComponentProvider;
import firestorecore.FirestoreClient;
import firestorecore.MemoryComponentProvider;

import java.util.concurrent.ScheduledExecutorService;

import listeners.ListenerSet;

import player.Player;

import runnables.IndexedRunnable;

import ui.ViewFilter;

import util.Mapper;

import webview.CompleteListener;
import webview.FinishCallback;
import webview.VoidCallback;
import webview.WebViewApi;

/* Stateless callback shared by many call sites; {@code kind} selects the behaviour. */
public final class FeatureFunction implements
        Mapper,
        ListenerSet.Event,
        CompleteListener,
        WebViewApi.EventFlutterApi.Reply,
        WebViewApi.ViewFlutterApi.Reply,
        VoidCallback,
        WebViewApi.ClientFlutterApi.Reply,
        FinishCallback,
        ViewFilter.Condition,
        ComponentFactory
{
    /**
     * Selects the branch in apply and createComponent. invoke() passes it to listeners as the
     * discontinuity reason.
     */
    public final int kind;

    public FeatureFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object value) {
        switch (kind) {
            case 0: {
                FirebaseFirestoreSettings settings = (FirebaseFirestoreSettings) value;
                CacheSettings cacheSettings = settings.e;
                // Cache settings, when present, decide the provider: persistent means disk and
                // anything else means memory. Without cache settings, the flag c decides, so e
                // null with c true gives a DiskComponentProvider.
                return (cacheSettings != null ? cacheSettings instanceof PersistentCache : settings.c)
                        ? new DiskComponentProvider(settings) : new MemoryComponentProvider(settings);
            }
            case 1: {
                FirestoreClient client = (FirestoreClient) value;
                client.checkRunning();
                TaskCompletionSource source = new TaskCompletionSource<>();
                // The returned task finishes only when source is completed. Source is handed,
                // together with the client, to the runnable queued on the client's async queue.
                IndexedRunnable task = new IndexedRunnable(23, client, source);
                client.asyncQueue.enqueue(task);
                return source.getTask();
            }
            case 2: {
                FirestoreClient client = (FirestoreClient) value;
                client.checkRunning();
                ClientTask task = new ClientTask(client, 2);
                return client.asyncQueue.enqueue(task);
            }
            case 3: {
                // Kind 3 fails at once with FAILED_PRECONDITION and ignores value.
                return Tasks.forException(
                        new FirebaseFirestoreException("Persistence cannot be cleared while the firestore instance is running.",
                                FirebaseFirestoreException.Code.FAILED_PRECONDITION));
            }
            case 4: {
                Cursor cursor = (Cursor) value;
                // Kind 4 and the default read column 0 of the cursor the same way.
                return cursor.getLong(0);
            }
            default: {
                return ((Cursor) value).getLong(0);
            }
        }
    }

    @Override
    public Object createComponent(ComponentContainer container) {
        switch (kind) {
            case 0: {
                return (ScheduledExecutorService) ExecutorsRegistrar.a.get();
            }
            case 1: {
                return (ScheduledExecutorService) ExecutorsRegistrar.b.get();
            }
            case 2: {
                return TransportRegistrar.c(container);
            }
            default: {
                return FirestoreRegistrar.a(container);
            }
        }
    }

    @Override
    public void invoke(Object value) {
        AnalyticsListener listener = (AnalyticsListener) value;
        // onDiscontinuity is always called before onDiscontinuityReason, which receives kind as
        // the reason.
        listener.onDiscontinuity();
        listener.onDiscontinuityReason(kind);
    }

    /**
     * Only kind is kept. The two positions and the event time are discarded.
     */
    public FeatureFunction(int kind, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, AnalyticsListener.EventTime eventTime) {
        this.kind = kind;
    }

    @Override
    public void handleResult(Object value) {
    }

    @Override
    public boolean isFocused(View view) {
        return view.hasFocus();
    }
}
