/*
 * Declares the marker interface that the core plug-in implements as its app host API.
 */
package firebasecore;

public interface CoreApi {
    interface AppHostApi {}
}
