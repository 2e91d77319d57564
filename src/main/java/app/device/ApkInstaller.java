/*
 * Installs an APK file passed as the function's argument, by one of two routes chosen by kind, and
 * reports to a Flutter method-call result. Kind 0 opens the system package viewer through a
 * FileProvider URI and answers "prompted" at once. Any other kind opens a PackageInstaller
 * session, registers a receiver for the install-result broadcast, and hands the copy and commit to
 * SessionCommitTask on a new thread. After that, InstallResultReceiver or the task's failure path
 * answers through InstallCallback.
 */
package app.device;

import compat.Sessions;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function1;
import install.InstallCallback;
import kotlin.jvm.internal.Intrinsics;
import plugin.ActivityHolder;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

public final class ApkInstaller implements Function1 {
    public final int kind;
    public final ActivityHolder activityHolder;
    public final MethodChannel.Result result;

    public ApkInstaller(ActivityHolder activityHolder, MethodChannel.Result pluginResult, int kind) {
        this.kind = kind;
        this.activityHolder = activityHolder;
        this.result = pluginResult;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.kind) {
                case 0:
                    File file = (File) obj;
                    Intrinsics.checkNotNullParameter(file, "apk");
                    Activity activity = this.activityHolder.activity;
                    // The authority is the app's package name plus ".apkprovider". It has to match
                    // a FileProvider declared under that name, or the URI cannot be built.
                    Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".apkprovider", file);
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                    // This flag gives the receiving installer app read access to the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    this.result.success("prompted");
                    return kotlin.Unit.INSTANCE;
                default:
                    File apkFile = (File) obj;
                    Intrinsics.checkNotNullParameter(apkFile, "apk");
                    Activity context = this.activityHolder.activity;
                    PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
                    Intrinsics.checkNotNullExpressionValue(packageInstaller, "getPackageInstaller(...)");
                    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    // Limits the session to installing under this app's own package name.
                    params.setAppPackageName(context.getPackageName());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Sessions.applyFlags(params);
                    }
                    // The session is only created here; it is opened and filled on the worker
                    // thread.
                    int sessionId = packageInstaller.createSession(params);
                    InstallCallback callback = new InstallCallback(this.result);
                    ActivityHolder activityHolder = this.activityHolder;
                    // Before the new receiver is stored in the holder, any receiver from an
                    // earlier attempt is dropped through the holder.
                    activityHolder.unregisterReceiver();
                    InstallResultReceiver receiver = new InstallResultReceiver(activityHolder, callback);
                    activityHolder.receiver = receiver;
                    // Not exported, so only broadcasts from within the app or the system reach it.
                    // SessionCommitTask's PendingIntent targets this same action with the package
                    // set.
                    ContextCompat.registerReceiver(context, receiver, new IntentFilter("com.enakpay.enakpay_agent.INSTALL_RESULT"), ContextCompat.RECEIVER_NOT_EXPORTED);
                    // Copying the whole file and committing run off the caller's thread. This
                    // method returns before the install result is known.
                    new Thread(new SessionCommitTask(packageInstaller, sessionId, activityHolder, apkFile, callback)).start();
                    return kotlin.Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Lets checked exceptions escape unchanged without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
