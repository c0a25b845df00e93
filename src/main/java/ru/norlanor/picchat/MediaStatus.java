/*
 * Lifecycle of a media entry; each state has its own expiry lifetime.
 */
package ru.norlanor.picchat;

public enum MediaStatus {
    LOADING,
    READY,
    ERROR
}
