// Stand-in for the host (Fabric API): events run on a chat or server message that arrives.
package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

public final class ClientReceiveMessageEvents {
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(listeners -> (message, signedMessage, sender, params, receptionTimestamp) ->
        listeners.stream().allMatch(listener -> listener.allowReceiveChatMessage(message, signedMessage, sender, params, receptionTimestamp)));
    public static final Event<AllowGame> ALLOW_GAME = new Event<>(listeners -> (message, overlay) ->
        listeners.stream().allMatch(listener -> listener.allowReceiveGameMessage(message, overlay)));
    public static final Event<Chat> CHAT = new Event<>(listeners -> (message, signedMessage, sender, params, receptionTimestamp) ->
        listeners.forEach(listener -> listener.onReceiveChatMessage(message, signedMessage, sender, params, receptionTimestamp)));
    public static final Event<Game> GAME = new Event<>(listeners -> (message, overlay) ->
        listeners.forEach(listener -> listener.onReceiveGameMessage(message, overlay)));

    private ClientReceiveMessageEvents() {
    }

    public interface AllowChat {
        /**
         * Here signedMessage and params are plain Object; in Fabric they are PlayerChatMessage and
         * ChatType.Bound.
         */
        boolean allowReceiveChatMessage(Component message, Object signedMessage, GameProfile sender, Object params, Instant receptionTimestamp);
    }

    public interface AllowGame {
        boolean allowReceiveGameMessage(Component message, boolean overlay);
    }

    public interface Chat {
        void onReceiveChatMessage(Component message, Object signedMessage, GameProfile sender, Object params, Instant receptionTimestamp);
    }

    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }
}
