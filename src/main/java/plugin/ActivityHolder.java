/*
 * Registers itself on the updater method channel. It answers three methods: two install the APK at
 * a given path, either through an installer session or by opening the installer screen, and the
 * third ends the app. The receiver field is shared with the install path. Before an install
 * failure is reported, Dispatcher calls unregisterReceiver to drop that receiver once.
 */
package plugin;

import app.device.ApkInstaller;
import app.device.ProcessKiller;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * The update plugin: serves the updater channel for activity and holds the receiver that waits
 * for an install result.
 */
public final class ActivityHolder implements MethodChannel.MethodCallHandler {
    public final Activity activity;
    public final Handler handler;
    public BroadcastReceiver receiver;

    public ActivityHolder(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        // The handler is bound to the main looper, so posted work such as the process kill runs on
        // the UI thread after the current call returns.
        this.handler = new Handler(Looper.getMainLooper());
        new MethodChannel(messenger, "enakpay/updater").setMethodCallHandler(this);
    }

    /**
     * The null check makes a second call a no-op, and clearing the field stops the same receiver
     * from being unregistered twice.
     */
    public final void unregisterReceiver() {
        if (this.receiver != null) {
            this.activity.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "installApk":
            case "promptInstall":
                String path = call.argument("path");
                // Refuses a missing path, and also a path that is a directory or does not exist,
                // before any installer is built.
                if (path == null || !new File(path).isFile()) {
                    result.error("bad_arguments", call.method + " needs the path of an APK file", null);
                    return;
                }
                // kind 1 installs through a session, kind 0 opens the installer screen.
                new ApkInstaller(this, result, call.method.equals("installApk") ? 1 : 0).invoke(new File(path));
                return;
            case "exitApp":
                // The reply goes out first and the kill is only posted, so the caller gets true
                // before the process ends.
                result.success(true);
                this.handler.post(new ProcessKiller());
                return;
            default:
                result.notImplemented();
        }
    }
}
