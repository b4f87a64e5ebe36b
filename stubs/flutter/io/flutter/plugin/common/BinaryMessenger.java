// Stand-in for io.flutter.plugin.common.BinaryMessenger (Flutter embedding, not on Maven Central).
// Handlers take in-process MethodCall objects with a MethodChannel.Result for the reply, instead of
// encoded ByteBuffers.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sets the handler for calls arriving on the channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
