package app.device;

import kotlin.jvm.functions.Function0;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bonded devices of the default adapter, each as a map with "name" and "address"; an empty
 * list when there is no adapter.
 */
public final class PairedDevicesTask implements Function0 {
    public final BluetoothPrinter printer;

    public PairedDevicesTask(BluetoothPrinter bluetoothPrinter) {
        this.printer = bluetoothPrinter;
    }

    @SuppressLint("MissingPermission")
    @Override
    public final Object invoke() {
        List<Map<String, String>> devices = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return devices;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("name", device.getName());
            entry.put("address", device.getAddress());
            devices.add(entry);
        }
        return devices;
    }
}
