/*
 * Relays each string message unchanged to the listener fixed at construction, on the caller's
 * thread.
 */
package plugin;

/* Passes each message on to the listener it serves. */
public class MessageForwarder {
    public final Listener listener;

    public MessageForwarder(Listener listener) { this.listener = listener; }

    public void receiveMessage(String message) { listener.forwardMessage(message); }

    public interface Listener { void forwardMessage(String message); }
}
