/*
 * Two states of the plugin, Ready or NotReady, with no other data.
 */
package com.dev.downloader.constant;

public enum PluginState {
    Ready, NotReady
}
