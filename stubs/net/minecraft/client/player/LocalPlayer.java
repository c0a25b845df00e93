// Stand-in for the host (Minecraft): the player, whose status lines are printed.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public final class LocalPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientPacketListener connection) {
        this.connection = connection;
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[status] " + message.getString());
    }
}
