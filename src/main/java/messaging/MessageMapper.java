/*
 * Copies a push message's id, sender id and data map into a new mutable map under fixed string
 * keys.
 */
package messaging;

import java.util.HashMap;
import push.PushMessage;

public final class MessageMapper {
    public static HashMap<String, Object> toMap(PushMessage message) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("messageId", message.messageId);
        map.put("senderId", message.senderId);
        map.put("data", message.data);
        return map;
    }
}
