/*
 * Wraps a target object and a kind number so that one class can serve as many callback types:
 * messaging replies, listener events, deferred work, task continuations and method-call handlers.
 * Each callback method casts the target, and usually its argument, to the types of the branch
 * chosen by kind, so an instance only works through the interface its target and kind were built
 * for; a mismatch ends in a ClassCastException. Methods without a when on kind ignore it. The
 * instance keeps no state of its own beyond these two fields, but several branches change state
 * held by the target, some of them under the target's lock.
 */
package unnamed

import android.database.Cursor
import android.util.Log

import androidx.lifecycle.Observer

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Transaction

import appcheck.TokenFetcher

import auth.Assertion
import auth.Credential
import auth.CredentialAssertion
import auth.Secret
import auth.SignInResolver

import authplugin.AuthApi
import authplugin.CompletionRelay
import authplugin.ErrorMapper
import authplugin.ReplyAdapter
import authplugin.ResolverRegistry
import authplugin.SecretRegistry

import channels.KeyEventChannel
import channels.SystemChannel

import checks.Assert

import clientcore.DocumentLookup
import clientcore.QuerySpec
import clientcore.StoreClient
import clientcore.StoreTransaction

import clientops.AggregateRequest
import clientops.ClientRequest

import collections.FrozenList
import collections.RegularFrozenList

import deferred.Deferred
import deferred.Provider

import entries.Entry

import eventstore.EventStore

import interop.TokenSource

import keyboard.KeyboardManager

import localstore.RowDecoder

import media.AudioSettings
import media.DeviceState
import media.MediaInfo
import media.Player
import media.TrackGroup
import media.TrackList

import mediautil.Consumer
import listeners.ListenerSet

import messaging.MessageChannel
import messaging.ReplySink

import messagingplugin.MessagingPlugin

import model.DocumentData
import model.DocumentRecord
import model.RecordVersion

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

import playback.PlayerImpl
import playback.PlayerInternals
import playback.QueuedTask
import playback.TaskMapper

import replies.ReplyLists

import scheduling.RescheduleTask
import scheduling.UploadRunner

import selection.TrackSelector

import sessions.SessionManager

import storetasks.Step

import storeutil.Listeners

import sync.Guard

import tokenapi.TokenResult

import tokens.TokenProviderBridge

import topics.TopicOperation
import topics.TopicSubscriber

/** 
 * A dispatcher for various callbacks defined in the codebase.
 * This object implements multiple interfaces and dispatch calls based on the provided [kind].
 *
 */
class CallbackDispatcher(
    @JvmField val target: Any,
    @JvmField val kind: Int,
) : MessageChannel.Reply, ListenerSet.Event, PlayerInternals.UpdateListener, TrackSelector.TrackInfo.Factory, Consumer,
    SessionManager.Callback, Guard.CriticalSection,
    Continuation<Any?, Any?>, Deferred.Handler, Listeners.Callback, SuccessContinuation<Any?, Any?>,
    MessageChannel.Handler, SystemChannel.Handler, Observer<Any?>, Step {

    /**
     * The reply is unpacked into one boolean. A null reply, or a JSONException from a missing or
     * non-boolean "handled" key, leaves it false, so the key event is reported as not handled.
     * Only JSONException is caught here.
     */
    override fun onKeyEventReply(o: Any?) {
        val target = target as KeyEventChannel.ResponseHandler
        var handled = false
        if (o != null) {
            try {
                val replyMap = o as JSONObject
                handled = replyMap.getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }

        ((target as KeyEventResponse).callback as KeyboardManager.EventCallbackBuilder.Callback).onKeyEventHandled(handled)
    }

    /**
     * Appends each consumed entry to the builder held as target, whatever the kind.
     */
    override fun accept(o: Any) {
        (target as FrozenList.Builder<Entry>).add(o as Entry)
    }

    /**
     * Kinds 0 to 2 expect a StoreClient argument and return a Task. Any other kind decodes the
     * current row of a Cursor.
     */
    override fun apply(o: Any): Any? {
        return when (kind) {
            0 -> {
                val target = target as AggregateRequest
                val client = o as StoreClient
                val query = target.query.coreQuery
                val fields = target.fields
                // Each store branch calls checkRunning before any work is queued or submitted on
                // the client.
                client.checkRunning()
                val source = TaskCompletionSource<Any?>()
                // The returned task stays pending until the queued work completes the source it
                // was given.
                client.asyncQueue.enqueue(QueuedTask(client, query, fields, source, 2))
                return source.task
            }

            1 -> {
                val target = target as DocumentReference
                val client = o as StoreClient
                client.checkRunning()

                // This task is the value of the branch and therefore the value of apply, even
                // though there is no explicit return.
                client.asyncQueue.executor.submit(DocumentLookup(client, target.a)).continueWith(TaskMapper(18))
            }

            2 -> {
                val target = target as ClientRequest
                return (o as StoreClient).execute(target.payload)
            }

            else -> {
                val target = target as RowDecoder
                val cursor = o as Cursor
                // Column 0 must hold the blob and column 1 the int, and the cursor must already be
                // on a row.
                return target.decodeRow(cursor.getBlob(0), cursor.getInt(1))
            }
        }
    }

    /**
     * All three steps run under the bridge's lock, so other code synchronized on the bridge never
     * sees a new token source that is not yet refreshed or not yet listened to.
     */
    override fun onSessionReady(provider: Provider) {
        val target = target as TokenProviderBridge
        synchronized(target) {
            target.tokenSource = provider.get() as TokenSource
            target.refresh()
            target.tokenSource.addListener(target.listener)
        }
    }

    /**
     * Builds one entry per track in the group, pairing index i with s[i]. For a group of length 3
     * this gives entries for 0, 1 and 2 using s[0] to s[2], so s needs at least filter.length
     * elements. An empty group gives an empty list.
     */
    override fun buildSlotOutput(num: Int, filter: TrackGroup, s: IntArray): RegularFrozenList {
        val t = target as TrackSelector.Parameters
        val result = FrozenList.Builder<TrackSelector.TrackEntry>()
        val count = filter.length
        for (i in 0 until count) {
            result.add(TrackSelector.TrackEntry(num, filter, i, t, s[i]))
        }

        return result.build()
    }

    /**
     * The refreshed token, which may be null, is passed on as the channel call's argument, and no
     * result callback is given.
     */
    override fun onChanged(o: Any?) {
        val t = target as MessagingPlugin
        val token = o as String?
        t.channel.invokeMethod("Messaging#onTokenRefresh", token, null)
    }

    override fun handleMethodCall(o: Any?, replySink: ReplySink) {
        when (kind) {
            0 -> {
                val target = target as FeatureToggle
                var jsonValue: Any? = null
                try {
                    // Any throwable is wrapped as an error value, so the sink gets exactly one
                    // reply whether or not the read fails.
                    jsonValue = ReplyLists.wrapValue(target.isEnabled)
                } catch (t: Throwable) {
                    jsonValue = ReplyLists.wrapError(t)
                }

                replySink.send(jsonValue)
                return
            }

            27 -> {
                val target = target as AuthApi.ResolverHost
                val result: MutableList<Any?> = ArrayList()
                val args = o as ArrayList<*>
                // The arguments are positional: resolver id, credential message, assertion id.
                val resolverId = args[0] as String?
                val credentialMessage = args[1] as AuthApi.CredentialMessage?
                val assertionId = args[2] as String?
                val reply = ReplyAdapter(result, replySink)

                val resolver = ResolverRegistry.resolvers[resolverId] as SignInResolver?
                if (resolver == null) {
                    reply.fail(ErrorMapper.fromException(Exception("Resolver not found")))
                    return
                }

                var assertion: Assertion? = null
                // A credential message takes precedence. Only when it is absent is the assertion
                // looked up by id, and that lookup may yield null.
                if (credentialMessage != null) {
                    val credential = Credential.create(
                        credentialMessage.verificationId,
                        credentialMessage.verificationCode
                    )
                    assertion = CredentialAssertion(credential)
                } else {
                    assertion = ResolverRegistry.assertions[assertionId] as Assertion?
                }
                // The outcome of resolve reaches the reply only through this completion relay, so
                // the method returns before sign-in finishes.
                resolver.resolve(assertion).addOnCompleteListener(
                    CompletionRelay(
                        reply,
                        8
                    )
                )
                return
            }

            else -> {
                val target = target as AuthApi.SecretHost
                val result: MutableList<Any?> = ArrayList()
                val args = o as ArrayList<*>
                val secretId = args[0] as String?
                val accountName = args[1] as String?
                val issuer = args[2] as String?
                val secret = SecretRegistry.secrets[secretId] as Secret
                // The default URL is used unless both accountName and issuer are non-null. An
                // unregistered secret id makes the non-null cast above throw.
                val url =
                    if (accountName == null || issuer == null) secret.buildDefaultUrl()
                    else secret.buildUrl(accountName, issuer)

                // The reply is a list whose only element is the URL.
                result.add(0, url)
                replySink.send(result)
                return
            }
        }
    }

    override fun runDeferred(): Any? {
        when (kind) {
            12 -> {
                val target = target as EventStore
                // The cleanup result becomes the deferred value.
                return target.cleanUp()
            }

            13 -> {
                val target = target as UploadRunner
                // Clears the collected metrics and returns null.
                target.metrics.clear()
                return null
            }

            else -> {
                val t = target as RescheduleTask
                // Every loaded context is rescheduled with the argument 1. An empty list schedules
                // nothing.
                val contexts = t.eventStore.loadContexts()

                contexts.forEach { context ->
                    t.scheduler.schedule(context, 1)
                }

                return null
            }
        }
    }

    /**
     * Each kind notifies the listener argument with the value held as target.
     */
    override fun invoke(o: Any) {
        when (kind) {
            3 -> {
                val settings = target as AudioSettings
                (o as Player.Listener).onAudioSettingsChanged(settings)
            }

            5 -> {
                val info = target as MediaInfo
                (o as Player.Listener).onMediaInfoChanged(info)
            }
            6 -> {
                // Kind 6 reads the outer player's media info when the call runs, not a value
                // captured when this dispatcher was built.
                val componentListener = target as PlayerImpl.ComponentListener
                (o as Player.Listener).onMediaInfoChanged(componentListener.outer.mediaInfo)
            }
            7 -> {
                val state = target as DeviceState
                (o as Player.Listener).onDeviceStateChanged(state)
            }
            else -> {
                (o as Player.Listener).onTrackListChanged(target as TrackList)
            }
        }
    }

    override fun then(o: Any?): Task<Any?> {
        when (kind) {
            23 -> {
                val target = target as TokenFetcher
                val tokenResult = o as TokenResult
                var token: String? = null
                // A token result carrying an error is only logged, and the task resolves with a
                // null token. The returned task never fails on this path.
                if (tokenResult.error() != null) {
                    // Only log an internal error if token result has an error.
                    val errorMessage = "Error getting App Check token. Error: ${tokenResult.error()}"
                    Log.w(target.tag, errorMessage)
                } else {
                    token = tokenResult.token()
                }

                // Returns an already completed task.
                return Tasks.forResult<Any?>(token)
            }

            else -> {
                val target = target as String
                val subscriber = o as TopicSubscriber
                // The operation is built from the target string.
                val operation = TopicOperation("U", target)
                val store = subscriber.store

                // The serialized operation goes into the store's queue under the store's lock.
                // After that the operation is enqueued on the subscriber and a sync is requested.
                synchronized(store) {
                    store.queue.add(operation.serialized)
                }

                val source = TaskCompletionSource<Void>()
                subscriber.enqueue(operation, source)
                val task = source.task
                subscriber.syncIfNeeded()
                // The returned task completes when the subscriber sets the source.
                return task as Task<Any?>
            }
        }
    }

    override fun then(task: Task<Any?>): Any? {
        when (kind) {
            16 -> {
                val target = target as DocumentReference
                val userDataReader = target.b
                // Reading the result of a failed task throws, so a failure propagates out of this
                // continuation.
                val doc = task.result as DocumentData?
                if (doc != null) {
                    return DocumentSnapshot(
                        target.b,
                        target.a,
                        doc,
                        true,
                        doc.hasPendingWrites()
                    )
                } else {
                    return DocumentSnapshot(
                        userDataReader,
                        target.a,
                        null,
                        true,
                        false
                    )
                }
            }

            17 -> {
                val target = target as FirebaseFirestore
                // A null query spec maps to a null result, not to a Query.
                val query = task.result as QuerySpec?
                return if (query != null) Query(query, target) else null
            }

            18 -> {
                val target = target as Transaction
                if (task.isSuccessful) {
                    val records = task.result as List<DocumentRecord>
                    // The lookup must return exactly one record. The throw ends the branch even if
                    // Assert.fail returns.
                    if (records.size != 1) {
                        Assert.fail("Mismatch in docs returned from document lookup.")
                        throw NullPointerException()
                    }
                    val record = records[0]

                    // A found record gives a snapshot with data, a missing one gives a snapshot
                    // without data, and any other type fails.
                    if (record.isFound()) {
                        return DocumentSnapshot(target.b, record.key, record,
                            false,
                            false
                        )
                    } else if (record.isMissing()) {
                        return DocumentSnapshot(
                            target.b,
                            record.documentKey,
                            null,
                            false,
                            false
                        )
                    } else {
                        Assert.fail(
                            "BatchGetDocumentsRequest returned unexpected document type: "
                                    + DocumentRecord::class.java.canonicalName
                        )
                        throw NullPointerException()
                    }
                } else {
                    // A failed lookup rethrows its own exception.
                    throw task.exception!!
                }
            }

            20 -> {
                val target = target as StoreTransaction
                // On success, each document's version is recorded on the first read. A found
                // document uses its version and a missing one uses NONE. If the version was first
                // read as v1 and a later read returns v2, the transaction aborts; an equal version
                // is skipped. On failure nothing is recorded.
                if (task.isSuccessful) {
                    val records = task.result as List<DocumentRecord>

                    records.forEach { doc ->
                        val itemVersion = if (doc.isFound()) doc.version
                        else if (doc.isMissing()) RecordVersion.NONE
                        else {
                            Assert.fail("Unexpected document type in transaction: $doc")
                            throw NullPointerException()
                        }

                        if (target.readVersions.containsKey(doc.documentKey)) {
                            if (target.readVersions[doc.documentKey]!! != itemVersion) {
                                val message = "Document version changed between two reads."
                                throw FirebaseFirestoreException(
                                    message,
                                    FirebaseFirestoreException.Code.ABORTED
                                )
                            }
                            // Skips to the next document, keeping the version stored on the first
                            // read.
                            return@forEach
                        }

                        target.readVersions[doc.documentKey] = itemVersion
                    }
                }

                // The input task is returned unchanged, so its result or failure passes on to the
                // next step.
                return task
            }

            else -> {
                // Copies the outcome of the finished task into the source: either its result or
                // its exception.
                val target = target as TaskCompletionSource<Any?>
                if (task.isSuccessful) {
                    target.setResult(task.result)
                } else {
                    target.setException(task.exception!!)
                }
                return null
            }
        }
    }
}
