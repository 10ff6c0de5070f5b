/*
 * The base component provider; its constructor takes the settings and stores nothing.
 */
package firestorecore;

import com.google.firebase.firestore.FirebaseFirestoreSettings;

/** Chosen for memory persistence. */
public class MemoryComponentProvider {
    public MemoryComponentProvider(FirebaseFirestoreSettings settings) {
    }
}
