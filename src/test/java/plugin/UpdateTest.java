/*
 * Tests the updater channel through DartSide: each test sends a method call by name and checks the
 * reply text, the intent the activity started, or the bytes that SystemInstaller recorded.
 * SystemInstaller is registered as a Robolectric shadow, so its installed field shows what an
 * install received. Install outcomes are tested by handing status intents straight to
 * InstallResultReceiver. Commit failure is tested by running SessionCommitTask directly and
 * draining the main looper before asserting.
 */
package plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.DartSide;
import app.SystemInstaller;
import app.device.InstallResultReceiver;
import app.device.SessionCommitTask;
import install.InstallCallback;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemInstaller.class)
public class UpdateTest {
    DartSide dart = new DartSide();
    /**
     * The updater's handler is cast to ActivityHolder so tests can inspect its receiver field.
     */
    ActivityHolder holder = (ActivityHolder) dart.handler(DartSide.UPDATER);

    String apk() throws IOException {
        File file = new File(dart.activity.getCacheDir(), "update.apk");
        // The file lives in the activity's cache directory, which the promptInstall test expects
        // to see exposed under the provider's cache path.
        Files.write(file.toPath(), new byte[]{'P', 'K', 3, 4});
        return file.getPath();
    }

    String call(String method, Map<String, ?> arguments) {
        // Only the reply's text is returned, so each assertion compares a single "ok …" or "error
        // code message" string.
        return dart.call(DartSide.UPDATER, method, arguments).text;
    }

    @Test
    public void promptInstall() throws IOException {
        assertEquals("ok prompted", call("promptInstall", Map.of("path", apk())));
        Intent started = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The file path is not passed through directly; the started intent carries a content URI
        // under the provider authority, with the cache file's name appended.
        assertEquals("content://com.enakpay.enakpay_agent.apkprovider/cache/update.apk", started.getData().toString());
        assertEquals("application/vnd.android.package-archive", started.getType());
    }

    @Test
    public void installApk() throws IOException {
        String path = apk();
        assertEquals("ok installed", call("installApk", Map.of("path", path)));
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), SystemInstaller.installed);
        // A direct install leaves no receiver held by the updater.
        assertNull(holder.receiver);
        // A missing path argument and a path to a nonexistent file both produce the same
        // bad_arguments error.
        assertEquals("error bad_arguments installApk needs the path of an APK file", call("installApk", Map.of()));
        assertEquals("error bad_arguments installApk needs the path of an APK file", call("installApk", Map.of("path", "/no/such.apk")));
    }

    @Test
    public void exitApp() {
        assertEquals("ok true", call("exitApp", null));
        // The process is killed only from work posted to the main looper, so the looper is idled
        // before checking.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Delivers status twice: the call is answered once (a second answer throws). */
    DartSide.Reply receive(Intent status) {
        DartSide.Reply reply = new DartSide.Reply();
        InstallResultReceiver receiver = new InstallResultReceiver(holder, new InstallCallback(reply));
        receiver.onReceive(dart.activity, status);
        receiver.onReceive(dart.activity, status);
        return reply;
    }

    static Intent status(int status) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    @Test
    public void installResultStatuses() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        assertEquals("ok prompted", receive(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm)).text);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(dart.activity).getNextStartedActivity().getAction());
        // A pending-user-action status without EXTRA_INTENT has nothing to launch, so it is
        // answered as an error.
        assertEquals("error install_failed Android asked for confirmation but sent no screen to show.",
                receive(status(PackageInstaller.STATUS_PENDING_USER_ACTION)).text);
        assertEquals("ok installed", receive(status(PackageInstaller.STATUS_SUCCESS)).text);
        assertEquals("error install_failed Not enough space",
                receive(status(PackageInstaller.STATUS_FAILURE_STORAGE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Not enough space")).text);
        // With no EXTRA_STATUS_MESSAGE, the error text falls back to a generic sentence quoting
        // the numeric status, which is 4 for STATUS_FAILURE_INVALID.
        assertEquals("error install_failed The system refused the update (status 4).", receive(status(PackageInstaller.STATUS_FAILURE_INVALID)).text);
    }

    @Test
    public void failedCommitAbandonsTheSession() throws IOException {
        PackageInstaller installer = dart.activity.getPackageManager().getPackageInstaller();
        int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        DartSide.Reply reply = new DartSide.Reply();
        // run() is called on the test thread with a file that does not exist, so writing into the
        // session fails.
        new SessionCommitTask(installer, sessionId, holder, new File("/no/such.apk"), new InstallCallback(reply)).run();
        // The failure reply is posted to the main looper, so reply.text is set only after idling.
        ShadowLooper.idleMainLooper();
        // A null session info shows the failed commit abandoned the session.
        assertNull(installer.getSessionInfo(sessionId));
        assertTrue(reply.text, reply.text.startsWith("error install_failed /no/such.apk"));
    }
}
