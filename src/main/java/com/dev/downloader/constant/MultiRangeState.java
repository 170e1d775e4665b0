/*
 * None, Parent or Child: an item's role in a merged range download.
 */
package com.dev.downloader.constant;

/**
 * In merge mode a Parent item downloads one range that holds its own file and its Child items'.
 */
public enum MultiRangeState {
    None, Parent, Child
}
