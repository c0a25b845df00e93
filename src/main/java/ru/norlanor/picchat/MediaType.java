/*
 * Requested media kind; GIF sends decoding through the GIF decoder first.
 */
package ru.norlanor.picchat;

public enum MediaType {
    IMAGE,
    GIF
}
