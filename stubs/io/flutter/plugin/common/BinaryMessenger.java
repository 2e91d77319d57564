// Stand-in for the Flutter engine, which can't be had here: the channel transport between the
// Dart side and the plugins, reduced to handing a call to the handler registered under a name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Hands call to the handler of channel; with none, the reply is notImplemented. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
