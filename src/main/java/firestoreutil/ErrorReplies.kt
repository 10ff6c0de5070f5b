/*
 * Sends unwrapped errors to a reply and joins field path segments into dotted strings.
 */
package firestoreutil

import firestoreplugin.FirestoreMessages
import java.util.concurrent.ExecutionException

object ErrorReplies {
    /** Replies the failure, unwrapped from what Tasks.await throws. */
    fun sendError(reply: FirestoreMessages.VoidReply, e: Exception) =
        reply.error((e as? ExecutionException)?.cause ?: e)
}

object FieldPathConverter {
    /**
     * Example: [[a, b], [c]] gives [a.b, c]; a segment that itself contains a dot is joined
     * unchanged.
     */
    fun toFieldPaths(paths: List<List<String>>) = paths.map { it.joinToString(".") }
}
