package app.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import app.DartSide;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    static final String ADDRESS = "00:11:22:33:44:55";

    DartSide dart;
    BluetoothAdapter adapter;

    @Before
    public void setUp() {
        dart = new DartSide();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Receipt printer");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(device));
    }

    @Test
    public void isEnabled() {
        assertEquals("ok true", dart.call(DartSide.PRINTER, "isEnabled", null).text);
        shadowOf(adapter).setEnabled(false);
        assertEquals("ok false", dart.call(DartSide.PRINTER, "isEnabled", null).text);
    }
}
