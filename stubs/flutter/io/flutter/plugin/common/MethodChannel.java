// Stand-in for io.flutter.plugin.common.MethodChannel (Flutter embedding, not on Maven Central).
package io.flutter.plugin.common;

public class MethodChannel {

    private final BinaryMessenger messenger;
    private final String name;

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * Unlike Flutter's Result, there is no error(code, message, details), so a reply here can only
     * succeed or say the method is not implemented.
     */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }
}
