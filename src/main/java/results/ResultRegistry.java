/*
 * Declares a result registry with an empty nested listener contract.
 */
package results;

public class ResultRegistry { public interface Listener {} }
