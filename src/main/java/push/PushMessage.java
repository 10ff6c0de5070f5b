/*
 * Holds a push message's id, sender id and string-to-string data in final fields that the
 * constructor sets once.
 */
package push;

import java.util.Map;

public final class PushMessage {
    public final String messageId, senderId;
    public final Map<String, String> data;

    public PushMessage(String messageId, String senderId, Map<String, String> data) {
        this.messageId = messageId;
        this.senderId = senderId;
        this.data = data;
    }
}
