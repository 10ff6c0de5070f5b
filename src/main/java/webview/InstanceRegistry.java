/*
 * Maps instances to numeric ids in both directions, keeping weak references alongside strong ones.
 */
package webview;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class InstanceRegistry {
    public final Map<Object, Object> identifiers = new WeakHashMap<>(), weakInstances = new HashMap<>(),
            strongInstances = new HashMap<>(), referenceIds = new HashMap<>();

    /**
     * One add fills all four maps; strongInstances keeps the instance reachable, so its weak
     * entries stay valid while it remains registered.
     */
    public void addInstance(Object instance, Long id) {
        WeakReference<Object> ref = new WeakReference<>(instance);
        identifiers.put(instance, id);
        weakInstances.put(id, ref);
        referenceIds.put(ref, id);
        strongInstances.put(id, instance);
    }

    /**
     * Reads only the strong map, so an id that was never added gives null.
     */
    public Object getInstance(Long id) { return strongInstances.get(id); }

    public interface Listener {}
}
