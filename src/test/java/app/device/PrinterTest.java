/*
 * Robolectric tests of the Bluetooth printer channel, run against the one bonded device that
 * DartSide.pairPrinter sets up. They cover the adapter state, the list of paired devices and
 * writes with chunking and channel reporting. They also check the order in which connection
 * targets are tried, the single retry when a reused link fails, and the error texts. One test
 * swaps in the OutOfRange socket shadow so that every connect fails.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.DartSide;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    /** A printer that is off or out of range: connecting fails and the socket stays open until it is closed. */
    @Implements(BluetoothSocket.class)
    public static class OutOfRange extends ShadowBluetoothSocket {
        /**
         * Set by close, so the test can check that the failed socket was closed.
         */
        boolean closed;

        @Implementation
        protected void connect() throws IOException {
            throw new IOException("Host is down");
        }

        @Implementation
        protected void close() throws IOException {
            closed = true;
            // Calling super keeps the stock shadow's own closing behaviour.
            super.close();
        }
    }

    static final String ADDRESS = DartSide.PRINTER_ADDRESS;

    DartSide dart;
    BluetoothAdapter adapter;
    BluetoothPrinter printer;

    @Before
    public void setUp() {
        dart = new DartSide();
        // The handler registered on the channel is the plugin itself, which gives access to its
        // socket field.
        printer = (BluetoothPrinter) dart.handler(DartSide.PRINTER);
        DartSide.pairPrinter();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    String call(String method, Object... arguments) {
        Map<String, Object> map = new HashMap<>();
        // Arguments come as alternating names and values, e.g. ("address", ADDRESS) gives
        // {address=ADDRESS}; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < arguments.length; i += 2) {
            map.put((String) arguments[i], arguments[i + 1]);
        }
        return dart.call(DartSide.PRINTER, method, map).text;
    }

    String write(String text, Object... options) {
        // Puts address and the UTF-8 bytes first. Options with the same name come later and
        // overwrite them in the map, as the connectOrder test does with address.
        Object[] arguments = new Object[options.length + 4];
        arguments[0] = "address";
        arguments[1] = ADDRESS;
        arguments[2] = "bytes";
        arguments[3] = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(options, 0, arguments, 4, options.length);
        return call("write", arguments);
    }

    static String received(BluetoothSocket socket) throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Reads as many bytes as available() reports, and the string covers only the bytes the
        // read returned.
        byte[] bytes = new byte[sink.available()];
        return new String(bytes, 0, sink.read(bytes), StandardCharsets.UTF_8);
    }

    BluetoothSocket sdpSocket() throws IOException {
        // Uses the address and SPP UUID of the printer's sdp attempt, so the test reaches the same
        // shared socket.
        return adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(BluetoothPrinter.SPP_UUID);
    }

    @Test
    public void isEnabled() {
        assertEquals("ok true", call("isEnabled"));
        // Disabling the shadow adapter is enough to make isEnabled answer false.
        shadowOf(adapter).setEnabled(false);
        assertEquals("ok false", call("isEnabled"));
    }

    @Test
    public void pairedDevices() {
        assertEquals("ok [{\"name\":\"Receipt printer\",\"address\":\"" + ADDRESS + "\"}]", call("pairedDevices"));
    }

    @Test
    public void write() throws IOException {
        assertEquals("ok true", write("Hello\n"));
        assertEquals("Hello\n", received(printer.socket));
        // chunkSize 2 still delivers all six bytes. With reportChannel the reply is the channel
        // used, 0 for sdp.
        assertEquals("ok 0", write("Total\n", "chunkSize", 2, "reportChannel", true));
        assertEquals("Total\n", received(printer.socket));
        // An empty address and a missing bytes argument both fail the same argument check.
        assertEquals("error bad_arguments write needs an address and bytes", call("write", "address", "", "bytes", new byte[1]));
        assertEquals("error bad_arguments write needs an address and bytes", call("write", "address", ADDRESS));
    }

    @Test
    public void isConnected() {
        assertEquals("ok false", call("isConnected"));
        write("x");
        assertEquals("ok true", call("isConnected"));
    }

    @Test
    public void disconnect() {
        write("x");
        BluetoothSocket socket = printer.socket;
        assertEquals("ok true", call("disconnect"));
        // disconnect closed the old socket and cleared the field.
        assertFalse(socket.isConnected());
        assertNull(printer.socket);
        // The shared SDP socket stays closed, so the next write connects on channel 1.
        assertEquals("ok 1", write("y", "reportChannel", true));
    }

    @Test
    public void parseChannelAcceptsSdpAndPositiveChannels() {
        // sdp maps to 0 and channel:<n> maps to n, with an optional plus sign, up to
        // Integer.MAX_VALUE.
        assertEquals(Integer.valueOf(0), BluetoothPrinter.parseChannel("sdp"));
        assertEquals(Integer.valueOf(3), BluetoothPrinter.parseChannel("channel:3"));
        assertEquals(Integer.valueOf(4), BluetoothPrinter.parseChannel("channel:+4"));
        assertEquals(Integer.valueOf(Integer.MAX_VALUE), BluetoothPrinter.parseChannel("channel:2147483647"));
        // Refused are zero and negative numbers, empty or non-numeric numbers, overflow past
        // MAX_VALUE, trailing text, other prefixes and upper-case SDP.
        for (String refused : List.of("channel:0", "channel:-2", "channel:", "channel:x", "channel:+", "channel:2147483648", "channel:3x", "rfcomm:3", "SDP")) {
            assertNull(refused, BluetoothPrinter.parseChannel(refused));
        }
    }

    @Test
    public void connectOrderComesFromTheArguments() throws IOException {
        // The unparsable entry is skipped, so channel 5 is tried before sdp and connects.
        assertEquals("ok 5", write("a", "connectOrder", List.of("bogus", "channel:5", "sdp"), "reportChannel", true));
        // For another address, a positive preferredChannel is tried first and connects on 2.
        assertEquals("ok 2", write("b", "address", "AA:BB:CC:DD:EE:FF", "preferredChannel", 2, "reportChannel", true));
        // No usable connectOrder: sdp comes first without a positive preferredChannel.
        assertEquals("ok 0", write("c", "connectOrder", List.of("bogus"), "preferredChannel", 0, "reportChannel", true));
        // With sdp refused the caller's positive fallbacks follow it, or else channels 1, 2, 3.
        call("disconnect");
        // 0 is dropped from fallbackChannels, so 7 is tried after the refused sdp.
        assertEquals("ok 7", write("d", "fallbackChannels", List.of(0, 7), "reportChannel", true));
        call("disconnect");
        // A negative fallback leaves none usable, so the default channels apply and 1 connects.
        assertEquals("ok 1", write("e", "fallbackChannels", List.of(-1), "reportChannel", true));
    }

    @Test
    public void writeRetriesOnlyOnAReusedLink() throws IOException {
        write("first");
        // Closing the sink makes the next write on the kept socket fail with Pipe closed.
        shadowOf(printer.socket).getOutputStreamSink().close();
        // writeRetries 0 reports that failure instead of reconnecting.
        assertEquals("error bluetooth_error Pipe closed", write("lost", "writeRetries", 0));
        write("second");
        shadowOf(printer.socket).getOutputStreamSink().close();
        // The reused link fails, and the one retry reconnects and writes again.
        assertEquals("ok true", write("third"));
        // The retry wrote on a new socket, whose sink holds only the third text.
        assertEquals("third", received(printer.socket));
    }

    @Test
    public void writeErrors() throws IOException {
        // Robolectric's shared SDP socket refuses to connect once closed.
        sdpSocket().close();
        // The message lists each failed attempt as target: reason, joined by semicolons, after the
        // address.
        assertEquals("error bluetooth_error No Bluetooth serial link to " + ADDRESS + " — sdp: socket closed; sdp: socket closed",
                write("x", "connectOrder", List.of("sdp", "sdp")));
        shadowOf(adapter).setEnabled(false);
        // A disabled adapter gives its own message instead of the list of attempts.
        assertEquals("error bluetooth_error Bluetooth is off.", write("x"));
    }

    @Test
    @Config(shadows = OutOfRange.class)
    public void aFailedConnectClosesItsSocket() throws IOException {
        assertEquals("error bluetooth_error No Bluetooth serial link to " + ADDRESS + " — sdp: Host is down",
                write("x", "connectOrder", List.of("sdp")));
        // sdpSocket returns the shared socket that the failed attempt used, so its shadow shows
        // that close was called.
        assertTrue(((OutOfRange) Shadow.extract(sdpSocket())).closed);
    }
}
