// Stand-in for the host (Minecraft): keeps the textures by their ids.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        textures.put(id, texture);
    }

    // The texture and its pixels go with it
    public void release(Identifier id) {
        // The texture is only dropped here; Minecraft also closes it.
        textures.remove(id);
    }
}
