// Stand-in for the host (Fabric API): events run on a chat line the player sends.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

/**
 * Only two chat events here; Fabric's class also has command and canceled events.
 */
public final class ClientSendMessageEvents {
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(listeners -> message -> listeners.stream().allMatch(listener -> listener.allowSendChatMessage(message)));
    public static final Event<ModifyChat> MODIFY_CHAT = new Event<>(listeners -> message -> {
        for (ModifyChat listener : listeners) {
            message = listener.modifySendChatMessage(message);
        }
        return message;
    });

    private ClientSendMessageEvents() {
    }

    public interface AllowChat {
        boolean allowSendChatMessage(String message);
    }

    public interface ModifyChat {
        String modifySendChatMessage(String message);
    }
}
