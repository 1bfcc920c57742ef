package com.wellelio.madhillbt;

/**
 * The handler that a game registers through BluetoothMain.registerMessageHandler. The extension
 * only keeps it and calls nothing on it.
 */
public interface PluginCallback {
}
