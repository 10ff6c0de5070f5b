package clientops

import com.google.firebase.firestore.a_2
import com.google.firebase.firestore.i
import java.util.concurrent.Callable

/** An aggregate query: the query and its aggregate fields. */
class AggregateRequest(val query: i, val fields: List<a_2>)

/** Work that the client runs on its queue (FirestoreClient.execute). */
class ClientRequest(val payload: Callable<*>)
