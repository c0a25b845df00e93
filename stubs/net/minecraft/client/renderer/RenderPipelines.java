// Stand-in for the host (Minecraft): the render pipelines, by name.
package net.minecraft.client.renderer;

public final class RenderPipelines {
    /**
     * A name string here; Minecraft's is a RenderPipeline object.
     */
    public static final String GUI_TEXTURED = "minecraft:pipeline/gui_textured";

    private RenderPipelines() {
    }
}
