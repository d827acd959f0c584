package ins.update.helper

import android.bluetooth.BluetoothGatt

/**
 * Values shared between the screens and Helper: what the loading dialog says, what was read from
 * the device, the update that is running and the serial that the QR scan found.
 */
object Helper_val {

    private var textLoading: String = ""
    private var versionDone = false
    private var versionDevice: String = ""
    private var versionBLE: String = ""
    @Volatile private var gattCurrent: BluetoothGatt? = null
    @Volatile private var updateFailed = false
    private var firmwareFile = ByteArray(0)
    private var scannedDevice: String = ""

    fun getTextLoading(): String = textLoading
    fun setTextLoading(text: String) { textLoading = text }

    fun setVersionDone(done: Boolean) { versionDone = done }

    fun getVersionDevice(): String = versionDevice
    fun setVersionDevice(version: String) { versionDevice = version }

    fun getVersionBLE(): String = versionBLE
    fun setVersionBLE(version: String) { versionBLE = version }

    fun getGatt_current(): BluetoothGatt? = gattCurrent
    fun setGatt_current(gatt: BluetoothGatt?) { gattCurrent = gatt }

    fun isUpdateFailed(): Boolean = updateFailed
    fun setUpdateFailed(failed: Boolean) { updateFailed = failed }

    fun setFWfile(file: ByteArray) { firmwareFile = file }

    fun getScanned_device(): String = scannedDevice
    fun setScanned_device(serial: String) { scannedDevice = serial }
}
