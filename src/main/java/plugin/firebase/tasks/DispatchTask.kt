/*
 * Runs one queued piece of work chosen by kind, using three untyped arguments that each branch
 * casts to the types it expects. A kind paired with arguments of the wrong types fails with a
 * ClassCastException at the first cast. Branches cover emoji font loading, media and renderer
 * event forwarding, Firestore bundle loading, named queries, local writes and target allocation,
 * key synthesis, auth tokens, callable functions and messaging auto-init. Results go back through
 * a TaskCompletionSource or a reply object. Several branches catch their own exceptions and report
 * them there instead of throwing.
 */
package plugin.firebase.tasks

import android.net.Uri
import android.util.Log
import android.util.Pair
import android.view.KeyEvent

import androidx.emoji2.text.EmojiCompatInitializer
import androidx.fragment.app.g0_2
import androidx.fragment.app.r0_2

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.messaging.FirebaseMessaging

import app.firebase.adapters.BundleLoadProgress
import app.firebase.adapters.BundleLoadTask
import app.firebase.adapters.DocumentWriteBatch
import app.firebase.adapters.IndexManager
import app.firebase.adapters.PersistentCacheConfig
import app.firebase.adapters.StoreAction
import app.firebase.adapters.WriteMode

import authplugin.AuthErrors
import authplugin.AuthMessages
import authplugin.AuthUsers
import authplugin.TokenResults

import bundles.BundleApplier
import bundles.BundleStreamReader
import bundles.StoredNamedQuery

import dispatch.PairAction

import drm.SessionEventListener

import endpoint.EmulatorAddress

import enums.EnumSupport

import firebasecore.CoreApp
import firebasecore.WriteTime

import firestoreplugin.FirestoreMessages
import firestoreplugin.FirestorePlugin

import firestoreutil.ErrorReplies
import firestoreutil.FieldPathConverter

import format.TrackFormat

import functions.CallOptions
import functions.CallResult
import functions.CallableOptions

import functionsplugin.FunctionsPlugin

import keyboard.KeySynthesizer
import keyboard.KeyTable

import localstore.LocalStore as LocalDocumentStore
import local.TargetPurpose
import local.TargetRecord
import local.WriteResult

import logging.LogSink

import media.MediaSourceHolder

import messagingdata.AutoInitState

import messagingplugin.MessagingPlugin

import model.DocKey

import mutations.DeleteOperation
import mutations.DocumentMutation
import mutations.WriteCondition

import playback.QueueTracker
import playback.ReuseEvaluation
import playback.SourceEvents

import renderer.RendererEvents

import shared.BatchCommit

import source.LoadData
import source.MediaSourceSpec

import sync.ClientEngine
import sync.LocalWriteFunction
import sync.MutedEventListener
import sync.QuerySpec
import sync.TargetSpec

import java.io.IOException
import java.net.URL
import java.util.Date
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The three fields have no fixed meaning; run reads them once per call according to kind and never
 * writes results back into them.
 */
class DispatchTask(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int,
) : Runnable {

  override fun run() {
    when (kind) {
      0 -> {
        val loader = first as EmojiCompatInitializer.c_2
        val resultHandler = second as androidx.emoji2.text.d_2.h_2
        val executor = third as ThreadPoolExecutor
        try {
          // A null config is turned into a RuntimeException so the catch block below reports it
          // through the same handler.
          val config = androidx.emoji2.text.a_2.a(loader.a)
            ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
          val metadataLoader = config.a as androidx.emoji2.text.g_2.b_2
          // The executor is assigned while holding metadataLoader.d as the lock, so code that
          // locks the same object sees the new value.
          synchronized(metadataLoader.d) {
            metadataLoader.f = executor
          }
          // Starts the load with a callback that wraps both the result handler and the executor.
          config.a.a(androidx.emoji2.text.e_2(resultHandler, executor))
        } catch (throwable: Throwable) {
          // On failure the handler receives the throwable, then the executor is shut down because
          // this path queues nothing more on it.
          resultHandler.a(throwable)
          executor.shutdown()
        }
      }

      1 -> {
        val enteringState = first as r0_2.c_2
        val exitingState = second as r0_2.c_2
        val transitionInfo = third as androidx.fragment.app.f_2.g_2
        // only checks the transition state's types; no further work is done with it
      }

      2 -> {
        val tracker = first as QueueTracker
        val entry = second as MediaSourceHolder.Entry
        val periodId = third as MediaSourceSpec.PeriodId?
        val timeline = entry.timeline()
        tracker.listener.onPeriodChanged(timeline, periodId)
      }

      3 -> {
        val forwarder = first as SourceEvents.Forwarder
        // The pair holds an Int index first and a period id second; either may be null.
        val event = second as Pair<*, *>
        val exception = third as Exception?
        forwarder.owner.eventListener.onSessionError(event.first as Int?, event.second as MediaSourceSpec.PeriodId?, exception)
      }

      4 -> {
        val forwarder = first as SourceEvents.Forwarder
        val event = second as Pair<*, *>
        // Same pair layout as the session error branch, with load data in place of the exception.
        val info = third as LoadData?
        forwarder.owner.eventListener.onLoadData(event.first as Int?, event.second as MediaSourceSpec.PeriodId?, info)
      }

      5 -> {
        val request = first as SessionEventListener.Dispatcher
        val listener = second as SessionEventListener
        val exception = third as Exception?

        listener.onSessionError(request.windowIndex, request.periodId, exception)
      }

      7 -> {
        val dispatcher = first as RendererEvents.Dispatcher
        val format = second as TrackFormat?
        val evaluation = third as ReuseEvaluation?
        dispatcher.listener.onFormatChanged(format, evaluation)
      }

      8 -> {
        val listener = first as MutedEventListener
        val value = second
        val error = third as FirebaseFirestoreException?
        if (!listener.muted) {
          listener.delegate.onEvent(value, error)
        }
      }

      9 -> {
        val client = first as ClientEngine
        val bundleReader = second as BundleStreamReader
        val progressProperty = third as BundleLoadTask
        val syncEngine = client.syncEngine
        val localStore = syncEngine.localStore
        try {
          try {
            val metadata = bundleReader.readMetadata()
            // When hasNewerBundle is true, loading and saving are skipped, yet completion below
            // still reports every document and byte as loaded.
            if (!localStore.hasNewerBundle(metadata)) {
              // Reports zero documents and zero bytes loaded against the bundle's totals before
              // any element is read.
              progressProperty.updateProgress(BundleLoadProgress(0, metadata.totalDocuments, 0L, metadata.totalBytes, null, 2))
              val applier = BundleApplier(localStore, metadata)
              var bytesRead = 0L
              while (true) {
                bundleReader.readMetadata()
                // A null element ends the loop at the end of the stream.
                val element = bundleReader.nextElement() ?: break
                val totalBytesRead = bundleReader.bytesRead
                // Each element is charged only the bytes consumed since the previous one: if
                // bytesRead was 100 and the reader now reports 160, the element is given 60.
                val progress = applier.addElement(element, totalBytesRead - bytesRead)
                // addElement can return null, so a progress update is sent only when it yields
                // one.
                if (progress != null) {
                  progressProperty.updateProgress(progress)
                }
                bytesRead = totalBytesRead
              }
              // Changes are emitted to the sync engine before the bundle metadata is saved in its
              // own transaction.
              syncEngine.emitChanges(applier.applyChanges(), null)
              localStore.persistence.runTransaction("Save bundle", PairAction(25, localStore, metadata))
            }
            progressProperty.complete(
              BundleLoadProgress(metadata.totalDocuments, metadata.totalDocuments, metadata.totalBytes, metadata.totalBytes, null, 3)
            )
          } catch (exception: Exception) {
            // Any exception, including one from reading the metadata, is logged and turned into an
            // INVALID_ARGUMENT failure on the task.
            LogSink.log(2, "Firestore", "Loading bundle failed : %s", exception)
            progressProperty.fail(
              FirebaseFirestoreException("Bundle failed to load", FirebaseFirestoreException.Code.INVALID_ARGUMENT, exception)
            )
          }
        } finally {
          // The stream is closed on both success and failure; a close error is only logged so it
          // cannot replace the task's outcome.
          try {
            bundleReader.stream.close()
          } catch (ignored: IOException) {
            LogSink.log(2, "SyncEngine", "Exception while closing bundle", ignored)
          }
        }
      }

      10 -> {
        val client = first as ClientEngine
        val name = second as String?
        val resume = third as TaskCompletionSource<QuerySpec?>
        val localStore = client.localStore
        val lookup = StoreAction(17, localStore, name)
        // The lookup runs inside a persistence transaction, and a name with nothing stored under
        // it yields null.
        val namedQuery = localStore.persistence.runTransactionForResult("Get named query", lookup) as StoredNamedQuery?
        var query: QuerySpec? = null
        if (namedQuery != null) {
          val bundledQuery = namedQuery.bundledQuery
          val target = bundledQuery.target
          // Rebuilds a query from the stored target's path, filters, ordering, bounds and limit,
          // plus the bundled limit type.
          query = QuerySpec(
            target.path, target.collectionGroup, target.filters, target.orderBys,
            target.limit, bundledQuery.limitType, target.startAt, target.endAt
          )
        }
        // The task always completes here, with null when no named query was found.
        resume.setResult(query)
      }

      11 -> {
        val client = first as ClientEngine
        val mutations = second as List<DocumentMutation>
        val resume = third as TaskCompletionSource<Void>
        val syncEngine = client.syncEngine
        syncEngine.assertCallback("writeMutations")
        val localStore = syncEngine.localStore
        val writeTime = WriteTime(Date())
        // Collects the document keys in a set, so several mutations on one document contribute its
        // key once.
        val keys = HashSet<DocKey>()
        for (mutation in mutations) {
          keys.add(mutation.key)
        }
        val writeFunction = LocalWriteFunction(localStore, keys, mutations, writeTime)
        // All mutations are written locally in one transaction, which yields the batch id and the
        // changed documents.
        val writeResult = localStore.persistence.runTransactionForResult("Locally write mutations", writeFunction) as WriteResult
        val batchId = writeResult.batchId
        val callbacksByUser = syncEngine.userCallbacks
        // Callbacks are kept per user and keyed by batch id; the current user's map is created on
        // that user's first write.
        var callbacks = callbacksByUser[syncEngine.currentUser]
        if (callbacks == null) {
          callbacks = HashMap()
          callbacksByUser[syncEngine.currentUser] = callbacks
        }
        // resume is not completed here; it is stored so it can be completed later under this batch
        // id.
        callbacks[batchId] = resume
        syncEngine.emitChanges(writeResult.changes, null)
        // The remote write pipeline is filled only after the local write and the emitted changes.
        syncEngine.remoteStore.fillWritePipeline()
      }

      12 -> {
        val localStore = first as LocalDocumentStore
        val allocation = second as LocalDocumentStore.TargetAllocation
        val target = third as TargetSpec?
        val generator = localStore.targetIdGenerator
        // Reserves the current next id, e.g. nextId 4 gives this target 4 and leaves 6 for the
        // next one.
        val targetId = generator.nextId
        // target ids advance in steps of two
        generator.nextId = targetId + 2
        allocation.targetId = targetId
        // The record is tagged for listening and stamped with the reference delegate's current
        // sequence number.
        val targetRecord = TargetRecord(
          target, targetId, localStore.persistence.referenceDelegate().currentSequenceNumber(), TargetPurpose.LISTEN
        )
        allocation.targetData = targetRecord
        // The new target is returned through allocation and also stored in the target cache.
        localStore.targetCache.addTargetData(targetRecord)
      }

      13 -> {
        val synthesizer = first as KeySynthesizer
        val keys = second as KeyTable.KeyPair
        val event = third as KeyEvent
        // Uses the pair's physical and logical key codes and the original event's timestamp.
        synthesizer.synthesize(false, keys.physicalKey, keys.logicalKey, event.eventTime)
      }

      14 -> {
        val app = first as AuthMessages.AuthApp
        val onSuccess = second as AuthMessages.Reply
        val forceRefresh = third as Boolean?
        val user = AuthUsers.currentUserOf(app)
        // Without a current user, the reply gets a no-current-user error and no token is
        // requested.
        val error = if (user == null) {
          AuthErrors.noCurrentUser()
        } else {
          try {
            // Tasks.await blocks until the token task finishes; on the main thread it throws
            // instead, and the catch turns that into an error reply.
            onSuccess.success(
              TokenResults.toMap(Tasks.await(FirebaseAuth.getInstance(user.firebaseApp()).m(user, forceRefresh!!)))
            )
            // Returning here keeps a successful reply from being followed by an error reply.
            return
          } catch (exception: Exception) {
            AuthErrors.fromException(exception)
          }
        }
        onSuccess.error(error)
      }

      15 -> {
        val appName = first as String?
        val enabled = second as Boolean?
        val resume = third as TaskCompletionSource<Void?>
        try {
          // Looking up the app and setting the flag both sit inside the try, so any exception
          // fails the task instead of escaping.
          val firebaseApp = CoreApp.named(appName)
          firebaseApp.setCollectionEnabled(enabled)
          resume.setResult(null)
        } catch (exception: Exception) {
          resume.setException(exception)
        }
      }

      16 -> {
        val app = first as FirestoreMessages.FirestoreApp
        val updates = second as List<*>
        val resume = third as FirestoreMessages.VoidReply

        try {
          val firestore = FirestorePlugin.firestoreFor(app)
          firestore.k.ensureConfigured()
          // All writes are collected into one batch and committed together after the loop.
          val writeBatch = DocumentWriteBatch(firestore)
          val mutationManager = writeBatch.firestore
          val mutations = writeBatch.mutations

          for (item in updates) {
            val update = item as FirestoreMessages.DocumentWrite
            val updateType = update.type
            // A type of 0 is rejected with a NullPointerException before the path or data is read.
            if (updateType == 0) throw NullPointerException()
            val collectionPath = update.path!!
            val data = update.data
            val docRef = firestore.d(collectionPath)
            // The ordinal picks the operation: 1 update, 2 set, 3 delete; any other value skips
            // the entry.
            val operation = EnumSupport.ordinalOf(updateType)
            val documentKey = docRef.a
            when (operation) {
              1 -> {
                val mutation = mutationManager.h.parseUpdate(data!!)
                mutationManager.j(docRef)
                writeBatch.verifyNotCommitted()
                // The update carries an exists(true) precondition, so it applies only to a
                // document that already exists.
                mutations.add(mutation.toMutation(documentKey, WriteCondition.exists(true)))
              }

              2 -> {
                // merge set to true wins over mergeFields; with neither, the document is
                // overwritten.
                val options = update.options!!
                val merge = options.merge
                if (merge != null && merge) {
                  writeBatch.set(docRef, data!!, WriteMode.merge)
                } else {
                  val mergeFields = options.mergeFields
                  if (mergeFields == null) {
                    writeBatch.set(docRef, data!!, WriteMode.overwrite)
                  } else {
                    val fieldPaths = FieldPathConverter.toFieldPaths(mergeFields)
                    writeBatch.set(docRef, data!!, WriteMode.mergeFields(fieldPaths))
                  }
                }
              }

              3 -> {
                mutationManager.j(docRef)
                writeBatch.verifyNotCommitted()
                // A delete carries no precondition, unlike the update branch.
                mutations.add(DeleteOperation(documentKey, WriteCondition.none))
              }

              else -> {}
            }
          }
          writeBatch.verifyNotCommitted()
          // The flag is set only after the last verifyNotCommitted check passes.
          writeBatch.committed = true
          // An empty batch is not committed at all and completes at once with null.
          val result: Task<Any?> =
            if (mutations.isEmpty().not())
              mutationManager.a(BatchCommit(writeBatch, 2)) as Task<Any?>
            else
              Tasks.forResult<Any?>(null)
          // Waits for the commit before replying, so success is sent only after the commit task
          // has finished.
          Tasks.await(result)
          resume.success(null)
        } catch (error: Exception) {
          // Any failure, from parsing to the commit itself, is sent back as an error reply.
          ErrorReplies.sendError(resume, error)
        }
      }

      17 -> updateIndexManager()

      18 -> {
        val plugin = first as FunctionsPlugin
        val args = second as Map<String, Any?>?
        val resume = third as TaskCompletionSource<Any?>
        try {
          val callable = FunctionsPlugin.functionsFor(args)
          val name = args!!["functionName"] as String?
          val uri = args["functionUri"] as String?
          val origin = args["origin"] as String?
          val timeoutMillis = args["timeout"] as Int?
          val useLimitedUseAppCheckTokens = args["limitedUseAppCheckToken"]!! as Boolean
          val data = args["parameters"]

          // With an origin, calls go to an emulator at its host and port; Uri.port is -1 when the
          // origin names no port.
          if (origin != null) {
            val host = Uri.parse(origin).host
            val port = Uri.parse(origin).port
            callable.emulator = EmulatorAddress(host!!, port)
          }

          val options = CallableOptions(useLimitedUseAppCheckTokens)
          var httpsCallable: g0_2
          // functionName is used over functionUri when both are given; with neither, the task
          // fails.
          httpsCallable = if (name != null) {
            g0_2(callable, name, CallOptions(options))
          } else if (uri != null) {
            g0_2(callable, URL(uri), CallOptions(options))
          } else {
            throw IllegalArgumentException("Either functionName or functionUri must be set")
          }

          // The timeout is applied in milliseconds, e.g. 3000 means three seconds.
          if (timeoutMillis != null) {
            val callOptions = httpsCallable.d as CallOptions
            callOptions.timeout = timeoutMillis.toLong()
            callOptions.timeUnit = TimeUnit.MILLISECONDS
          }
          // Blocks until the call finishes and passes on only the result's data.
          val result = Tasks.await(httpsCallable.c(data)) as CallResult
          resume.setResult(result.data)
        } catch (e: Exception) {
          resume.setException(e)
        }
      }

      else -> {
        val plugin = first as MessagingPlugin
        val args = second as Map<*, *>?
        val resume = third as TaskCompletionSource<Any?>
        try {
          val firebaseMessaging = FirebaseMessaging.d()
          // The enabled entry is required; a null map or a missing key throws and fails the task.
          val enabled = args!!["enabled"]!!
          firebaseMessaging.k(enabled as Boolean)
          // The result is built from the messaging instance after the flag is applied.
          resume.setResult(AutoInitState(firebaseMessaging))
        } catch (exception: Exception) {
          resume.setException(exception)
        }
      }
    }
  }

  /**
   * Creates an index manager on first use when the cache is persistent, then enables
   * auto-creation, disables it or deletes all indexes according to the request ordinal.
   */
  private fun updateIndexManager() {

    val app = first as FirestoreMessages.FirestoreApp
    val type = second as FirestoreMessages.IndexRequest
    val resume = third as FirestoreMessages.VoidReply

    val firestore = FirestorePlugin.firestoreFor(app)
    val asyncQueue = firestore.k
    asyncQueue.ensureConfigured()

    if (firestore.m == null) {
      val settings = firestore.j
      val cacheSettings = settings.e
      // The manager is created only for a persistent cache: when cacheSettings is set its type
      // decides, otherwise the boolean settings.c decides.
      if ((if (cacheSettings != null) cacheSettings is PersistentCacheConfig else settings.c)
        || cacheSettings is PersistentCacheConfig
      ) {
        firestore.m = IndexManager(asyncQueue)
      }
    }

    val manager = firestore.m
    if (manager != null) {
      // Ordinal 0 enables auto-creation while holding the provider's lock, 1 disables it and 2
      // deletes all indexes; other ordinals do nothing.
      when (type.ordinal) {
        0 -> {
          val provider = manager.clientProvider
          synchronized(provider) {
            provider.ensureConfigured()
            provider.client.setIndexAutoCreation(true)
          }
        }

        1 ->
          manager.disableAutoCreation()

        2 ->
          manager.deleteAllIndexes()
      }
    } else {
      // Without a manager only a debug log is written.
      Log.d("FlutterFirestorePlugin", "`PersistentCacheIndexManager` is not available.")
    }
    // The reply reports success on every path that reaches here, even when no manager exists.
    resume.success(null)
  }
}
