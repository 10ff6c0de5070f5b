/*
 * Runs the client's jobs on a single thread in submission order and returns each job as a Task.
 */
package firestorecore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the client's work one job at a time, in order, on one thread. */
public final class AsyncQueue {
    public final Worker executor = new Worker();

    /**
     * Wraps the runnable as a callable that returns null, so its Task completes with null or with
     * the runnable's exception.
     */
    public Task<Void> enqueue(Runnable task) {
        return executor.submit(Executors.callable(task, null));
    }

    public static final class Worker {
        /**
         * Each Worker creates its own thread, so each AsyncQueue runs its jobs apart from every
         * other queue.
         */
        private final ExecutorService thread = Executors.newSingleThreadExecutor();

        public <T> Task<T> submit(Callable<T> task) {
            // Tasks.call completes the Task with the callable's result or its exception.
            return Tasks.call(thread, task);
        }
    }
}
