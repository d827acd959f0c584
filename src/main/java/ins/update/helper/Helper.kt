/*
 * Runs firmware updates and version reads over Bluetooth LE GATT. isBLEV3 connects, reads the
 * device version and then the BLE version, stores both in Helper_val and posts one done-or-failed
 * call to the main thread. connectToDeviceV2 and connectToDeviceV3 record a Transfer as the
 * running update. Their callback chain then enables control notifications, asks V3 devices for a
 * larger MTU and writes the image chunk by chunk with progress reports. It ends with a
 * length-and-CRC32 end command, and the device's notified status byte decides success. Each update
 * callback does nothing unless its Transfer is still the running one, which is how RAZ and finish
 * stop an update.
 */
package ins.update.helper

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputFilter
import android.text.Spanned

import ins.update.page.Connect

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID
import java.util.zip.CRC32

/**
 * Permission checks are suppressed, so callers must hold the Bluetooth connect permission before
 * calling anything here.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")    // characteristic.value and its callbacks work on every Android version

class Helper {

    companion object {

        // The update service: device version (read), BLE version (read, "0000" on V3 devices),
        // data (write: the image in chunks) and control (write the end command, notify its status).
        val SERVICE_UUID: UUID = UUID.fromString("1c5e0001-5a6b-4f3e-9d2a-7b0e4c8f1a20")
        val VERSION_DEVICE_UUID: UUID = UUID.fromString("1c5e0002-5a6b-4f3e-9d2a-7b0e4c8f1a20")
        val VERSION_BLE_UUID: UUID = UUID.fromString("1c5e0003-5a6b-4f3e-9d2a-7b0e4c8f1a20")
        val DATA_UUID: UUID = UUID.fromString("1c5e0004-5a6b-4f3e-9d2a-7b0e4c8f1a20")
        val CONTROL_UUID: UUID = UUID.fromString("1c5e0005-5a6b-4f3e-9d2a-7b0e4c8f1a20")
        /**
         * The standard Client Characteristic Configuration descriptor; writing
         * ENABLE_NOTIFICATION_VALUE to it makes the device send control notifications.
         */
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * First byte of the 9-byte end command that writeChunk sends on control once the whole
         * image is written.
         */
        const val END_COMMAND: Byte = 0x02
        /**
         * Only V3 updates request it, and the chunk size comes from the MTU actually granted, so
         * 247 gives 244-byte chunks.
         */
        const val MTU_V3 = 247
        /**
         * Fits the default ATT MTU of 23 less the 3-byte header; V2 updates keep it for the whole
         * image.
         */
        const val CHUNK_V2 = 20

        /**
         * A getter, so each use builds a new Handler; every post lands on the main looper, where
         * the UI callbacks and the next chunk write run.
         */
        private val mainHandler get() = Handler(Looper.getMainLooper())

        // The update that is running; RAZ() clears it, and callbacks of any other update are ignored.
        @Volatile private var transfer: Transfer? = null

        /**
         * State of one update, shared by its GATT callback and the posted writes; it is compared
         * by identity with transfer to tell whether the update still runs.
         */
        private class Transfer(val firmware: ByteArray, val callback: Connect.ProgressCallback, val v3: Boolean) {
            var chunkSize = CHUNK_V2
            /**
             * Bytes the device has acknowledged, which is also where the next chunk starts.
             */
            var offset = 0
            val start = SystemClock.elapsedRealtime()
        }

        /** Lets through hexadecimal characters only, up to maxLength in the whole field. */
        class HexadecimalInputFilter(private val maxLength: Int) : InputFilter {
            /**
             * Returns null to keep the typed text when it is all hex and fits, otherwise the hex
             * part cut to the room left: pasting "12xy34-5678ABCD" into an empty field of 8 gives
             * hex "12345678ABCD", shorter than the source, so "12345678" is kept.
             */
            override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
                val hex = source.subSequence(start, end).filter { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
                // Length the field keeps outside the replaced range: replacing 2 of 8 characters
                // with maxLength 8 leaves room 2.
                val room = maxLength - (dest.length - (dend - dstart))
                if (hex.length == end - start && hex.length <= room) return null
                // Text already longer than maxLength gives a negative room, which becomes an empty
                // result, because take rejects negative counts.
                return hex.take(room.coerceAtLeast(0))
            }
        }

        /** Reads the device version, then the BLE version, into Helper_val. */
        fun isBLEV3(device: BluetoothDevice, context: Context, callback: Connect.ReadVersionCallback) {
            // A direct connection without auto-connect; a failed or lost connection reaches
            // onConnectionStateChange and ends the read.
            device.connectGatt(context, false, object : BluetoothGattCallback() {
                // Several callbacks can report failure for one read, so this flag lets end close
                // the GATT and call back only once.
                var ended = false

                fun end(gatt: BluetoothGatt, done: Boolean) {
                    if (ended) return
                    ended = true
                    gatt.close()
                    mainHandler.post { if (done) callback.onReadingDone() else callback.onReadingFailed() }
                }

                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                    // Any error status, any state other than connected (a disconnect included) or
                    // a refused discovery ends the read as failed.
                    if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED || !gatt.discoverServices()) end(gatt, false)
                }

                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                    // Null when the service or the characteristic is missing, which ends the read
                    // as failed.
                    val characteristic = gatt.getService(SERVICE_UUID)?.getCharacteristic(VERSION_DEVICE_UUID)
                    if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null || !gatt.readCharacteristic(characteristic)) end(gatt, false)
                }

                // Both reads return here, and the uuid tells them apart: the device version starts
                // the second read, and the BLE version ends the read with success.
                override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                    val text = characteristic.getStringValue(0)
                    if (status != BluetoothGatt.GATT_SUCCESS || text == null) return end(gatt, false)
                    if (characteristic.uuid == VERSION_DEVICE_UUID) {
                        Helper_val.setVersionDevice(text)
                        // The second read starts only after the first returns, since a GATT client
                        // runs one request at a time.
                        val versionBLE = gatt.getService(SERVICE_UUID).getCharacteristic(VERSION_BLE_UUID)
                        if (versionBLE == null || !gatt.readCharacteristic(versionBLE)) end(gatt, false)
                    } else {
                        Helper_val.setVersionBLE(text)
                        end(gatt, true)
                    }
                }
            })
        }

        /** Sends the firmware in chunks of 20 bytes. */
        fun connectToDeviceV2(device: BluetoothDevice, context: Context, firmware: ByteArray, callback: Connect.ProgressCallback) {
            connectToDevice(device, context, Transfer(firmware, callback, false))
        }

        /** Asks for an MTU of 247 first, then sends the firmware in chunks of MTU - 3 bytes. */
        fun connectToDeviceV3(device: BluetoothDevice, context: Context, firmware: ByteArray, callback: Connect.ProgressCallback) {
            connectToDevice(device, context, Transfer(firmware, callback, true))
        }

        /** Stops the update that is running: nothing more is sent. */
        fun RAZ() {
            // Only forgets the update, so its pending callbacks and posted writes return early;
            // closing the connection is left to RAZ_GATT.
            transfer = null
        }

        fun RAZ_GATT(context: Context, gatt: BluetoothGatt) {
            gatt.disconnect()
            gatt.close()
            Helper_val.setGatt_current(null)
        }

        /**
         * The failure flag is cleared and transfer is set before connecting, so the first callback
         * already matches update; the GATT goes to Helper_val so that a cancel can reach it.
         */
        private fun connectToDevice(device: BluetoothDevice, context: Context, update: Transfer) {
            Helper_val.setUpdateFailed(false)
            transfer = update
            Helper_val.setGatt_current(device.connectGatt(context, false, object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                    // A newer update or RAZ has replaced transfer, and this stale callback then
                    // does nothing.
                    if (transfer !== update) return
                    if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED || !gatt.discoverServices()) finish(gatt, update, true)
                }

                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                    if (transfer !== update) return
                    val control = gatt.getService(SERVICE_UUID)?.getCharacteristic(CONTROL_UUID)
                    val descriptor = control?.getDescriptor(CCCD_UUID)
                    // setCharacteristicNotification only enables delivery on the phone; the
                    // descriptor write below asks the device to notify.
                    if (status != BluetoothGatt.GATT_SUCCESS || descriptor == null || !gatt.setCharacteristicNotification(control, true)) return finish(gatt, update, true)
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    if (!gatt.writeDescriptor(descriptor)) finish(gatt, update, true)
                }

                // V2 starts writing as soon as notifications are on; V3 first requests the MTU and
                // starts in onMtuChanged.
                override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                    if (transfer !== update) return
                    if (status != BluetoothGatt.GATT_SUCCESS) finish(gatt, update, true)
                    else if (!update.v3) writeChunk(gatt, update)
                    else if (!gatt.requestMtu(MTU_V3)) finish(gatt, update, true)
                }

                override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                    if (transfer !== update) return
                    if (status != BluetoothGatt.GATT_SUCCESS) return finish(gatt, update, true)
                    // The ATT header takes 3 bytes: 247 gives 244-byte chunks, and a device
                    // granting 185 gives 182.
                    update.chunkSize = mtu - 3
                    writeChunk(gatt, update)
                }

                override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                    if (transfer !== update) return
                    if (status != BluetoothGatt.GATT_SUCCESS) return finish(gatt, update, true)
                    // After the end command the device answers by notification
                    if (characteristic.uuid != DATA_UUID) return
                    // Clamped so the last short chunk ends at size: with 2000 bytes and 244-byte
                    // chunks, eight writes reach 1952 and the ninth gives min(2196, 2000) = 2000.
                    update.offset = minOf(update.offset + update.chunkSize, update.firmware.size)
                    // Integer percent of acknowledged bytes, such as 1952 * 100 / 2000 = 97.
                    update.callback.onProgressUpdate(update.offset * 100 / update.firmware.size, elapsed(update))
                    // The next write is posted rather than made here, and transfer is checked
                    // again when it runs, so a RAZ in between stops the update before another
                    // chunk goes out.
                    mainHandler.post { if (transfer === update) writeChunk(gatt, update) }
                }

                // A missing or empty value makes firstOrNull return null, which counts as failure
                // like any non-zero byte.
                override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                    if (transfer !== update || characteristic.uuid != CONTROL_UUID) return
                    // One status byte: 0 when the device accepted the image
                    finish(gatt, update, characteristic.value?.firstOrNull() != 0.toByte())
                }
            }))
        }

        // The next chunk of the image, or the end command [0x02, length, CRC32] once all is sent
        private fun writeChunk(gatt: BluetoothGatt, update: Transfer) {
            val service = gatt.getService(SERVICE_UUID)
            val firmware = update.firmware
            val characteristic: BluetoothGattCharacteristic
            // While bytes remain, the next data chunk is written; once offset reaches size, the
            // end command goes to control instead.
            if (update.offset < firmware.size) {
                characteristic = service.getCharacteristic(DATA_UUID)
                // copyOfRange's end is exclusive, and the clamp keeps the last chunk short, 48
                // bytes for 2000 bytes in 244-byte chunks.
                characteristic.value = firmware.copyOfRange(update.offset, minOf(update.offset + update.chunkSize, firmware.size))
            } else {
                // CRC32 of the whole image; its value is a Long holding 32 bits, and toInt keeps
                // those bits.
                val crc = CRC32().apply { update(firmware) }.value
                characteristic = service.getCharacteristic(CONTROL_UUID)
                // One command byte and two 4-byte little-endian ints: a 2000-byte image gives 02
                // D0 07 00 00 followed by the CRC.
                characteristic.value = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
                    .put(END_COMMAND).putInt(firmware.size).putInt(crc.toInt()).array()
            }
            // A refused write ends the update as failed, since no callback would follow to
            // continue it.
            if (!gatt.writeCharacteristic(characteristic)) finish(gatt, update, true)
        }

        /**
         * Clears transfer first so that late callbacks of this connection are ignored, records the
         * result for the screens and posts dismissUpdate to the main thread.
         */
        private fun finish(gatt: BluetoothGatt, update: Transfer, failed: Boolean) {
            transfer = null
            Helper_val.setUpdateFailed(failed)
            gatt.close()
            Helper_val.setGatt_current(null)
            mainHandler.post { update.callback.dismissUpdate() }
        }

        /**
         * Whole seconds since start as mm:ss: 125 s gives "02:05", and minutes are not capped, so
         * 3700 s gives "61:40".
         */
        private fun elapsed(update: Transfer): String {
            val seconds = (SystemClock.elapsedRealtime() - update.start) / 1000
            return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
        }
    }
}
