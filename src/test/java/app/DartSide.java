/*
 * Helper for the tests. It hands a MethodCall to a channel through the activity's Dart executor,
 * then polls until the Reply is filled. Reply keeps only the first answer and throws on a second
 * one, so a handler that answers twice fails the test. pairPrinter prepares the shadow Bluetooth
 * adapter that the printer tests and the start rely on.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import com.enakpay.enakpay_agent.MainActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.Set;

/**
 * Plays the Dart side under Robolectric: launches MainActivity, hands calls to the channels that
 * it registered and waits for each reply, running the main looper meanwhile.
 */
public final class DartSide {
    public static final String PRINTER = "enakpay/bt_printer";
    public static final String DISPLAY = "enakpay/secondary_display";
    public static final String UPDATER = "enakpay/updater";
    public static final String PRINTER_ADDRESS = "00:11:22:33:44:55";

    /**
     * setup() takes the activity through create, start and resume, so its engine and plugin
     * channels exist before call or handler is used.
     */
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    public Reply call(String channel, String method, Map<String, ?> arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().send(channel, new MethodCall(method, arguments), reply);
        // A ten-second deadline: a handler that never answers fails with its channel and method
        // instead of hanging the run.
        long deadline = System.currentTimeMillis() + 10_000;
        while (reply.text == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no reply to " + channel + " " + method);
            }
            // Idling runs replies posted to the main looper, as printer results are. The yield
            // gives background threads time to finish their task.
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        return reply;
    }

    /** Bluetooth on, with one paired printer. */
    public static BluetoothDevice pairPrinter() {
        // Enables the shadow adapter and registers one bonded device at PRINTER_ADDRESS, the
        // device that the pairedDevices and write calls reach.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER_ADDRESS);
        shadowOf(printer).setName("Receipt printer");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        return printer;
    }

    /**
     * Returns the object registered as the channel's handler, so tests can read plugin state such
     * as the printer's socket.
     */
    public Object handler(String channel) {
        return activity.getFlutterEngine().getDartExecutor().getMessageHandler(channel);
    }

    /** A reply as the start prints it: "ok <value>", "error <code> <message>" or "notImplemented". */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Volatile because an answer can arrive on another thread while call's loop reads it.
         */
        public volatile String text;
        public Object value;

        private void answer(String answer) {
            if (text != null) {
                throw new IllegalStateException("answered twice: " + text + ", then " + answer);
            }
            text = answer;
        }

        @Override
        public void success(Object result) {
            value = result;
            // JSONObject.wrap turns maps and lists into JSON, so a list of maps prints as, e.g.,
            // ok [{"name":...,"address":...}].
            answer("ok " + JSONObject.wrap(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer("error " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            answer("notImplemented");
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
