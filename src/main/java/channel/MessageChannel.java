/*
 * Callback types for channel calls: one receives a call's result, the other handles an incoming
 * message and answers through a Reply.
 */
package channel;

public class MessageChannel {
    public interface ResultListener { void handleResult(Object result); }
    public interface MessageHandler { void handleChannelCall(Object message, Reply reply); }
}
