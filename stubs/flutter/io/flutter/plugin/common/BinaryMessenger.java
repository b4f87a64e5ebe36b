// Stand-in for io.flutter.plugin.common.BinaryMessenger (Flutter embedding, not on Maven Central).
// Messages travel in-process as MethodCall objects with a MethodChannel.Result for the reply, instead of
// encoded ByteBuffers.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sends a call on the channel; the reply arrives through the callback. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);

    /** Sets the handler for calls arriving on the channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
