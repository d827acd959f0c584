package ins.update

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.ListView
import android.widget.TextView

import ins.update.stubs.BleDevice
import ins.update.stubs.BleDevices

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

import java.io.File
import java.time.Duration

/**
 * The app's start under Robolectric: the host's part (Bluetooth on, the permissions granted as the
 * user would, three devices advertising), then the launcher activity of the manifest.
 * Run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    companion object {
        fun host(vararg devices: BleDevice): BleDevices {
            val application = RuntimeEnvironment.getApplication()
            shadowOf(application).grantPermissions(
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA)
            BluetoothAdapter.getDefaultAdapter()?.enable()
            // Frames come when the clock reaches them, so that animations take their real time
            ShadowChoreographer.setPaused(true)
            return BleDevices(devices.toList()).apply { start() }
        }

        fun launch(): ActivityController<Activity> {
            val context = RuntimeEnvironment.getApplication()
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val main = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(main, intent).setup().visible()
        }

        /** The rows that the device list shows: the name line, then the display text. */
        fun rows(activity: Activity): List<String> {
            val list = activity.findViewById<ListView>(R.id.selectDeviceList)
            return (0 until list.adapter.count).map {
                val row = list.adapter.getView(it, null, list)
                "${row.findViewById<TextView>(R.id.textViewName).text}\n${row.findViewById<TextView>(R.id.textViewItem).text}"
            }
        }

        /** Lets the clock run for millis, in steps of 5 ms as a real one would. */
        fun idle(millis: Long) = repeat((millis / 5).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5)) }
    }

    @Test
    fun start() {
        host(BleDevice("1A2B3C4D", "C4:7F:51:00:00:01", -48, "0053000000140004".hex()),
            BleDevice("1A2B9999", "C4:7F:51:00:00:02", -67, "00710012f61901023c123456789a".hex(), versionBLE = "0102"),
            BleDevice("55AA0001", "C4:7F:51:00:00:03", -80, "0030".hex()))
        val activity = launch().get()
        idle(3000)

        rows(activity).forEach { println(it + "\n") }

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/connect.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}

fun String.hex(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
