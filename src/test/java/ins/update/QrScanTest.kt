/*
 * Tests the QR path from the launcher screen to qrScan and back. The camera button's intent builds
 * qrScan, its fake surface opens the shadow camera, and frames from frame are fed to the preview
 * callback. A blank frame must keep the scan going. A frame with a code must finish it with the
 * serial in Helper_val, which the resumed screen moves into the serial field before filtering the
 * list.
 */
package ins.update

import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import android.widget.EditText

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import ins.update.helper.Helper_val
import ins.update.page.qrScan
import ins.update.stubs.BleDevice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class QrScanTest {

    // An NV21 frame, white, with the QR code of text on it
    private fun frame(size: Camera.Size, text: String?): ByteArray {
        val pixels = size.width * size.height
        // NV21 holds width * height luminance bytes, then half as many chroma bytes; luminance -1
        // is 0xFF, white, and chroma -128 is 0x80, no colour.
        val frame = ByteArray(pixels * 3 / 2) { if (it < pixels) -1 else -128 }
        val code = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, size.width, size.height) }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            // Dark modules become luminance 0, black; a null text leaves the frame white.
            if (code?.get(x, y) == true) frame[y * size.width + x] = 0
        }
        return frame
    }

    @Test
    fun qrCodeGivesTheSerialThatFiltersTheList() {
        Start.host(BleDevice("1A2B3C4D", "C4:7F:51:00:00:01", -40, "0030".hex()),
            BleDevice("55AA0001", "C4:7F:51:00:00:02", -50, "0030".hex()))
        val controller = Start.launch()
        val connect = controller.get()
        Start.idle(1500)
        assertEquals(2, Start.rows(connect).size)

        connect.findViewById<View>(R.id.camera).performClick()
        val intent = shadowOf(connect).nextStartedActivity
        assertEquals(qrScan::class.java.name, intent.component!!.className)
        // Paused as a real screen would be while qrScan is on top, so that its resume picks up the
        // serial.
        controller.pause()
        val scan = Robolectric.buildActivity(qrScan::class.java, intent).setup().get()
        val holder = shadowOf(scan.findViewById<SurfaceView>(R.id.cameraPreview)).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // camera is private in qrScan, so reflection reads it.
        val camera = ReflectionHelpers.getField<Camera>(scan, "camera")
        val size = camera.parameters.previewSize

        shadowOf(camera).invokePreviewCallback(frame(size, null))
        assertFalse(scan.isFinishing)
        shadowOf(camera).invokePreviewCallback(frame(size, "1A2B3C4D"))
        assertTrue(scan.isFinishing)
        assertEquals("1A2B3C4D", Helper_val.getScanned_device())

        controller.resume()
        assertEquals("1A2B3C4D", connect.findViewById<EditText>(R.id.snDevice).text.toString())
        // The screen is expected to empty Helper_val's serial once it has taken it.
        assertEquals("", Helper_val.getScanned_device())
        Start.idle(1000)
        assertEquals(1, Start.rows(connect).size)
        assertTrue(Start.rows(connect)[0].contains("1A2B3C4D"))
    }
}
