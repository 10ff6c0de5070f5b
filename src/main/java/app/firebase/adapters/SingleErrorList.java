/*
 * List that holds exactly the one element given at construction. Later additions are not
 * restricted.
 */
package app.firebase.adapters;

import java.util.ArrayList;

public final class SingleErrorList extends ArrayList<com.google.firebase.firestore.a_2> {
    public SingleErrorList(com.google.firebase.firestore.a_2 element) {
        this.add(element);
    }
}
