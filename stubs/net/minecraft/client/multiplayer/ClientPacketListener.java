// Stand-in for the host (Minecraft with Fabric): the connection to the server, which here prints what reaches it.
package net.minecraft.client.multiplayer;

import java.time.Instant;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.network.chat.Component;

public final class ClientPacketListener {
    public void sendChat(String message) {
        if (ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(message)) {
            System.out.println("[to server] " + ClientSendMessageEvents.MODIFY_CHAT.invoker().modifySendChatMessage(message));
        }
    }

    public void handlePlayerChat(GameProfile sender, String text) {
        Component message = Component.literal("<" + sender.name() + "> " + text);
        Instant receptionTimestamp = Instant.now();
        if (ClientReceiveMessageEvents.ALLOW_CHAT.invoker().allowReceiveChatMessage(message, null, sender, null, receptionTimestamp)) {
            ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(message, null, sender, null, receptionTimestamp);
            System.out.println("[chat] " + message.getString());
        }
    }

    public void handleSystemChat(Component message) {
        // Overlay is always false here; in the game a system message can arrive as an action-bar
        // overlay, and Fabric passes that flag through.
        if (ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, false)) {
            ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, false);
            System.out.println("[chat] " + message.getString());
        }
    }
}
