/*
 * Draws the media feed as a column of panels in the top-right corner on each HUD render. Each
 * panel shows a sender-and-type title, then a loading line, an error line or the current frame
 * stretched into a fixed 128×72 box. Panel sizes come from panelHeight, and texture drawing goes
 * through a reflectively found innerBlit with a plain blit as fallback.
 */
package ru.norlanor.picchat;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;

public final class PicChatHud {
	/**
	 * 148 = 10 px left inset + 128 px preview + 10 px right.
	 */
	private static final int PANEL_WIDTH = 148;
	private static final int GAP = 5;
	private static final int TOP_MARGIN = 7;
	private static final int RIGHT_MARGIN = 7;

	private PicChatHud() {
	}

	public static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null) {
			return;
		}

		List<MediaEntry> entries = MediaFeed.snapshot();
		if (entries.isEmpty()) {
			return;
		}

		int screenWidth = minecraft.getWindow().getGuiScaledWidth();
		int screenHeight = minecraft.getWindow().getGuiScaledHeight();
		// Right-aligned with a 7 px margin: a 427 px wide screen gives x = 272, and narrow screens
		// clamp to x = 4.
		int x = Math.max(4, screenWidth - PANEL_WIDTH - RIGHT_MARGIN);
		int y = TOP_MARGIN;

		// Walks the snapshot from its last element to its first, stacking downward; the first
		// panel that would end within 4 px of the bottom stops the loop, so every later entry is
		// skipped.
		for (int i = entries.size() - 1; i >= 0; i--) {
			MediaEntry entry = entries.get(i);
			int panelHeight = panelHeight(entry);
			if (y + panelHeight > screenHeight - 4) {
				break;
			}
			renderEntry(graphics, minecraft, entry, x, y, PANEL_WIDTH, panelHeight);
			y += panelHeight + GAP;
		}
	}

	private static void renderEntry(
		GuiGraphicsExtractor graphics,
		Minecraft minecraft,
		MediaEntry entry,
		int x,
		int y,
		int width,
		int height
	) {
		graphics.fill(x, y, x + width, y + height, 0xB40A0A0E);
		graphics.outline(x, y, width, height, 0x66FFFFFF);

		String title = shorten(entry.sender() + " \u2022 " + (entry.type() == MediaType.GIF ? "GIF" : "IMG"), 19);
		graphics.text(minecraft.font, title, x + 7, y + 6, 0xFFFFFFFF, false);

		if (entry.status() == MediaStatus.LOADING) {
			graphics.text(minecraft.font, "Loading...", x + 7, y + 21, 0xFFB8B8B8, false);
			return;
		}
		if (entry.status() == MediaStatus.ERROR) {
			graphics.text(minecraft.font, "Failed: " + shorten(entry.errorMessage(), 13), x + 7, y + 21, 0xFFFF7777, false);
			return;
		}

		TextureFrame frame = entry.currentFrame();
		if (frame == null) {
			graphics.text(minecraft.font, "No frame.", x + 7, y + 21, 0xFFFF7777, false);
			return;
		}

		int imageX = x + 10;
		int imageY = y + 21;
		int drawWidth = PicChatClient.PREVIEW_WIDTH;
		int drawHeight = PicChatClient.PREVIEW_HEIGHT;
		// Leaves a 1 px dark border around the preview area.
		graphics.fill(imageX - 1, imageY - 1, imageX + drawWidth + 1, imageY + drawHeight + 1, 0xFF101016);
		drawTextureNoCrop(graphics, frame, imageX, imageY, drawWidth, drawHeight);

		if (entry.type() == MediaType.GIF) {
			graphics.fill(imageX + 4, imageY + 4, imageX + 30, imageY + 15, 0xAA000000);
			graphics.text(minecraft.font, "GIF", imageX + 8, imageY + 6, 0xFFFFFFFF, false);
		}
	}

	// Stretches the whole texture over the target area; falls back to a plain blit if innerBlit is unavailable.
	private static void drawTextureNoCrop(
		GuiGraphicsExtractor graphics,
		TextureFrame frame,
		int x,
		int y,
		int width,
		int height
	) {
		// First use of the holder runs the lookup once; later calls reuse the cached result.
		Method innerBlit = InnerBlitHolder.METHOD;
		if (innerBlit != null) {
			try {
				// Arguments are pipeline, texture, x0, x1, y0, y1, then u and v each spanning 0 to
				// 1 for the whole texture, and -1 as an ARGB colour with every bit set, i.e.
				// opaque white.
				innerBlit.invoke(
					graphics,
					RenderPipelines.GUI_TEXTURED,
					frame.textureId(),
					x,
					x + width,
					y,
					y + height,
					0.0F,
					1.0F,
					0.0F,
					1.0F,
					-1
				);
				return;
			} catch (ReflectiveOperationException | RuntimeException ignored) {
			}
		}

		// Takes a width-by-height region from texel (0,0) of a texture of the frame's size instead
		// of scaling it.
		graphics.blit(RenderPipelines.GUI_TEXTURED, frame.textureId(), x, y, 0.0F, 0.0F, width, height, frame.width(), frame.height());
	}

	private static final class InnerBlitHolder {
		private static final Method METHOD = findInnerBlitMethod();

		private static Method findInnerBlitMethod() {
			for (Method method : GuiGraphicsExtractor.class.getDeclaredMethods()) {
				// The first declared innerBlit with 11 parameters is used without checking its
				// parameter types, so call failures are caught by the caller.
				if (method.getName().equals("innerBlit") && method.getParameterCount() == 11) {
					try {
						method.setAccessible(true);
						return method;
					} catch (RuntimeException ignored) {
						return null;
					}
				}
			}
			return null;
		}
	}

	/**
	 * READY panels are 21 px header + 72 px preview + 5 px = 98 px; other statuses get 36 px for
	 * one text line.
	 */
	private static int panelHeight(MediaEntry entry) {
		if (entry.status() != MediaStatus.READY) {
			return 36;
		}
		return 21 + PicChatClient.PREVIEW_HEIGHT + 5;
	}

	private static String shorten(String text, int maxLength) {
		if (text == null) {
			return "";
		}
		if (text.length() <= maxLength) {
			return text;
		}
		// For maxLength 13 this keeps 10 characters plus "...", so a result fits maxLength
		// whenever it is 3 or more.
		return text.substring(0, Math.max(0, maxLength - 3)) + "...";
	}
}
