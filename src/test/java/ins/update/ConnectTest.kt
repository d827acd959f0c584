/*
 * Robolectric tests of the launcher screen that Start.launch opens: its views and bar colours,
 * closing without Bluetooth, permission and settings prompts, starting and stopping the scan, rows
 * built from stub advertisements, the serial field and the wake lock. Start.host grants the
 * permissions, turns Bluetooth on and starts the given stub devices advertising; a test that skips
 * it runs with nothing granted. Start.idle advances the main looper in 5 ms steps so that delayed
 * work runs.
 */
package ins.update

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import ins.update.stubs.BleDevice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConnectTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Number of scan callbacks the shadow scanner holds: 1 while a scan runs, 0 once it is stopped
     * or was never started.
     */
    private fun scans() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.size

    @Test
    fun screenOpensWithItsViewsAndBarColours() {
        Start.host()
        val activity = Start.launch().get()
        for (id in listOf(R.id.main, R.id.snDevice, R.id.camera, R.id.selectDeviceRefresh, R.id.selectDeviceList)) {
            assertNotNull(activity.findViewById(id))
        }
        assertEquals(context.getColor(R.color.color_ineo_1), activity.window.statusBarColor)
        assertEquals(context.getColor(R.color.color_ineo_1), activity.window.navigationBarColor)
    }

    @Test
    fun withoutBluetoothTheScreenCloses() {
        // Set before host and launch, so the screen sees an adapter without Bluetooth support from
        // the start.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        Start.host()
        val activity = Start.launch().get()
        // Gives the screen time to show its toast and finish.
        Start.idle(1000)
        assertEquals(context.getString(R.string.not_supported), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun missingPermissionsAreRequested() {
        // No host call, so nothing is granted: every listed permission must be requested, and no
        // scan may start.
        val activity = Start.launch().get()
        Start.idle(200)
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.toList().containsAll(listOf(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)))
        assertEquals(0, scans())
    }

    @Test
    fun aDeclinedCameraStillLetsTheScanStart() {
        Start.host()
        // Only the camera is taken back after host granted everything, and the scan still has to
        // start.
        shadowOf(context as android.app.Application).denyPermissions(Manifest.permission.CAMERA)
        Start.launch()
        Start.idle(200)
        assertEquals(1, scans())
    }

    @Test
    fun bluetoothAndLocationOffAreOfferedAndNoScanStarts() {
        Start.host()
        // Bluetooth and both location providers are off, so both dialogs are expected.
        BluetoothAdapter.getDefaultAdapter().disable()
        val location = shadowOf(context.getSystemService(LocationManager::class.java))
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val activity = Start.launch().get()
        Start.idle(200)

        // Keyed by title, so the test does not depend on the order in which the dialogs appeared.
        val dialogs = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().associateBy {
            it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
        }
        dialogs.getValue(context.getString(R.string.plz_bluetooth)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Start.idle(20)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        dialogs.getValue(context.getString(R.string.plz_gps)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Start.idle(20)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // The button still offers to start, since no scan was started.
        assertEquals(context.getString(R.string.refreshListsniffingStart), activity.findViewById<Button>(R.id.selectDeviceRefresh).text)
    }

    @Test
    fun refreshStopsAndStartsTheScanAndClosingStopsIt() {
        Start.host()
        val controller = Start.launch()
        val activity = controller.get()
        Start.idle(200)
        val refresh = activity.findViewById<Button>(R.id.selectDeviceRefresh)
        assertEquals(1, scans())
        assertEquals(context.getString(R.string.refreshListsniffingStop), refresh.text)

        // The button text names the action it will take next, while the toast names the action
        // just taken.
        refresh.performClick()
        assertEquals(0, scans())
        assertEquals(context.getString(R.string.refreshListsniffingStart), refresh.text)
        assertEquals(context.getString(R.string.refreshListsniffingStop), ShadowToast.getTextOfLatestToast())

        refresh.performClick()
        assertEquals(1, scans())
        assertEquals(context.getString(R.string.refreshListsniffingStart), ShadowToast.getTextOfLatestToast())
        // Destroying the screen must stop the scan it still runs.
        controller.pause().stop().destroy()
        assertEquals(0, scans())
    }

    @Test
    fun advertisementsAreDecodedListedOncePerDeviceAndSorted() {
        // Kept in a variable so its RSSI and payload can change while the screen runs; the list
        // must then show one updated row at -40, not a second row.
        val padlock = BleDevice("1A2B3C4D", "C4:7F:51:00:00:01", -70, "0053000000140006".hex())
        // 77770000 uses another manufacturer id and the last device has a null name, and the
        // expected rows leave both out; 55AA0001, with its short payload, shows only serial and
        // RSSI.
        Start.host(padlock,
            BleDevice("1A2B9999", "C4:7F:51:00:00:02", -50, "00710012f6190102ff123456789a".hex()),
            BleDevice("55AA0001", "C4:7F:51:00:00:03", -60, "0053000000".hex()),
            BleDevice("77770000", "C4:7F:51:00:00:04", -30, "0053000000140006".hex(), manufacturerId = 0x004C),
            BleDevice(null, "C4:7F:51:00:00:05", -30, "0030".hex()))
        val activity = Start.launch().get()
        Start.idle(1500)
        padlock.rssi = -40
        padlock.payload = "00530000000a0006".hex()
        Start.idle(1000)

        assertEquals(listOf(
            "Padlock S/N : 1A2B3C4D\nACS-Padlock - Locked in LockOut mode\nSmart Cable - Out\nRSSI : -40dBm - Battery 90%",
            "Tracer-Cell S/N : 1A2B9999\nPType : 0071 - Status : 0x0012\nRSSI : -50dBm - Version : 0102\n" +
                "Batt : 75% - T° : -10°C - HR : FF%\nUser Data : 0x123456789A",
            " S/N : 55AA0001\nRSSI : -60dBm"), Start.rows(activity))
    }

    @Test
    fun serialFieldKeepsEightHexCharactersAndFiltersTheList() {
        Start.host(BleDevice("1A2B3C4D", "C4:7F:51:00:00:01", -40, "0030".hex()),
            BleDevice("01A2B3C4D", "C4:7F:51:00:00:02", -50, "0030".hex()),
            BleDevice("55AA0001", "C4:7F:51:00:00:03", -60, "0030".hex()))
        val activity = Start.launch().get()
        val serial = activity.findViewById<EditText>(R.id.snDevice)
        // Non-hex characters are dropped and the text is cut to eight, so "12xy34-5678ABCD"
        // becomes "12345678".
        serial.setText("12xy34-5678ABCD")
        assertEquals("12345678", serial.text.toString())

        serial.setText("1a2b")
        // The partial serial "1a2b" is expected to match in any case and at any position, so
        // 01A2B3C4D stays listed while 55AA0001 goes.
        Start.idle(1500)
        // Takes the serial from each row's first line, between the first ": " and the line break.
        assertEquals(listOf("1A2B3C4D", "01A2B3C4D"), Start.rows(activity).map { it.substringAfter(": ").substringBefore("\n") })
        serial.setText("1A2B3C4D")
        val refresh = activity.findViewById<Button>(R.id.selectDeviceRefresh)
        // Two clicks stop and restart the scan; with all eight characters, only the equal serial
        // is expected, not 01A2B3C4D, which contains it.
        refresh.performClick()
        refresh.performClick()
        Start.idle(1000)
        assertEquals(listOf("1A2B3C4D"), Start.rows(activity).map { it.substringAfter(": ").substringBefore("\n") })
    }

    @Test
    fun wakeLockFollowsResumeAndPauseAndBackCloses() {
        Start.host()
        val controller = Start.launch()
        // The lock is held while the screen is resumed and released on pause.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        controller.pause()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        controller.resume()
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
    }
}
