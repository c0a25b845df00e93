// Stand-in for the host (Fabric API): keeps the attached HUD elements; the host renders them each frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<HudElement> ELEMENTS = new CopyOnWriteArrayList<>();

    private HudElementRegistry() {
    }

    // The vanilla elements are not drawn here, so there is no order to keep around them
    public static void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        ELEMENTS.add(element);
    }

    public static void renderAll(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        ELEMENTS.forEach(element -> element.render(graphics, tickCounter));
    }
}
