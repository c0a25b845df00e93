/*
 * Turns chat commands and chat markers into image and GIF preview entries. Typed text goes first
 * to allowOutgoingChatMessage, which handles the local toggle and clear commands and replaces a
 * media command with a marker line sent by reflection. modifyOutgoingChatMessage rewrites a
 * command to the same marker when that send did not go through. Incoming chat and game text is
 * scanned by handleIncomingMessage, which hides each matched line and hands a new entry to
 * MediaFeed and MediaLoader. Expiry runs every client tick, and PicChatHud draws the feed just
 * before the vanilla chat.
 */
package ru.norlanor.picchat;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class PicChatClient implements ClientModInitializer {
	public static final String MOD_ID = "picchat";
	public static final int MAX_DOWNLOAD_BYTES = 8 * 1024 * 1024;
	/**
	 * Size in scaled GUI pixels of the box PicChatHud stretches each drawn preview into, whatever
	 * the frame's own size.
	 */
	public static final int PREVIEW_WIDTH = 128;
	public static final int PREVIEW_HEIGHT = 72;
	public static final long READY_LIFETIME_MS = 6_000L;
	public static final long LOADING_LIFETIME_MS = 12_000L;
	public static final long ERROR_LIFETIME_MS = 4_000L;

	/**
	 * Must match the whole message: an optional pic, pc or picchat word, then img or gif and one
	 * http(s) URL with nothing after it; for ".pc gif <url>" group 1 is "gif" and group 2 the URL.
	 */
	private static final Pattern OUTGOING_MEDIA_COMMAND = Pattern.compile(
		"^\\s*\\.(?:(?:pic|pc|picchat)\\s+)?(img|gif)\\s+(https?://\\S+)\\s*$",
		Pattern.CASE_INSENSITIVE
	);
	/**
	 * Unlike the media pattern, the prefix word is required here and may also be ic, so a bare
	 * ".toggle" goes out as normal chat.
	 */
	private static final Pattern OUTGOING_LOCAL_COMMAND = Pattern.compile(
		"^\\s*\\.(?:pic|pc|picchat|ic)\\s+(toggle|clear)\\s*$",
		Pattern.CASE_INSENSITIVE
	);
	/**
	 * Searched anywhere in a line, so a sender prefix may come first: group 1 is set by tagged
	 * forms such as "PC_IMG: url", "[IC GIF] url" or "PC-IMG=>url", group 2 by the raw dot-command
	 * form, and group 3 holds the URL in both.
	 */
	private static final Pattern INCOMING_MARKER = Pattern.compile(
		"(?:\\[?\\s*(?:PC|IC)[_\\s-]?(IMG|GIF)\\s*\\]?\\s*[:=\\-\u2013\u2014>]*\\s*|\\.(?:(?:pic|pc|picchat)\\s+)?(img|gif)\\s+)(https?://\\S+)",
		Pattern.CASE_INSENSITIVE
	);

	/**
	 * Read only by handleIncomingMessage, so outgoing commands and drawing of already queued
	 * entries go on while it is false.
	 */
	private static boolean enabled = true;

	@Override
	public void onInitializeClient() {
		// Returning false from the outgoing ALLOW event cancels the message, and only messages it
		// lets through reach MODIFY_CHAT.
		ClientSendMessageEvents.ALLOW_CHAT.register(PicChatClient::allowOutgoingChatMessage);
		ClientSendMessageEvents.MODIFY_CHAT.register(PicChatClient::modifyOutgoingChatMessage);
		// Returning false hides a received message, so any line that yields a preview entry never
		// shows in chat.
		ClientReceiveMessageEvents.ALLOW_CHAT.register((message, signedMessage, sender, params, receptionTimestamp) ->
			!handleIncomingMessage(message.getString(), profileName(sender)));
		// Action-bar overlay text is always allowed and never parsed; game messages have no
		// profile, so "Server" makes extractSenderName read the name out of the text.
		ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> overlay || !handleIncomingMessage(message.getString(), "Server"));
		ClientReceiveMessageEvents.CHAT.register((message, signedMessage, sender, params, receptionTimestamp) ->
			handleIncomingMessage(message.getString(), profileName(sender)));
		ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
			if (!overlay) {
				handleIncomingMessage(message.getString(), "Server");
			}
		});
		ClientTickEvents.END_CLIENT_TICK.register(client -> MediaFeed.pruneExpired());
		HudElementRegistry.attachElementBefore(
			VanillaHudElements.CHAT,
			Identifier.fromNamespaceAndPath(MOD_ID, "media_overlay"),
			PicChatHud::render
		);
	}

	/**
	 * Returning false keeps the typed text from being sent. For example ".pic clear" empties the
	 * feed with nothing sent, while ".img <url>" adds a "You" entry at once, before any echo from
	 * the server.
	 */
	private static boolean allowOutgoingChatMessage(String message) {
		Matcher localCommand = OUTGOING_LOCAL_COMMAND.matcher(message);
		if (localCommand.matches()) {
			String action = localCommand.group(1).toLowerCase(Locale.ROOT);
			if (action.equals("toggle")) {
				enabled = !enabled;
				sendLocalStatus("PicChat previews: " + (enabled ? "enabled" : "disabled"));
			} else if (action.equals("clear")) {
				MediaFeed.clear();
				sendLocalStatus("PicChat cache cleared.");
			}
			return false;
		}

		Matcher mediaCommand = OUTGOING_MEDIA_COMMAND.matcher(message);
		if (!mediaCommand.matches()) {
			return true;
		}

		String command = mediaCommand.group(1).toLowerCase(Locale.ROOT);
		String url = UrlTools.trimChatUrl(mediaCommand.group(2));
		if (!UrlTools.isHttpUrl(url)) {
			sendLocalStatus("PicChat: invalid URL.");
			return false;
		}

		// A GIF-looking URL is typed as GIF even when the command word was img.
		MediaType type = command.equals("gif") || UrlTools.looksLikeGif(url) ? MediaType.GIF : MediaType.IMAGE;
		addLocalMedia("You", url, type);
		// When the marker went out the typed command is cancelled; when sending failed it is let
		// through so modifyOutgoingChatMessage can turn it into the marker instead.
		return !sendChatPacket(markerMessage(type, url));
	}

	private static String modifyOutgoingChatMessage(String message) {
		Matcher matcher = OUTGOING_MEDIA_COMMAND.matcher(message);
		if (!matcher.matches()) {
			return message;
		}

		String command = matcher.group(1).toLowerCase(Locale.ROOT);
		String url = UrlTools.trimChatUrl(matcher.group(2));
		if (!UrlTools.isHttpUrl(url)) {
			sendLocalStatus("PicChat: invalid URL.");
			return message;
		}

		// Here the type comes from the command word alone; the receiving side still checks the URL
		// with looksLikeGif.
		MediaType type = command.equals("gif") ? MediaType.GIF : MediaType.IMAGE;
		return markerMessage(type, url);
	}

	private static String markerMessage(MediaType type, String url) {
		// Produces the tagged form that INCOMING_MARKER reads through group 1.
		return type == MediaType.GIF ? "PC_GIF: " + url : "PC_IMG: " + url;
	}

	/**
	 * Returns true only when an entry was queued, which the ALLOW listeners use to hide the line;
	 * null, blank or marker-free text gives false, as does any text while previews are off.
	 */
	private static boolean handleIncomingMessage(String plainText, String fallbackSender) {
		if (!enabled || plainText == null || plainText.isBlank()) {
			return false;
		}

		Matcher matcher = INCOMING_MARKER.matcher(plainText);
		// Only the first marker in a line is used.
		if (!matcher.find()) {
			return false;
		}

		String markerType = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
		String url = UrlTools.trimChatUrl(matcher.group(3));
		if (!UrlTools.isHttpUrl(url)) {
			return false;
		}

		MediaType type = markerType.equalsIgnoreCase("gif") || UrlTools.looksLikeGif(url)
			? MediaType.GIF
			: MediaType.IMAGE;
		// The marker's start index tells how much leading text may hold the sender's name.
		String sender = extractSenderName(plainText, fallbackSender, matcher.start());
		addLocalMedia(sender, url, type);
		return true;
	}

	private static void addLocalMedia(String sender, String url, MediaType type) {
		MediaEntry entry = new MediaEntry(sender, url, type);
		if (MediaFeed.add(entry)) {
			MediaLoader.load(entry);
		}
	}

	/**
	 * Calls a public no-argument name() and then getName() on the sender, returning the first
	 * non-blank String; a null sender or failed lookups give "Player".
	 */
	private static String profileName(Object sender) {
		if (sender == null) {
			return "Player";
		}
		for (String methodName : new String[]{"name", "getName"}) {
			try {
				Object value = sender.getClass().getMethod(methodName).invoke(sender);
				if (value instanceof String name && !name.isBlank()) {
					return name;
				}
			} catch (ReflectiveOperationException ignored) {
			}
		}
		return "Player";
	}

	/**
	 * A real profile name is returned as is; only the "Server" fallback or a blank one leads to
	 * parsing. Example: "<Name> PC_IMG: url" leaves "<Name>" before the marker, then "Name";
	 * "[Name]: PC_GIF: url" drops the colon, then the brackets.
	 */
	private static String extractSenderName(String text, String fallbackSender, int markerIndex) {
		if (fallbackSender != null && !fallbackSender.isBlank() && !fallbackSender.equals("Server")) {
			return fallbackSender;
		}
		// A marker at the very start leaves no prefix to read.
		if (markerIndex <= 0) {
			return fallbackSender == null || fallbackSender.isBlank() ? "Player" : fallbackSender;
		}

		String before = text.substring(0, markerIndex).trim();
		if (before.endsWith(":")) {
			before = before.substring(0, before.length() - 1).trim();
		}
		// Only the text inside the first <...> pair is kept.
		if (before.startsWith("<") && before.contains(">")) {
			int close = before.indexOf('>');
			before = before.substring(1, close).trim();
		}
		before = before.replace("[", "").replace("]", "").trim();
		return before.isBlank() ? "Player" : before;
	}

	/**
	 * Returns true only when the reflective call completed; each failure path also posts a local
	 * status line.
	 */
	private static boolean sendChatPacket(String text) {
		Minecraft client = Minecraft.getInstance();
		Object connection = findClientConnection(client);
		if (connection == null) {
			sendLocalStatus("PicChat: cannot access chat connection.");
			return false;
		}

		// sendChat is tried before sendChatMessage, each needing exactly one String parameter.
		Method method = findStringMethod(connection.getClass(), "sendChat");
		if (method == null) {
			method = findStringMethod(connection.getClass(), "sendChatMessage");
		}
		if (method == null) {
			sendLocalStatus("PicChat: chat send method was not found.");
			return false;
		}

		try {
			// Needed because findStringMethod can return non-public declared methods.
			method.setAccessible(true);
			method.invoke(connection, text);
			return true;
		} catch (ReflectiveOperationException exception) {
			sendLocalStatus("PicChat: failed to send marker message.");
			return false;
		}
	}

	// Looks the connection up reflectively, falling back to the player's public "connection" field.
	private static Object findClientConnection(Minecraft client) {
		try {
			// getMethod sees public methods only; a null result also falls through to the player
			// field.
			Object value = client.getClass().getMethod("getConnection").invoke(client);
			if (value != null) {
				return value;
			}
		} catch (ReflectiveOperationException ignored) {
		}
		if (client.player == null) {
			return null;
		}
		try {
			return client.player.getClass().getField("connection").get(client.player);
		} catch (ReflectiveOperationException ignored) {
			return null;
		}
	}

	/**
	 * Walks from the given class up through its superclasses, so a subclass declaration wins over
	 * an inherited one; returns null when no class declares a one-String method of that name.
	 */
	private static Method findStringMethod(Class<?> startClass, String name) {
		for (Class<?> current = startClass; current != null; current = current.getSuperclass()) {
			for (Method method : current.getDeclaredMethods()) {
				if (method.getName().equals(name)
					&& method.getParameterCount() == 1
					&& method.getParameterTypes()[0] == String.class) {
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * Shown only in the local player's chat, never sent; dropped when there is no player, as
	 * outside a world.
	 */
	private static void sendLocalStatus(String text) {
		Minecraft client = Minecraft.getInstance();
		if (client.player != null) {
			client.player.sendSystemMessage(Component.literal(text));
		}
	}
}
