/*
 * Callback receiving a value or a Firestore error. QuerySnapshotCompleter treats a null error as
 * success.
 */
package app.firebase.adapters;

import com.google.firebase.firestore.FirebaseFirestoreException;

public interface ResultCallback<T> {
    void complete(T value, FirebaseFirestoreException error);
}
