/*
 * A subclass that adds nothing to the memory provider and passes its settings to that constructor.
 */
package firestorecore;

import com.google.firebase.firestore.FirebaseFirestoreSettings;

/** Chosen for disk persistence. */
public final class DiskComponentProvider extends MemoryComponentProvider {
    public DiskComponentProvider(FirebaseFirestoreSettings settings) {
        super(settings);
    }
}
