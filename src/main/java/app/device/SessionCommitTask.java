/*
 * Background step of a PackageInstaller session install that ApkInstaller starts. It opens the
 * session, streams the APK file into it, then syncs and closes the stream. It then commits with a
 * PendingIntent broadcast that InstallResultReceiver listens for. Resources are closed in the
 * reverse order of opening. Any failure up to closing the session leads to abandoning the session
 * and posting the error, with the callback, in a Dispatcher to the holder's handler.
 */
package app.device;

import common.Dispatcher;
import install.InstallCallback;
import kotlin.jvm.internal.Intrinsics;
import plugin.ActivityHolder;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

public final class SessionCommitTask implements Runnable {
    public final PackageInstaller installer;
    public final int sessionId;
    public final ActivityHolder activityHolder;
    public final File apkFile;
    public final InstallCallback callback;

    public SessionCommitTask(PackageInstaller packageInstaller, int sessionId, ActivityHolder activityHolder, File file, InstallCallback installCallback) {
        this.installer = packageInstaller;
        this.sessionId = sessionId;
        this.activityHolder = activityHolder;
        this.apkFile = file;
        this.callback = installCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PackageInstaller packageInstaller = this.installer;
        int sessionId = this.sessionId;
        ActivityHolder activityHolder = this.activityHolder;
        File file = this.apkFile;
        Throwable failure;
        installing: {
            PackageInstaller.Session session;
            try {
                // If the session cannot be opened there is nothing to close, so control goes
                // straight to abandoning it.
                session = packageInstaller.openSession(sessionId);
            } catch (Throwable th) {
                failure = th;
                break installing;
            }
            // Each resource is closed with the error that ended its use, if any.
            Throwable sessionError;
            sessionUse: {
                OutputStream outputStream;
                try {
                    // The stream is named within the session; offset 0 and the file's length tell
                    // the installer how many bytes to expect.
                    outputStream = session.openWrite("agent.apk", 0, file.length());
                } catch (Throwable th) {
                    sessionError = th;
                    break sessionUse;
                }
                Throwable outputError;
                outputUse: {
                    FileInputStream input;
                    try {
                        input = new FileInputStream(file);
                    } catch (Throwable th) {
                        outputError = th;
                        break outputUse;
                    }
                    try {
                        Intrinsics.checkNotNull(outputStream);
                        // Copies in 8192-byte blocks until read returns -1 at end of file.
                        byte[] buffer = new byte[8192];
                        for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                            outputStream.write(buffer, 0, read);
                        }
                    } catch (Throwable th) {
                        try {
                            // A copy error closes the input, keeping any close error as a
                            // suppressed exception. The error then moves on to close the output
                            // stream and the session.
                            kotlin.io.CloseableKt.closeFinally(input, th);
                            throw th;
                        } catch (Throwable th2) {
                            outputError = th2;
                            break outputUse;
                        }
                    }
                    try {
                        input.close();
                        // fsync flushes the written bytes to storage before the stream is closed
                        // and the session is committed.
                        session.fsync(outputStream);
                    } catch (Throwable th) {
                        outputError = th;
                        break outputUse;
                    }
                    try {
                        outputStream.close();
                        Intent intent = new Intent("com.enakpay.enakpay_agent.INSTALL_RESULT");
                        Activity context = activityHolder.activity;
                        Intent setPackage = intent.setPackage(context.getPackageName());
                        Intrinsics.checkNotNullExpressionValue(setPackage, "setPackage(...)");
                        // From API 31 a PendingIntent has to declare its mutability. It is made
                        // mutable so the installer can add status extras to the broadcast.
                        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
                        }
                        // Using the session id as the request code gives each session its own
                        // PendingIntent, and setPackage keeps the broadcast inside this app.
                        PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, setPackage, flags);
                        IntentSender statusReceiver = pending.getIntentSender();
                        Intrinsics.checkNotNullExpressionValue(statusReceiver, "getIntentSender(...)");
                        // After commit, the outcome arrives as the broadcast; this method does not
                        // wait for it.
                        session.commit(statusReceiver);
                    } catch (Throwable th) {
                        sessionError = th;
                        break sessionUse;
                    }
                    try {
                        // Success path: the session is closed and nothing is reported from here.
                        session.close();
                        return;
                    } catch (Throwable th) {
                        failure = th;
                        break installing;
                    }
                }
                try {
                    // closeFinally closes the output stream and attaches any close error to
                    // outputError. outputError is then rethrown and caught as the session's error.
                    kotlin.io.CloseableKt.closeFinally(outputStream, outputError);
                    throw outputError;
                } catch (Throwable th) {
                    sessionError = th;
                }
            }
            try {
                kotlin.io.CloseableKt.closeFinally(session, sessionError);
                throw sessionError;
            } catch (Throwable th) {
                failure = th;
            }
        }
        try {
            // A failed session is abandoned so the system discards its partial data. An error
            // while abandoning is swallowed so that the original failure is still reported.
            packageInstaller.abandonSession(sessionId);
        } catch (Throwable abandonError) {
            kotlin.ResultKt.createFailure(abandonError);
        }
        // The failure is handed over through activityHolder's handler rather than from this worker
        // thread.
        activityHolder.handler.post(new Dispatcher(activityHolder, this.callback, failure, 1));
    }
}
