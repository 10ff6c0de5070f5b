/*
 * A completion listener that replies with the given list plus the task's result on success, or
 * with a wrapped error on failure.
 */
package firebasecore;

import channel.Reply;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import replies.ReplyLists;

public final class ListReply implements OnCompleteListener {
    private final ArrayList list;
    private final Reply reply;

    public ListReply(ArrayList list, Reply reply) {
        this.list = list;
        this.reply = reply;
    }

    @Override
    public void onComplete(Task task) {
        // Appends to the list passed in, so the caller's list [a] becomes [a, result].
        if (task.isSuccessful()) list.add(task.getResult());
        // On failure the list is not used; wrapError gets the task's exception instead.
        reply.reply(task.isSuccessful() ? list : ReplyLists.wrapError(task.getException()));
    }
}
