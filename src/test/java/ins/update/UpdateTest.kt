/*
 * End-to-end Robolectric tests of the version read and the firmware update against stub BleDevice
 * GATT servers. readVersion lists one device and taps it. update also confirms the version dialog
 * and answers the document picker with a content URI that serves firmware. The tests check the
 * dialog texts, the MTU and chunk sizes the stub received, failure when the device rejects the
 * image or the link drops, and that a cancel stops the writes and closes the connection.
 */
package ins.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import ins.update.helper.Helper_val
import ins.update.page.Connect
import ins.update.stubs.BleDevice

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    /**
     * 2000 bytes whose values vary, so a lost, repeated or misordered chunk breaks the comparison
     * in assertSent.
     */
    private val firmware = ByteArray(2000) { (it * 7).toByte() }

    private fun dialogText() = ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(R.id.text).text.toString()

    // Lists the device and taps it
    private fun readVersion(device: BleDevice): Connect {
        Start.host(device)
        val activity = Start.launch().get() as Connect
        Start.idle(1500)
        shadowOf(activity.findViewById<ListView>(R.id.selectDeviceList)).performItemClick(0)
        Start.idle(20)
        return activity
    }

    // Reads the version, then picks the firmware file through Update
    private fun update(device: BleDevice): BleDevice {
        val activity = readVersion(device)
        Start.idle(500)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Start.idle(20)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The screen must ask for the file with request code 123, which receiveResult below
        // answers.
        assertEquals(123, request.requestCode)
        val uri = Uri.parse("content://documents/firmware.bin")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(firmware))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        return device
    }

    // The device got the whole image, in chunks of the given size after the given MTU
    private fun assertSent(device: BleDevice, mtu: Int, chunkSize: Int, end: String) {
        assertEquals(mtu, device.mtu)
        assertEquals(chunkSize, device.chunks[0].size)
        // Concatenating every chunk the stub received must give back the image, so no chunk was
        // lost or sent twice.
        assertArrayEquals(firmware, device.chunks.reduce { a, b -> a + b })
        assertEquals(end, dialogText())
    }

    @Test
    fun readVersionShowsTheDeviceVersion() {
        val activity = readVersion(BleDevice("1A2B3C4D", "C4:7F:51:00:00:01", -50, "0030".hex(), versionDevice = "2.4.1"))
        val loading = activity.supportFragmentManager.findFragmentByTag("loading_dialog") as DialogFragment
        assertTrue(loading.isAdded)
        // The loading dialog's second child is its text, taken from Helper_val before the dialog
        // shows.
        assertEquals("Reading version, please wait...", ((loading.requireView() as ViewGroup).getChildAt(1) as TextView).text)
        Start.idle(500)
        assertFalse(loading.isAdded)
        assertEquals("Actual Version : 2.4.1", dialogText())
        assertEquals("Return", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).text)
    }

    @Test
    fun aTapReadsTheRowShownAfterTheSerialChanges() {
        Start.host(BleDevice("1A2B3C4D", "C4:7F:51:00:00:01", -40, "0030".hex()),
            BleDevice("55AA0001", "C4:7F:51:00:00:02", -50, "0030".hex()))
        val activity = Start.launch().get() as Connect
        Start.idle(1500)
        activity.findViewById<Button>(R.id.selectDeviceRefresh).performClick()
        activity.findViewById<EditText>(R.id.snDevice).setText("55AA")
        // There is no idle between typing and tapping, and the tap is still expected to read
        // 1A2B3C4D, the device at position 0 at that moment.
        shadowOf(activity.findViewById<ListView>(R.id.selectDeviceList)).performItemClick(0)
        assertEquals("1A2B3C4D", activity.deviceName)
    }

    @Test
    fun readVersionFailsWithoutTheService() {
        // hasService = false leaves the update service off the stub, so the version read must
        // fail.
        val activity = readVersion(BleDevice("1A2B3C4D", "C4:7F:51:00:00:01", -50, "0030".hex(), hasService = false))
        Start.idle(500)
        assertFalse(activity.loadingDialog.isAdded)
        assertEquals("Reading Version failed.", dialogText())
    }

    @Test
    fun updateV3AsksForTheMtuAndSendsTheImage() {
        // BLE version "0000" selects V3: MTU 247 and 244-byte chunks, nine writes for 2000 bytes,
        // the last of 48.
        val device = update(BleDevice("1A2B3C4D", "C4:7F:51:00:00:01", -50, "0030".hex(), versionBLE = "0000"))
        Start.idle(200)
        assertTrue(dialogText().matches(Regex("Updating : [1-9][0-9]%")))
        Start.idle(1000)
        assertSent(device, 247, 244, "Update Ended in 00:00")
    }

    @Test
    fun updateV2SendsChunksOfTwentyBytesAndShowsTheTime() {
        // Any other BLE version selects V2: the MTU stays at the default 23, and 100 chunks of 20
        // bytes go out, enough for the end dialog to show 00:02.
        val device = update(BleDevice("1A2B3C4D", "C4:7F:51:00:00:01", -50, "0030".hex(), versionBLE = "0102"))
        Start.idle(1500)
        val progress = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("00:01", progress.findViewById<TextView>(R.id.time).text)
        assertTrue(dialogText().matches(Regex("Updating : [1-9][0-9]%")))
        Start.idle(2000)
        assertSent(device, 23, 20, "Update Ended in 00:02")
    }

    @Test
    fun updateFailsWhenTheDeviceRejectsTheImage() {
        // The stub's lostChunk setting is expected to end in the failure dialog after the full
        // transfer time.
        update(BleDevice("1A2B3C4D", "C4:7F:51:00:00:01", -50, "0030".hex(), versionBLE = "0102", lostChunk = 3))
        Start.idle(3500)
        assertEquals("Update Failed after 00:02", dialogText())
    }

    @Test
    fun updateFailsWhenTheLinkDrops() {
        // linkDropsAt cuts the link partway through, so the failure comes after one second.
        update(BleDevice("1A2B3C4D", "C4:7F:51:00:00:01", -50, "0030".hex(), versionBLE = "0102", linkDropsAt = 60))
        Start.idle(3500)
        assertEquals("Update Failed after 00:01", dialogText())
    }

    @Test
    fun cancelStopsTheTransferAndClosesTheConnection() {
        val device = update(BleDevice("1A2B3C4D", "C4:7F:51:00:00:01", -50, "0030".hex(), versionBLE = "0102"))
        Start.idle(500)
        val gatt = Helper_val.getGatt_current()!!
        val progress = ShadowAlertDialog.getLatestAlertDialog()
        // The negative button of the progress dialog cancels the update.
        progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Start.idle(20)
        val sent = device.chunks.size
        Start.idle(3000)
        assertEquals(sent, device.chunks.size)
        // Between 1 and 99 of the 100 chunks: the cancel came mid-transfer, and nothing was
        // written after it.
        assertTrue(sent in 1..99)
        assertTrue(shadowOf(gatt).isClosed)
        assertFalse(shadowOf(gatt).isConnected)
        assertNull(Helper_val.getGatt_current())
        // No end dialog: the update was stopped, not failed
        assertEquals(progress, ShadowAlertDialog.getLatestAlertDialog())
    }
}
