/*
 * Flutter method-channel handler for a Bluetooth printer. Each call becomes a task that runAsync
 * queues on one background thread, so tasks run one at a time in arrival order, and a Dispatcher
 * delivers the outcome to the call's result. The connection state in socket, output, address and
 * channelNumber lives on this object; BluetoothCheck reads the socket and closeConnection clears
 * the state. For "write", the handler first builds the list of connection strategies, either from
 * the caller's connectOrder or from preferred and fallback channels. It then packs that list with
 * the chunk and retry settings into LinkOptions for BluetoothWriter.
 */
package app.device;

import common.Dispatcher;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BluetoothPrinter implements MethodChannel.MethodCallHandler {
    /**
     * Default fallback channel numbers 1, 2 and 3, used when the caller's fallbackChannels list is
     * absent or holds no positive number.
     */
    public static final List FALLBACK_CHANNELS;
    public static final UUID SPP_UUID;
    public String address;
    public final MethodChannel channel;
    public int channelNumber;
    public final ExecutorService executor;
    public final Handler mainHandler;
    public OutputStream output;
    public BluetoothSocket socket;

    static {
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        Intrinsics.checkNotNullExpressionValue(uuid, "fromString(...)");
        SPP_UUID = uuid;
        FALLBACK_CHANNELS = CollectionsKt.listOf(new Integer[]{1, 2, 3});
    }

    public BluetoothPrinter(BinaryMessenger messenger) {
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.channel = new MethodChannel(messenger, "enakpay/bt_printer");
        // With a single worker thread, queued tasks never use the shared connection fields at the
        // same time.
        this.executor = Executors.newSingleThreadExecutor();
        // Handler on the main thread's looper, kept for work that must run there.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.channel.setMethodCallHandler(this);
    }

    // "sdp" gives 0, "channel:N" gives N when N is a positive int, anything else null.
    public static Integer parseChannel(String strategy) {
        boolean isSdp = Intrinsics.areEqual(strategy, "sdp");
        int value = 0;
        if (isSdp) {
            return 0;
        }
        // Example: "channel:3" is cut to "3", parsed to 3 and returned. "channel:0", "channel:-2",
        // "channel:" and "channel:x" all end as null.
        if (kotlin.text.StringsKt.startsWith(strategy, "channel:", false)) {
            if (strategy.startsWith("channel:")) {
                strategy = strategy.substring(8);
                Intrinsics.checkNotNullExpressionValue(strategy, "substring(...)");
            }
            int length = strategy.length();
            Integer number;
            parsed: {
                invalid: {
                    if (length != 0) {
                        char first = strategy.charAt(0);
                        // Lower bound for the negative accumulator. It is one above
                        // Integer.MIN_VALUE for an unsigned or plus-signed number, and becomes
                        // Integer.MIN_VALUE itself after a leading minus.
                        int limit = -2147483647;
                        int index;
                        boolean negative;
                        // A first character below '0' can only be a sign. A lone sign or any other
                        // such character makes the text invalid.
                        if (first < '0') {
                            index = 1;
                            if (length == 1) {
                                break invalid;
                            }
                            if (first != '+') {
                                if (first != '-') {
                                    break invalid;
                                }
                                limit = Integer.MIN_VALUE;
                                negative = true;
                            } else {
                                negative = false;
                            }
                        } else {
                            negative = false;
                            index = 0;
                        }
                        // Digits accumulate as a negative value so that the overflow checks cover Integer.MIN_VALUE.
                        int limitBeforeMultiply = -59652323;
                        while (true) {
                            if (index >= length) {
                                if (negative) {
                                    number = value;
                                    break parsed;
                                }
                                // Trace for "3": the digit 3 turns value from 0 into -3, and
                                // negating here gives 3.
                                number = -value;
                                break parsed;
                            }
                            int digit = Character.digit((int) strategy.charAt(index), 10);
                            // A non-digit anywhere makes the whole string invalid, not just the
                            // part after it.
                            if (digit < 0) {
                                break;
                            }
                            // Before multiplying, value is compared with limit / 10 so that value
                            // * 10 cannot go below the limit. The next check then covers
                            // subtracting the digit.
                            if (value < limitBeforeMultiply) {
                                if (limitBeforeMultiply != -59652323) {
                                    break;
                                }
                                limitBeforeMultiply = limit / 10;
                                if (value < limitBeforeMultiply) {
                                    break;
                                }
                            }
                            int shifted = value * 10;
                            if (shifted < limit + digit) {
                                break;
                            }
                            value = shifted - digit;
                            index++;
                        }
                    }
                }
                number = null;
            }
            // Only positive channel numbers are accepted; zero and negatives give null, just like
            // unparsable text.
            if (number != null && number.intValue() > 0) {
                return number;
            }
        }
        return null;
    }

    /**
     * The stream is closed before the socket. A failure while closing either one is caught and
     * discarded, so the fields are reset to null in every case.
     */
    public final void closeConnection() {
        try {
            OutputStream outputStream = this.output;
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Throwable e) {
            kotlin.ResultKt.createFailure(e);
        }
        try {
            BluetoothSocket bluetoothSocket = this.socket;
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
            }
        } catch (Throwable e) {
            kotlin.ResultKt.createFailure(e);
        }
        this.output = null;
        this.socket = null;
        this.address = null;
    }

    /**
     * Wraps the task, this printer and the result in a Dispatcher (kind 2) and queues it on the
     * single worker thread.
     */
    public final void runAsync(MethodChannel.Result pluginResult, Function0 task) {
        Dispatcher dispatcher = new Dispatcher(task, this, pluginResult, 2);
        this.executor.execute(dispatcher);
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        // A null method name falls through to notImplemented, the same as an unknown name.
        if (method != null) {
            switch (method) {
                case "pairedDevices":
                    runAsync(result, new PairedDevicesTask(this));
                    return;
                case "write":
                    String address = call.argument("address");
                    byte[] data = call.argument("bytes");
                    // An address and bytes are required, and an empty address is rejected too. The
                    // call then gets bad_arguments and nothing is queued.
                    if (address == null || address.length() == 0 || data == null) {
                        result.error("bad_arguments", "write needs an address and bytes", null);
                        return;
                    }
                    // connectOrder entries are kept only if they are strings that parseChannel
                    // accepts. If none survive, list stays null and the channel arguments below
                    // decide the order.
                    List<String> strategies = call.argument("connectOrder");
                    List list = null;
                    if (strategies != null) {
                        ArrayList strings = new ArrayList();
                        for (Object item : strategies) {
                            String strategy = item instanceof String ? (String) item : null;
                            if (strategy != null) {
                                strings.add(strategy);
                            }
                        }
                        ArrayList usable = new ArrayList();
                        for (Object candidate : strings) {
                            if (BluetoothPrinter.parseChannel((String) candidate) != null) {
                                usable.add(candidate);
                            }
                        }
                        if (usable.isEmpty()) {
                            usable = null;
                        }
                        list = usable;
                    }
                    // Built order: the preferred channel if positive, then "sdp", then the
                    // fallback channels. Example: preferredChannel 2 with the default fallbacks
                    // gives channel:2, sdp, channel:1, channel:3, after the second channel:2 is
                    // dropped.
                    if (list == null) {
                        Number number = call.argument("preferredChannel");
                        Integer preferred = number != null ? Integer.valueOf(number.intValue()) : null;
                        // A missing or non-positive preferredChannel means there is no preferred
                        // channel.
                        Integer preferredOrZero = Integer.valueOf(preferred != null ? preferred.intValue() : 0);
                        Integer preferredChannel = preferredOrZero.intValue() > 0 ? preferredOrZero : null;
                        // Non-number items and non-positive numbers are dropped. If nothing is
                        // left, the default fallbacks stay in use.
                        List<?> fallbacksArg = call.argument("fallbackChannels");
                        List<?> fallbacks = FALLBACK_CHANNELS;
                        if (fallbacksArg != null) {
                            ArrayList channels = new ArrayList();
                            for (Object item : fallbacksArg) {
                                Number asNumber = item instanceof Number ? (Number) item : null;
                                Integer fallback = asNumber != null ? Integer.valueOf(asNumber.intValue()) : null;
                                if (fallback != null) {
                                    channels.add(fallback);
                                }
                            }
                            ArrayList positive = new ArrayList();
                            for (Object candidate : channels) {
                                if (((Number) candidate).intValue() > 0) {
                                    positive.add(candidate);
                                }
                            }
                            if (!positive.isEmpty()) {
                                fallbacks = positive;
                            }
                        }
                        ArrayList order = new ArrayList();
                        if (preferredChannel != null) {
                            order.add("channel:" + preferredChannel.intValue());
                        }
                        order.add("sdp");
                        for (Object fallback : fallbacks) {
                            order.add("channel:" + ((Number) fallback).intValue());
                        }
                        // LinkedHashSet removes repeats while keeping the order in which each
                        // entry first appeared.
                        list = CollectionsKt.toList(new LinkedHashSet(order));
                    }
                    // The chunk size defaults to 16384 bytes; only a positive chunkSize argument
                    // replaces it.
                    int chunkSize = 16384;
                    Number chunkArg = call.argument("chunkSize");
                    if (chunkArg != null && chunkArg.intValue() > 0) {
                        chunkSize = chunkArg.intValue();
                    }
                    // writeRetries defaults to 1, and a negative argument is clamped to 0.
                    int writeRetries = 1;
                    Number retriesArg = call.argument("writeRetries");
                    if (retriesArg != null) {
                        writeRetries = Math.max(retriesArg.intValue(), 0);
                    }
                    LinkOptions options = new LinkOptions(list, chunkSize, writeRetries);
                    // Only an explicit Boolean true turns reportChannel on; a missing value counts
                    // as false.
                    boolean reportChannel = Intrinsics.areEqual(call.argument("reportChannel"), Boolean.TRUE);
                    runAsync(result, new BluetoothWriter(this, address, data, options, reportChannel));
                    return;
                case "disconnect":
                    runAsync(result, new BluetoothCheck(this, 2));
                    return;
                case "isConnected":
                    runAsync(result, new BluetoothCheck(this, 1));
                    return;
                case "isEnabled":
                    runAsync(result, new BluetoothCheck(this, 0));
                    return;
            }
        }
        result.notImplemented();
    }
}
