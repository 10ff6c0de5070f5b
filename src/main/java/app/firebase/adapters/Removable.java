/*
 * A single-method interface, so a lambda can serve as the handle.
 */
package app.firebase.adapters;

/** The handle of a registered listener; remove() unregisters it. */
public interface Removable {
    void remove();
}
