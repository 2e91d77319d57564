/*
 * Sends one byte payload to a Bluetooth device over an RFCOMM serial socket. Connection state
 * (socket, output stream, address, channel) lives on the shared `link`, so a later writer to the
 * same address can reuse an open socket. When no matching link is open, it tries each configured
 * connect method in order and keeps the first one that connects. It then writes the payload in
 * flushed chunks. A failed write closes the link and, if retries were granted, loops back to
 * reconnect and resend.
 */
package app.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket

class BluetoothWriter(
    private val link: BluetoothPrinter,
    private val address: String,
    private val payload: ByteArray,
    private val config: LinkOptions,
    private val reportChannel: Boolean
) : () -> Any? {
    @SuppressLint("MissingPermission")
    override fun invoke(): Any? {
        // Write retries are only granted when an open link to this address is reused.
        var attempts = if (link.socket?.isConnected == true &&
            link.address == address
        ) {
            config.writeRetries
        } else {
            0
        }

        while (true) {
            val socket = link.socket
            // A reconnect is needed when there is no socket, the socket is closed, or the socket
            // is bound to another address.
            if (socket == null || !socket.isConnected || link.address != address) {
                // Drop any stale socket first.
                link.closeConnection()

                val adapter = BluetoothAdapter.getDefaultAdapter()
                    ?: error("This device has no Bluetooth adapter.")
                if (!adapter.isEnabled) error("Bluetooth is off.")
                val device = adapter.getRemoteDevice(address)
                // Any ongoing discovery is cancelled before connecting, and a failure to cancel is
                // ignored.
                try {
                    adapter.cancelDiscovery()
                } catch (_: Throwable) {
                }

                val tried = mutableListOf<String>()
                var connected = false
                for (method in config.connectOrder) {
                    // Entries that parseChannel maps to null are skipped without being recorded in
                    // tried.
                    val channel = BluetoothPrinter.parseChannel(method) ?: continue
                    var sock: BluetoothSocket? = null
                    try {
                        sock =
                            if (channel == 0) {
                                device.createRfcommSocketToServiceRecord(BluetoothPrinter.SPP_UUID)
                            } else {
                                device.javaClass
                                    .getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                                    .invoke(device, channel) as BluetoothSocket
                            }
                        sock.connect()
                        if (sock.isConnected) {
                            // The working socket and its channel are stored on the shared link,
                            // and break keeps the first method that connects.
                            link.socket = sock
                            link.output = sock.outputStream
                            link.address = address
                            link.channelNumber = channel
                            connected = true
                            break
                        }
                        try {
                            sock.close()
                        } catch (_: Throwable) {
                        }
                        // A connect that returns without staying connected is treated as a failure
                        // and goes to the catch below.
                        error("socket did not stay connected")
                    } catch (ex: Throwable) {
                        // Each failure is logged as "method: message", and the loop moves on to
                        // the next method.
                        tried.add("$method: ${ex.message}")
                        try {
                            sock?.close()
                        } catch (_: Throwable) {
                        }
                        link.closeConnection()
                    }
                }
                if (!connected) {
                    // When every method fails, the error lists all attempts, joined by "; ".
                    error(
                        "No Bluetooth serial link to $address — ${tried.joinToString("; ")}"
                    )
                }
            }

            try {
                // Write in chunks of the configured size.
                val chunk = config.chunkSize
                val out = link.output ?: error("Bluetooth link has no output stream.")
                try {
                    var offset = 0
                    while (offset < payload.size) {
                        // With chunkSize 512 and a 1200-byte payload, this writes 512, 512, then
                        // 176 bytes.
                        val end = minOf(offset + chunk, payload.size)
                        out.write(payload, offset, end - offset)
                        out.flush()
                        offset = end
                    }
                } catch (ex: Throwable) {
                    // Surface it to the retry below (which reconnects).
                    link.closeConnection()
                    throw ex
                }
            } catch (ex: Throwable) {
                link.closeConnection()
                // Each failure uses one attempt. Because offset is reset on the next pass, the
                // whole payload is resent from the start over a new connection.
                if (attempts <= 0) throw ex
                attempts--
                continue
            }
            // reportChannel chooses between returning the channel number stored on the link and
            // returning true.
            return if (reportChannel) link.channelNumber else true
        }
    }
}
