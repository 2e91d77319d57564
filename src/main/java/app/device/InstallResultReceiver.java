/*
 * Receives the install-status broadcast for a PackageInstaller session and turns it into a reply
 * on the Flutter result held by InstallCallback. On pending user action it starts the system's
 * confirmation screen and answers "prompted". On success it answers "installed". Any other status
 * fails the callback with the system's message or a text built from the status code. The receiver
 * is unregistered through the holder as soon as a broadcast arrives.
 */
package app.device;

import install.InstallCallback;
import io.flutter.plugin.common.MethodChannel;
import intents.Intents;
import kotlin.jvm.internal.Intrinsics;
import plugin.ActivityHolder;
import text.Messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

public final class InstallResultReceiver extends BroadcastReceiver {
    public final ActivityHolder activityHolder;
    public final InstallCallback callback;

    public InstallResultReceiver(ActivityHolder activityHolder, InstallCallback installCallback) {
        super();
        this.activityHolder = activityHolder;
        this.callback = installCallback;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        String reason;
        InstallCallback callback = this.callback;
        MethodChannel.Result pluginResult = callback.result;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // A missing status extra counts as failure.
        int status = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
        ActivityHolder activityHolder = this.activityHolder;
        // Unregistered before the status is handled, so this receiver handles at most one
        // broadcast.
        activityHolder.unregisterReceiver();
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = null;
            // From API 33 the extra is read through Intents.extraIntent; older versions use the
            // untyped getParcelableExtra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                confirmation = Intents.extraIntent(intent);
            } else {
                confirmation = (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");
            }
            if (confirmation == null) {
                callback.fail("Android asked for confirmation but sent no screen to show.");
            } else {
                // NEW_TASK lets the confirmation activity start in a task of its own.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activityHolder.activity.startActivity(confirmation);
                // The replied flag ensures the result is answered at most once; if the callback
                // has already replied, nothing more is sent.
                if (!callback.replied) {
                    callback.replied = true;
                    pluginResult.success("prompted");
                }
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            if (!callback.replied) {
                callback.replied = true;
                pluginResult.success("installed");
            }
        } else {
            String detail = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
            InstallCallback failure = callback;
            if (detail != null) {
                reason = detail;
            } else {
                // With no message from the system, the reason is a text built by Messages.format
                // around the status code.
                reason = Messages.format(status, "The system refused the update (status ", ").");
            }
            failure.fail(reason);
        }
    }
}
