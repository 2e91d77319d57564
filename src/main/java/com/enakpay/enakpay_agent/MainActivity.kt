package com.enakpay.enakpay_agent

import app.device.BluetoothPrinter
import app.device.SecondaryDisplayPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import plugin.ActivityHolder

/**
 * The app's start: the Flutter screen, with the printer, second display and update plugins on its
 * engine's messenger.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        BluetoothPrinter(messenger)
        SecondaryDisplayPlugin(this, messenger)
        ActivityHolder(this, messenger)
    }
}
