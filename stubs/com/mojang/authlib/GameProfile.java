// Stand-in for the host (Minecraft's account library): the profile of a chat message's sender.
package com.mojang.authlib;

public record GameProfile(String name) {
}
