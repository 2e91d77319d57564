package common;

import app.device.BluetoothPrinter;
import install.InstallCallback;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function0;
import plugin.ActivityHolder;

/**
 * kind 1 reports an install failure: (holder, callback, failure), run on the holder's handler.
 * Any other kind runs a printer task: (task, printer, result), run on the printer's executor; the
 * task's value or error answers the call on the printer's main handler.
 */
public final class Dispatcher implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public Dispatcher(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 1:
                ((ActivityHolder) this.first).unregisterReceiver();
                ((InstallCallback) this.second).fail(((Throwable) this.third).getMessage());
                return;
            default:
                BluetoothPrinter printer = (BluetoothPrinter) this.second;
                MethodChannel.Result result = (MethodChannel.Result) this.third;
                try {
                    Object value = ((Function0) this.first).invoke();
                    printer.mainHandler.post(() -> result.success(value));
                } catch (Throwable failure) {
                    printer.mainHandler.post(() -> result.error("bluetooth_error", failure.getMessage(), null));
                }
        }
    }
}
