/*
 * Stand-in for the Bluetooth LE devices that this machine lacks, built on Robolectric's Bluetooth
 * shadows. Each device advertises its name and manufacturer data to the scan that is running, as a
 * radio would, and answers GATT as a device with the update service of ins.update.helper.Helper:
 * it gives its versions, reassembles the image that it is sent and checks its length and CRC32.
 */
@file:Suppress("DEPRECATION")

package ins.update.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import ins.update.helper.Helper

import org.robolectric.Shadows.shadowOf

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.CRC32

class BleDevice(
    val name: String?,
    val address: String,
    var rssi: Int,
    var payload: ByteArray,
    val manufacturerId: Int = 0x1409,
    val versionDevice: String = "1.0.0",
    val versionBLE: String = "0000",
    val hasService: Boolean = true,
    val lostChunk: Int = -1,        // the radio loses this chunk: acknowledged, never stored
    val linkDropsAt: Int = -1       // the link drops when this chunk is written
) {
    companion object {
        const val ROUND_TRIP = 20L     // ms before a write is acknowledged
    }

    val chunks = mutableListOf<ByteArray>()
    var mtu = 23
    private val image = ByteArrayOutputStream()

    // The advertising data: flags, complete local name, manufacturer specific data
    fun advertisement(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(2, 0x01, 0x06))
        name?.toByteArray()?.let { out.write(it.size + 1); out.write(0x09); out.write(it) }
        out.write(payload.size + 3); out.write(0xFF)
        out.write(manufacturerId and 0xFF); out.write(manufacturerId shr 8)
        out.write(payload)
        return out.toByteArray()
    }

    // A new connection: the services, and a callback that sees what the app sends
    fun connect(gatt: BluetoothGatt, handler: Handler) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        chunks.clear()
        image.reset()
        if (hasService) {
            val service = BluetoothGattService(Helper.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(readable(Helper.VERSION_DEVICE_UUID, versionDevice))
            service.addCharacteristic(readable(Helper.VERSION_BLE_UUID, versionBLE))
            service.addCharacteristic(BluetoothGattCharacteristic(Helper.DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            val control = BluetoothGattCharacteristic(Helper.CONTROL_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE)
            control.addDescriptor(BluetoothGattDescriptor(Helper.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(control)
            shadow.addDiscoverableService(service)
            shadow.allowCharacteristicNotification(control)
        } else {
            // Only the battery service
            shadow.addDiscoverableService(BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY))
        }
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
                app.onCharacteristicRead(gatt, characteristic, value, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(gatt, descriptor, status)
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                this@BleDevice.mtu = mtu
                app.onMtuChanged(gatt, mtu, status)
            }
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                if (characteristic.uuid == Helper.DATA_UUID && chunks.size == linkDropsAt) {
                    handler.post { app.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED) }
                    return
                }
                if (characteristic.uuid == Helper.DATA_UUID) {
                    if (chunks.size != lostChunk) image.write(characteristic.value)
                    chunks.add(characteristic.value.copyOf())
                } else if (characteristic.uuid == Helper.CONTROL_UUID) {
                    val status = endStatus(characteristic.value)
                    handler.postDelayed({
                        // As the framework does, the value is set on the characteristic too
                        characteristic.value = byteArrayOf(status)
                        app.onCharacteristicChanged(gatt, characteristic, characteristic.value)
                    }, 2 * ROUND_TRIP)
                }
                handler.postDelayed({ app.onCharacteristicWrite(gatt, characteristic, status) }, ROUND_TRIP)
            }
        })
        handler.postDelayed({ shadow.notifyConnection(address) }, 100)
    }

    // The end command [0x02, length, CRC32]: 0 when the image that came is the one announced
    private fun endStatus(command: ByteArray): Byte {
        val buffer = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN)
        val received = image.toByteArray()
        val crc = CRC32().apply { update(received) }.value.toInt()
        val ok = command.size == 9 && buffer.get() == Helper.END_COMMAND &&
            buffer.getInt() == received.size && buffer.getInt() == crc
        return if (ok) 0 else 1
    }

    private fun readable(uuid: UUID, text: String) = BluetoothGattCharacteristic(uuid,
        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ).apply { value = text.toByteArray() }
}

/** The air around the phone: every second each device advertises to the scans that are running. */
class BleDevices(val devices: List<BleDevice>) {

    private val handler = Handler(Looper.getMainLooper())
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    private val radio = object : Runnable {
        override fun run() {
            devices.forEach { advertise(it) }
            handler.postDelayed(this, 1000)
        }
    }

    fun start() = handler.post(radio)

    fun advertise(device: BleDevice) {
        val remote = adapter.getRemoteDevice(device.address)
        shadowOf(remote).setName(device.name)
        shadowOf(remote).setGattConnectionInterceptor { gatt -> device.connect(gatt, handler) }
        val scanner = adapter.bluetoothLeScanner ?: return
        val result = ScanResult(remote, ScanRecord.parseFromBytes(device.advertisement()), device.rssi,
            SystemClock.elapsedRealtimeNanos())
        shadowOf(scanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }
}
