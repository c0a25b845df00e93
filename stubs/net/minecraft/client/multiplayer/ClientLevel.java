// Stand-in for the host (Minecraft): the world the client stands in.
package net.minecraft.client.multiplayer;

public final class ClientLevel {
}
