/*
 * Holds the shared registry of apps by name and connects a task's completion to a list reply.
 */
package firebasecore;

import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.HashMap;
import java.util.Map;

public class CorePlugin implements CoreApi.AppHostApi {
    public static final Map<String, CoreApp> registry = new HashMap<>();

    /**
     * With no executor given, the Task runs the listener on the main thread.
     */
    public static void listen(TaskCompletionSource source, ListReply reply) {
        source.getTask().addOnCompleteListener(reply);
    }
}
