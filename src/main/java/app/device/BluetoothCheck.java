/*
 * Small Bluetooth printer tasks that BluetoothPrinter.runAsync queues, chosen by kind. Kind 0
 * reports whether the default adapter exists and is on, kind 1 reports whether the printer's
 * socket is connected, and any other kind closes the connection and returns true.
 */
package app.device;

import kotlin.jvm.functions.Function0;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

public final class BluetoothCheck implements Function0 {
    public final int kind;
    public final BluetoothPrinter printer;

    public BluetoothCheck(BluetoothPrinter bluetoothPrinter, int kind) {
        this.kind = kind;
        this.printer = bluetoothPrinter;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.printer.getClass();
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                // A device with no Bluetooth adapter counts as disabled.
                return Boolean.valueOf(defaultAdapter != null && defaultAdapter.isEnabled());
            case 1:
                BluetoothSocket bluetoothSocket = this.printer.socket;
                // A socket that was never opened, or was cleared by closeConnection, counts as not
                // connected.
                return Boolean.valueOf(bluetoothSocket != null && bluetoothSocket.isConnected());
            default:
                this.printer.closeConnection();
                return Boolean.TRUE;
        }
    }
}
