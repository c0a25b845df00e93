// Stand-in for the host (Minecraft): the frame's timing, which the mod only hands on.
package net.minecraft.client;

public interface DeltaTracker {
}
