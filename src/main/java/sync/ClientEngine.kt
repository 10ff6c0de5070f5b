/*
 * Gives the Firestore client and the async event listener local names in this package.
 */
package sync

typealias ClientEngine = firestorecore.FirestoreClient
typealias MutedEventListener = firestorecore.AsyncEventListener
