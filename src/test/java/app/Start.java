/*
 * Runs an interactive session as a single JUnit test, so that Robolectric builds the Android
 * sandbox around it. Standard input is read line by line, each call's reply is printed, and then
 * report prints what the shadowed hosts observed. main prints the trace of each failure to stderr
 * and exits with 0 on success and 1 otherwise. Session keeps the display id and the last showing
 * and killed states from one line to the next, so report prints each change only once.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import app.device.BluetoothPrinter;
import app.device.HtmlPresentation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Process;
import android.view.Display;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start: MainActivity under Robolectric, driven from standard input one call a line,
 * "<channel> <method> [<JSON object of arguments>]", or "display attach" / "display detach".
 * It plays the hosts on Robolectric's shadows: Bluetooth on with one paired printer, a
 * presentation display on demand, and the system installer.
 */
public final class Start {
    public static void main(String[] args) {
        // Robolectric's sandbox exists only inside its runner, so Session runs as a test class and
        // not straight from main.
        org.junit.runner.Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The display's WebView, printing what it loads. */
    @Implements(WebView.class)
    public static class Screen extends ShadowWebView {
        /**
         * Both shadow methods call super, so the stock ShadowWebView still records the last URL or
         * data.
         */
        @Implementation
        @Override
        protected void loadUrl(String url) {
            System.out.println("display loads " + url);
            super.loadUrl(url);
        }

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            System.out.println("display loads html " + data);
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {SystemInstaller.class, Start.Screen.class})
    public static class Session {
        DartSide dart;
        // -1 marks that no display is attached; display() compares the id against zero to decide
        // whether attach or detach is allowed.
        int displayId = -1;
        boolean displayShowing;
        boolean killed;

        @Test
        public void run() throws Exception {
            dart = new DartSide();
            System.out.println("cache folder " + dart.activity.getCacheDir());
            BluetoothDevice printer = DartSide.pairPrinter();
            System.out.println("paired printer " + printer.getName() + " " + printer.getAddress());

            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = input.readLine(); line != null; line = input.readLine()) {
                // Splits into at most three parts, so spaces inside the JSON stay intact; e.g. x m
                // {"k": 1} gives x, m and {"k": 1}.
                String[] parts = line.trim().split("\\s+", 3);
                // A blank line trims to the empty string and splits into one empty part, so it is
                // skipped.
                if (parts[0].isEmpty()) {
                    continue;
                }
                try {
                    if (parts[0].equals("display")) {
                        display(parts.length > 1 ? parts[1] : "");
                    } else if (parts.length < 2) {
                        System.out.println("expected: <channel> <method> [<JSON object>], or display attach|detach");
                    } else {
                        // Without a third part the call carries null arguments, not an empty map.
                        Map<String, Object> arguments = parts.length > 2 ? toMap(new JSONObject(parts[2])) : null;
                        // A string value for bytes becomes its UTF-8 bytes, because JSON cannot
                        // carry a byte array and the printer tests send write a byte array.
                        if (arguments != null && arguments.get("bytes") instanceof String) {
                            arguments.put("bytes", ((String) arguments.get("bytes")).getBytes(StandardCharsets.UTF_8));
                        }
                        System.out.println(dart.call(parts[0], parts[1], arguments));
                    }
                } catch (Exception e) {
                    // Malformed JSON or a failing call lands here, and the loop goes on with the
                    // next line.
                    System.out.println("bad input: " + e.getMessage());
                }
                // Idles once more, so work posted after the reply, such as the process kill or
                // display changes, runs before report looks.
                ShadowLooper.idleMainLooper();
                report();
            }
        }

        void display(String action) {
            DisplayManager displays = dart.activity.getSystemService(DisplayManager.class);
            if (action.equals("attach") && displayId < 0) {
                System.out.println("display attached");
                // A 960 by 540 dp external display, flagged as a presentation display, like the
                // displays DisplayTest attaches.
                displayId = ShadowDisplayManager.addDisplay("w960dp-h540dp", Display.TYPE_EXTERNAL);
                shadowOf(displays.getDisplay(displayId)).setFlags(Display.FLAG_PRESENTATION);
            } else if (action.equals("detach") && displayId >= 0) {
                System.out.println("display detached");
                ShadowDisplayManager.removeDisplay(displayId);
                displayId = -1;
            } else {
                System.out.println("expected: display attach, or display detach after it");
            }
        }

        /** Prints what the hosts saw: printed bytes, the display's content, started screens, a kill. */
        void report() throws Exception {
            // The printer's current socket, read from the plugin on the channel. It is null before
            // the first connect and after a disconnect.
            BluetoothSocket socket = ((BluetoothPrinter) dart.handler(DartSide.PRINTER)).socket;
            if (socket != null) {
                InputStream sink = shadowOf(socket).getOutputStreamSink();
                // Prints only when bytes are waiting; reading them drains the sink, so each write
                // prints once.
                if (sink.available() > 0) {
                    byte[] bytes = new byte[sink.available()];
                    int read = sink.read(bytes);
                    System.out.println("printer received " + JSONObject.quote(new String(bytes, 0, read, StandardCharsets.UTF_8)));
                }
            }
            // The latest dialog may be another kind of dialog or a dismissed presentation, and
            // both count as not showing.
            boolean showing = ShadowDialog.getLatestDialog() instanceof HtmlPresentation presentation && presentation.isShowing();
            // Prints only on the change from showing to hidden, compared with the state after the
            // previous line.
            if (displayShowing && !showing) {
                System.out.println("display dismissed");
            }
            displayShowing = showing;
            // getNextStartedActivity takes each intent off the queue, so each started screen, such
            // as the installer screen, prints once.
            for (Intent started = shadowOf(dart.activity).getNextStartedActivity(); started != null; started = shadowOf(dart.activity).getNextStartedActivity()) {
                System.out.println("screen started " + started.getAction() + " " + started.getData() + " " + started.getType());
            }
            if (SystemInstaller.installed != null) {
                System.out.println("installer installed " + SystemInstaller.installed.length + " bytes");
                // Cleared so that the same install is not reported again after the next line.
                SystemInstaller.installed = null;
            }
            // wasKilled stays true once set, so the killed flag keeps this message to a single
            // print.
            if (!killed && ShadowProcess.wasKilled(Process.myPid())) {
                killed = true;
                System.out.println("app process killed");
            }
        }

        // Converts nested objects and arrays recursively: {"o":[1,{"k":null}]} becomes a map whose
        // o is a list holding 1 and a map from k to null.
        static Map<String, Object> toMap(JSONObject json) throws Exception {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(json.get(key)));
            }
            return map;
        }

        static Object toJava(Object value) throws Exception {
            if (value instanceof JSONObject object) {
                return toMap(object);
            }
            if (value instanceof JSONArray array) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(toJava(array.get(i)));
                }
                return list;
            }
            // JSONObject.NULL becomes Java null, while numbers, strings and booleans pass through
            // unchanged.
            return value == JSONObject.NULL ? null : value;
        }
    }
}
