/*
 * Lists nearby BLE devices whose manufacturer data carries key 0x1409, lets the user pick one,
 * reads its version and then sends it a firmware file chosen from storage. onCreate checks
 * permissions and the Bluetooth and location state, then scanLeDevice starts a scan whose callback
 * decodes each advertisement into an InfoDevice, merges it by address into listDeviceInfo and
 * pushes an RSSI-sorted copy into DeviceAdapter. A tap on a row stores deviceAddress and calls
 * Helper.isBLEV3 with a callback that shows the version, and its Update button opens a document
 * picker whose result reaches lireFichier. lireFichier loads the bytes into Helper_val and hands
 * them to Helper.connectToDeviceV3 or connectToDeviceV2, with a ProgressCallback driving the
 * progress dialog. The serial-number field, and any value Helper_val holds when onResume runs,
 * narrow both the stored list and later scan results through snFilter.
 */
package ins.update.page

import android.Manifest
import android.annotation.SuppressLint
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import ins.update.R
import ins.update.helper.Helper
import ins.update.helper.Helper.Companion.HexadecimalInputFilter
import ins.update.helper.Helper_val
import ins.update.loading.showLoading

import java.io.IOException
import java.util.Locale

/**
 * Lint's missing-permission check is turned off for the whole class, so the run-time checks of
 * BLUETOOTH in scanLeDevice, in the scan callback and in the enable dialog are what stand in front
 * of the scanner calls.
 */
@SuppressLint("MissingPermission")

class Connect : AppCompatActivity() {

    /**
     * Filled in onCreate by API level; hasPermissions and the refresh button both test this array,
     * so it must be set before the delayed check runs.
     */
    private var permissions = arrayOf<String>()

    private lateinit var snDevice: EditText
    private lateinit var selectDeviceRefresh: Button
    /**
     * Request code passed with the enable-Bluetooth intent; 91 is the code used for every
     * permission request in this activity.
     */
    private val requestEnableBluetooth = 1
    private val requestPermissionBLE = 91

    private lateinit var rootView: View

    var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * True between the startScan and stopScan calls in scanLeDevice; it decides whether the next
     * call starts or stops, and onDestroy reads it.
     */
    private var scanning = false;

    /**
     * At construction mBluetoothAdapter is still null, so this starts as null; onCreate fetches
     * the scanner once the adapter is known, and scanLeDevice fetches it again if it is still
     * null.
     */
    private var bluetoothLeScanner: BluetoothLeScanner? = mBluetoothAdapter?.getBluetoothLeScanner()

    /**
     * One row of the device list. type holds the label chosen from the advertised subtype, display
     * holds the multi-line text built in the scan callback, and name is what the serial-number
     * filter is matched against.
     */
    data class InfoDevice(
        val address: String,
        val type: String,
        val rssi: Int,
        val display: String,
        val name: String
    )

    /**
     * Passed to Helper.isBLEV3 from the row-click handler; its two methods decide which dialog
     * follows the loading dialog.
     */
    interface ReadVersionCallback {
        fun onReadingDone()
        fun onReadingFailed()
    }

    interface ReadVersionBLECallback {
        fun onReadingBLEDone()
        fun onReadingBLEFailed()
    }

    /**
     * Passed to the connect helpers in lireFichier; percent feeds the progress bar and the
     * red-to-green tint, time is shown as text and kept for the final dialog.
     */
    interface ProgressCallback {
        fun onProgressUpdate(percent: Int, time: String)
        fun dismissUpdate()
    }

    private var listDeviceInfo = mutableListOf<InfoDevice>()
    /**
     * Only the first element is read: a length of 8 means an exact name match, a shorter non-empty
     * string a partial match, and an empty string lets every device through.
     */
    private var snFilter = listOf("")        // Filtre d'affichage des devices trouvés
    private var sn: String? = ""
    private var type: String? = ""

    /**
     * Set from the tapped row and read again by lireFichier, so the firmware chosen later always
     * goes to the last device tapped.
     */
    private var deviceAddress: String = ""
    internal var deviceName: String = ""
    /**
     * Shown while the version is read and dismissed by either ReadVersionCallback method.
     */
    internal val loadingDialog = showLoading()

    private var deviceType: String = ""

    private var devicePosition = 0

    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Built at construction around the list object listDeviceInfo held then; after scanLeDevice
     * gives listDeviceInfo a new list, the two are separate and updateData copies rows across.
     */
    private val adapter = DeviceAdapter(this, listDeviceInfo)

    /**
     * Set to true by a missing permission or by initBluetooth when Bluetooth or location is off; a
     * scan only starts while it is false.
     */
    private var noPerm = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.connect_page)
        rootView = findViewById(R.id.main)


        // A tap on the empty layout hides the keyboard; returning true on ACTION_DOWN keeps the
        // gesture on this view.
        rootView.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    hideKeyboard()
                    v.performClick()
                    true
                }
                else -> false
            }
        }

        // Content is drawn under the system bars, and the listener below pads the root view by the
        // bar heights so nothing sits beneath them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, systemBars.top, v.paddingRight, systemBars.bottom)
            insets
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        val windowInsetsController = WindowCompat.getInsetsController(window, rootView)

        windowInsetsController.isAppearanceLightStatusBars = true
        windowInsetsController.isAppearanceLightNavigationBars = true // Navigation bar claire
        window.statusBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)


        // With no Bluetooth adapter the activity finishes at once, and the scanner is only fetched
        // when an adapter exists.
        val bluetoothManager: BluetoothManager? = getSystemService(BluetoothManager::class.java)
        // getSystemService may return null, so the safe call leaves the adapter null on a device
        // with no Bluetooth service, which the next check treats as unsupported.
        mBluetoothAdapter = bluetoothManager?.adapter
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.not_supported), Toast.LENGTH_SHORT).show();
            finish();
            return
        }else{
            bluetoothLeScanner = mBluetoothAdapter?.getBluetoothLeScanner()
        }

        // Liste des permissions à vérifier
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA
            )
        }else{
            permissions = arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA
            )
        }
        val handler = Handler(Looper.getMainLooper())

        // The permission and Bluetooth checks run 100 ms after onCreate on the main thread; noPerm
        // is reset here before initBluetooth can set it again.
        handler.postDelayed({
        if (!hasPermissions(permissions)) {
            ActivityCompat.requestPermissions(this, permissions, requestPermissionBLE)
            noPerm = true
        } else {
            noPerm = false
            initBluetooth()
        }

        // A scan starts only when every permission but the camera is granted and initBluetooth
        // found Bluetooth and location both on; either check sets noPerm.
        if(!noPerm){
            scanLeDevice()
        }}, 100)

        val selectDeviceList :ListView = findViewById(R.id.selectDeviceList)
        selectDeviceList.adapter = adapter

        // Handle item click
        selectDeviceList.setOnItemClickListener { _, _, position, _ ->
            // The row is taken from the adapter, whose list is the one shown; listDeviceInfo may
            // already hold another order after a filter or a new scan.
            deviceAddress = adapter.getItem(position).address // Adresse MAC
            deviceName = adapter.getItem(position).name
            devicePosition = position

            // The text is set in Helper_val before the loading dialog is shown.
            Helper_val.setTextLoading("Reading version, please wait...")
            // Any loading dialog still attached is dismissed first, and the read only starts when
            // the dialog is not attached after that.
            if (loadingDialog.isAdded) loadingDialog.dismiss()
            if (!loadingDialog.isAdded) {
                loadingDialog.show(supportFragmentManager, "loading_dialog")
                val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                // The address comes from a scan result, so getRemoteDevice receives one reported
                // by the scanner.
                val device = bluetoothAdapter.getRemoteDevice(deviceAddress)    // deviceAddress choisi
                if (device != null) {
                    deviceType = adapter.getItem(position).type
                    val callback = object : ReadVersionCallback {
                        override fun onReadingDone() {
                            if (loadingDialog.isAdded) loadingDialog.dismiss()
                            // Marks the version read as done in Helper_val; the version shown
                            // below is read from Helper_val too.
                            Helper_val.setVersionDone(true)
                            val handler = Handler(Looper.getMainLooper()) // Récupérer le Looper du thread principal
                            // The callback may run off the main thread, so the dialog is built and
                            // shown in a block posted to the main looper.
                            handler.post {
                                val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success, null)
                                val texte: TextView = dialogViewWrite.findViewById<TextView>(R.id.text);
                                texte.setText("Actual Version : " + Helper_val.getVersionDevice())
                                val dial = AlertDialog.Builder(this@Connect)
                                    .setTitle("Information : " + deviceName)
                                    .setView(dialogViewWrite)

                                    .setPositiveButton("Update") { _, _ ->
                                        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                                        intent.addCategory(Intent.CATEGORY_OPENABLE)
                                        intent.setType("application/octet-stream")
                                        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/octet-stream"))
                                        // Request code 123 is the one onActivityResult checks
                                        // before passing the chosen file to lireFichier.
                                        startActivityForResult(intent, 123)

                                    }
                                    .setNegativeButton("Return") { _, _ -> }


                                    .create()
                                dial.getWindow()!!
                                    .setBackgroundDrawableResource(R.drawable.popup_background)
                                dial.show();
                            }
                        }

                        // The failure dialog only offers OK; the user can tap the row again to
                        // retry.
                        override fun onReadingFailed() {
                            if (loadingDialog.isAdded) loadingDialog.dismiss()
                            val handler = Handler(Looper.getMainLooper()) // Récupérer le Looper du thread principal
                            handler.post {
                                val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success, null)
                                val texte: TextView = dialogViewWrite.findViewById<TextView>(R.id.text);
                                texte.setText("Reading Version failed.")
                                val dial = AlertDialog.Builder(this@Connect)
                                    .setTitle("Information : " + deviceName)
                                    .setView(dialogViewWrite)


                                    .setPositiveButton("OK") { _, _ -> }

                                    .create()
                                dial.getWindow()!!
                                    .setBackgroundDrawableResource(R.drawable.popup_background)
                                dial.show();
                            }
                        }
                    }
                    // The loading dialog is closed only by one of the two callback methods above.
                    Helper.isBLEV3(device, this, callback)
                }
            }

        }

        // Gestion des événements de glissement et défilement
        selectDeviceList.setOnTouchListener { v, event ->
            when (event.action) {
                // Once the finger lifts or the gesture is cancelled, the parent may intercept
                // touches again.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // ACTION_UP pour détecter la fin du toucher (le doigt est relâché)
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
                MotionEvent.ACTION_MOVE -> {
                    // ACTION_MOVE pour détecter le glissement (le doigt se déplace)
                    hideKeyboard()
                    // While the finger moves, the parent is kept from taking the gesture so the
                    // list itself scrolls.
                    v.parent.requestDisallowInterceptTouchEvent(true)
                }
            }
            // Returning false leaves the event to the ListView, so scrolling and item clicks still
            // work.
            false // On retourne false pour permettre aux autres gestionnaires d'événements de traiter le toucher si besoin
        }

        selectDeviceRefresh = findViewById(R.id.selectDeviceRefresh)
        // Runs the same checks as onCreate; because scanLeDevice toggles, a press while a scan
        // runs stops it, and a press with Bluetooth or location off only shows the dialogs.
        selectDeviceRefresh.setOnClickListener {
            if (!hasPermissions(permissions)) {
                ActivityCompat.requestPermissions(this, permissions, requestPermissionBLE)
                noPerm = true
            } else {
                noPerm = false
                initBluetooth()
            }

            if(!noPerm){
                scanLeDevice()
            }
            hideKeyboard()
        }

        snDevice = findViewById(R.id.snDevice)
        snDevice.filters =
            arrayOf<InputFilter>(HexadecimalInputFilter(8))   // Limiter SN à 8 caractères hexa
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Upper-cased so the filter matches names in any case; each name is upper-cased
                // with the root locale below.
                val filterSn: String = snDevice.text.toString().uppercase()
                // Rows whose name does not contain the text are dropped from listDeviceInfo; the
                // shown list only changes when the next scan result calls updateData.
                listDeviceInfo.removeIf { device ->
                    !device.name.uppercase(Locale.ROOT).contains(filterSn)
                }

                sn = filterSn      // Focus sur un appareil (SN saisi)
                // Later scan results are filtered against this value in the scan callback.
                snFilter = listOf(sn!!)
            }
        }
        snDevice.addTextChangedListener(textWatcher)

        val cameraButton: ImageButton = findViewById(R.id.camera)

        cameraButton.setOnClickListener {
            // onResume picks up any serial number Helper_val holds when this activity returns to
            // the front.
            val cameraIntent = Intent(this, qrScan::class.java)
            startActivity(cameraIntent)
        }


    }

    /**
     * Runs for every advertisement seen during the scan. Devices without a name or scan record are
     * never added, and the rebuilt list is posted to the adapter on the UI thread after each
     * result.
     */
    private val leScanCallback: ScanCallback = object: ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)

            if (ActivityCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.BLUETOOTH
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(applicationContext as Activity, arrayOf(Manifest.permission.BLUETOOTH), requestPermissionBLE)
            } else {
                // Locals for one result; idDetected and display keep whatever the last
                // manufacturer entry set.
                var address: String? = result.device.address
                var name: String? = result.device.name
                val rssi = result.rssi
                var idDetected = 0x000
                var display = ""
                var advertising: String
                var typeLabel: String = ""

                val scanRecord = result.scanRecord
                // Without a name or a scan record the manufacturer data is not read, idDetected
                // stays 0 and the result is not added.
                if (name != null && scanRecord != null) {
                    val manufacturerData = scanRecord.manufacturerSpecificData
                    val size = manufacturerData.size()
                    // Each manufacturer entry overwrites idDetected and display, so only the last
                    // entry decides whether the device is kept.
                    for (i in 0 until size) {
                        val key = manufacturerData.keyAt(i)
                        idDetected = key
                        val value = manufacturerData.valueAt(i)
                        // The payload becomes a lowercase hex string, two characters per byte, and
                        // every offset below counts hex characters.
                        advertising = toHexString(value)
                        display = advertising
                        if (key == 0x1409 && advertising.length >= 4) {
                            // pType is the first two bytes as hex and pSubtype the second byte
                            // alone; for a payload starting 0x14 0x53, pType is "1453" and
                            // pSubtype is "53".
                            val pType = advertising.substring(0, 4)
                            val pSubtype = advertising.substring(2, 4)
                            // Subtypes "53" and "71" need 8 and 14 bytes, checked as 16 and 28 hex
                            // characters, before their fields are read; a shorter payload turns
                            // into the RSSI-only branch instead of a substring failure.
                            val payloadComplete = when (pSubtype) {
                                "53" -> advertising.length >= 16
                                "71" -> advertising.length >= 28
                                else -> true
                            }
                            when (if (payloadComplete) pSubtype else "") {
                                "30" -> {
                                    typeLabel = "Squiddy"
                                    display = "$pType : Squiddy\nRSSI : $rssi" + "dBm"
                                }
                                "53" -> {
                                    // Byte 5 is a percentage that is subtracted from 100 for the
                                    // battery figure: "1E" is 30, so the battery shows 70%.
                                    val hexAct = advertising.substring(10,12)
                                    val actPer = hexAct.toInt(16)
                                    val hexSens = advertising.substring(12,16)
                                    // Bytes 6 and 7 form a 16-bit status word; bits 0–1 give the
                                    // lock state and bits 2–3 the seal state. For "0006", 6 is
                                    // binary 0110, so lock_state is 2 and seal_state is 1.
                                    val sensSTAT = hexSens.toInt(16)
                                    val lock_state = (sensSTAT shr (0*2)) and 0x03
                                    val seal_state = (sensSTAT shr (1*2)) and 0x03
                                    var state: String = ""
                                    var status: String = ""
                                    when (lock_state) {
                                        0 -> state = "Open"
                                        1 -> state = "Locked"
                                        2 -> state = "Locked in LockOut mode"
                                        3 -> state = "Error"
                                    }

                                    when (seal_state) {
                                        0 -> status = "In"
                                        1 -> status = "Out"
                                        2 -> status = "Cut"
                                        3 -> status = "Checks Disable"
                                    }
                                    val battery = 100 - actPer
                                    typeLabel = "Padlock"
                                    display = "ACS-Padlock - $state" + "\nSmart Cable - $status" + "\nRSSI : $rssi" + "dBm" + " - Battery " + battery + "%"
                                }
                                "71" -> {
                                    val status = advertising.substring(4, 8).uppercase()
                                    // Byte 4 is a signed temperature: values above 128 are read as
                                    // negative by subtracting 256, so "F6" (246) becomes -10 °C,
                                    // while 0x80 stays 128.
                                    var temp = advertising.substring(8, 10).toInt(16)
                                    val hexAct = advertising.substring(10,12)
                                    val act_per = hexAct.toInt(16)
                                    val version_FW = advertising.substring(12, 16).uppercase()
                                    var hygro = advertising.substring(16, 18).uppercase()
                                    val user_data = advertising.substring(18, 28).uppercase()

                                    if (temp > 128) {
                                        temp -= 256
                                    }
                                    val battery = 100 - act_per
                                    // "FF" is kept as text and shown as is; any other humidity
                                    // byte is shown in decimal, so "3C" shows 60.
                                    if(hygro != "FF") hygro = hygro.toInt(16).toString()
                                    typeLabel = "Tracer-Cell"
                                    display = "PType : $pType - Status : 0x$status" + "\nRSSI : $rssi" + "dBm" + " - Version : $version_FW" + "\nBatt : $battery" + "% - T°" + " : $temp" + "°C - HR" + " : $hygro" + "%" + "\nUser Data : 0x$user_data"
                                }
                                "72" -> {
                                    typeLabel = "SGP"
                                    display = "$pType : SGP" + "\nRSSI : $rssi" + "dBm"
                                }
                                else -> {
                                    typeLabel = ""
                                    display = "RSSI : $rssi" + "dBm"
                                }
                            }
                        }
                    }
                }

                // address and name are compared with the text "null"; the next line does the real
                // null checks and requires the last manufacturer key to be 0x1409.
                if (address != "null" && name != "null") {
                    if ((address != null) && (name != null) && (idDetected == 0x1409)) {
                        var present = -1
                        // Example: with snFilter "1A2B", a device named "1A2B3C4D" is kept by the
                        // partial match; with "1A2B3C4D" the name must equal the filter exactly.
                        if (snFilter[0].length == 8) {
                            present =
                                snFilter.indexOf(name)  // Filtre avec SN complet
                        } else {
                            if (snFilter[0].length > 0) present =
                                if (name.contains(snFilter[0])) 0 else -1   // Filtre avec SN partiel (debut de saisie)
                            else present = 0  // SN non saisi : on sette à 0 pour afficher tout
                        }

                        if (present != -1) {
                            // Read from the intent that launched this activity, on every matching
                            // result.
                            type = intent.getStringExtra("TYPE")
                            // One row per address: a repeat advertisement replaces that row, so
                            // its RSSI and display text stay current instead of adding duplicates.
                            val index = listDeviceInfo.indexOfFirst { it.address == address } // Recherche  de l'index du device
                            if (index == -1) {
                                listDeviceInfo.add(
                                    InfoDevice(
                                        address = result.device.address,
                                        type = typeLabel,
                                        rssi,
                                        display,
                                        name = result.device.name
                                    )
                                )
                            } else {
                                listDeviceInfo.set(
                                    index,
                                    InfoDevice(
                                        address = result.device.address,
                                        type = typeLabel,
                                        rssi,
                                        display,
                                        name = result.device.name
                                    )
                                )
                            }
                        }
                    }
                }
                // Strongest signal first; the adapter receives a separate sorted copy below.
                if(listDeviceInfo.size > 1) listDeviceInfo.sortByDescending { it.rssi }
            }
            runOnUiThread {
                // sortedByDescending builds a new list, which matters because updateData clears
                // its own list before adding.
                adapter.updateData(listDeviceInfo.sortedByDescending { it.rssi })
            }
        }
    }

    /**
     * Only the document picker result (code 123) is handled here, and only when a file was picked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            data?.data?.let { uri ->
                lireFichier(uri) // Lire le fichier
            }
        }
    }

    /**
     * Reads the whole file into memory, stores it in Helper_val, then shows a progress dialog and
     * starts the update on deviceAddress. If openInputStream returns null nothing happens; an
     * IOException shows a toast instead.
     */
    private fun lireFichier(uri: Uri) {
        try {
            val contenu = contentResolver.openInputStream(uri)?.use { inputStream ->
                inputStream.readBytes() // Lire le contenu du fichier
            }
            contenu?.let {
                Helper_val.setFWfile(it) // Stocker le firmware
                val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                val device = bluetoothAdapter.getRemoteDevice(deviceAddress)    // deviceAddress choisi

                // Updated by each progress report and used by the final dialog, so that dialog
                // shows the last time received.
                var timePassed = "00:00"
                if (device != null) {
                    val dialogViewWrite = layoutInflater.inflate(R.layout.updating, null)
                    val dialogText: TextView = dialogViewWrite.findViewById(R.id.text)
                    val dialogTime: TextView = dialogViewWrite.findViewById(R.id.time)
                    val progressBar = dialogViewWrite.findViewById<ProgressBar>(R.id.progressBarValue)

                    progressBar.progress = 0 // Valeur initiale
                    dialogText.setText("Starting of Update")
                    dialogTime.setText("")

                    val dial = AlertDialog.Builder(this)
                        .setTitle("Updating...")
                        .setView(dialogViewWrite)

                        .setNegativeButton("cancel") { _, _ ->
                            Helper.RAZ()
                            Helper_val.getGatt_current()?.let { it1 -> Helper.RAZ_GATT(this, it1) }
                        }

                        .create()
                    dial.getWindow()!!
                        .setBackgroundDrawableResource(R.drawable.popup_background)

                    // The dialog cannot be dismissed by touching outside or by Back, so cancel and
                    // dismissUpdate are the only ways it closes.
                    dial.setCanceledOnTouchOutside(false)
                    dial.setCancelable(false)
                    dial.show()

                    val callback = object : ProgressCallback {
                        override fun onProgressUpdate(percent: Int, time: String) {
                            // Reports may come from a Bluetooth thread, so the views are changed
                            // on the UI thread.
                            runOnUiThread {
                                // The bar moves from its current value to the new percent over 500
                                // ms and slows at the end instead of jumping.
                                val animator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.progress, percent)
                                animator.duration = 500 // Durée en ms
                                animator.interpolator = android.view.animation.DecelerateInterpolator()
                                animator.start()
                                // Applique le dégradé dynamique
                                val color = getGradientColor(percent)
                                progressBar.progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)

                                dialogText.setText("Updating : $percent%")
                                dialogTime.setText(time)
                                timePassed = time
                            }
                        }

                        // Closes the progress dialog and, 500 ms later, shows a result dialog;
                        // Helper_val.isUpdateFailed chooses between the failed and ended text.
                        override fun dismissUpdate() {
                            dial.dismiss()
                            val handler = Handler(Looper.getMainLooper()) // Récupérer le Looper du thread principal
                            handler.postDelayed({
                                val dialogViewWrite =
                                    layoutInflater.inflate(R.layout.transfert_success, null)
                                val texte: TextView = dialogViewWrite.findViewById<TextView>(R.id.text)
                                if(Helper_val.isUpdateFailed()) {
                                    texte.setText("Update Failed after $timePassed")
                                }else{
                                    texte.setText("Update Ended in $timePassed")
                                }
                                val dialEnd = AlertDialog.Builder(this@Connect)
                                    .setTitle("Update status")
                                    .setView(dialogViewWrite)

                                    .setPositiveButton("OK") { _, _ -> }

                                    .create()
                                dialEnd.getWindow()!!
                                    .setBackgroundDrawableResource(R.drawable.popup_background)
                                dialEnd.show()

                            }, 500) // 500 ms
                        }
                    }
                    val ver = Helper_val.getVersionBLE()
                    // A version made only of '0' characters sends the firmware through
                    // connectToDeviceV3, any other through connectToDeviceV2.
                    val isAllZeros = ver.all { it == '0' }  // Version BLE à zéro => process V3, sinon => process V2
                    if (isAllZeros) {
                        Log.i("DEVICE VERSION BLE", "Type 2 : ${Helper_val.getVersionBLE()}")
                        Helper.connectToDeviceV3(device, this, it, callback)
                    }else{
                        Log.i("DEVICE VERSION BLE", "Type 1 : ${Helper_val.getVersionBLE()}")
                        Helper.connectToDeviceV2(device, this, it, callback)
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace() // Gérer les erreurs
            Toast.makeText(this, "Reading file failed.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Maps 0–100 to a color between red and green: 0 is red, 100 is green, and 50 is a mix of
     * both.
     */
    private fun getGradientColor(progress: Int): Int {
        // Dégradé de rouge (0) à vert (100)
        val startColor = Color.RED
        val endColor = Color.GREEN
        return ArgbEvaluator().evaluate(progress / 100f, startColor, endColor) as Int
    }

    @SuppressLint("MissingPermission")
    private fun initBluetooth(){
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            startService(intent)}, 500)
        // If Bluetooth is off, the OK button asks the system to turn it on, after first requesting
        // the BLUETOOTH permission when it is missing.
        if (!mBluetoothAdapter!!.isEnabled) {
            noPerm = true
            val builder = androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.plz_bluetooth))
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    val enableBluetoothIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    if (ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.BLUETOOTH
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.BLUETOOTH),
                            requestPermissionBLE
                        )
                        return@setPositiveButton
                    }
                    startActivityForResult(enableBluetoothIntent, requestEnableBluetooth)
                }
                .setNegativeButton(getString(R.string.back)) { _, _ -> }
            val messageView = TextView(this).apply {
                text = getString(R.string.need_bluetooth)
                setTextColor(resources.getColor(R.color.ineo_dark_blue, theme))
                textSize = 16f
                setPadding(50, 20, 40, 20)
            }
            builder.setView(messageView)

            val dialog = builder.create()
            dialog.getWindow()!!
                .setBackgroundDrawableResource(R.drawable.popup_background)
            dialog.show()
        }
        // Location counts as on when either the GPS or the network provider is enabled; OK opens
        // the system location settings.
        if (!isLocationEnabled(this)) {
            noPerm = true
            val builder = androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.plz_gps))
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    val intentLoc = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(intentLoc)
                }
                .setNegativeButton(getString(R.string.back)) { _, _ -> }
            val messageView = TextView(this).apply {
                text = getString(R.string.need_gps)
                setTextColor(resources.getColor(R.color.ineo_dark_blue, theme))
                textSize = 16f
                setPadding(50, 20, 40, 20)
            }
            builder.setView(messageView)

            val dialog = builder.create()
            dialog.getWindow()!!
                .setBackgroundDrawableResource(R.drawable.popup_background)
            dialog.show()
        }
    }

    @SuppressLint("MissingPermission")
    private fun scanLeDevice() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.BLUETOOTH),
                requestPermissionBLE
            )
        } else {
            if(!scanning){  // Lance un nouveau scan
                scanning = true
                listDeviceInfo = mutableListOf<InfoDevice>()    // Vide la liste des devices BLE
                if (null == bluetoothLeScanner) {
                    bluetoothLeScanner = mBluetoothAdapter!!.getBluetoothLeScanner()
                }
                // The same callback object is given to startScan and stopScan, which is how the
                // scanner matches the stop to this scan.
                bluetoothLeScanner!!.startScan(leScanCallback)
                val button: Button = findViewById(R.id.selectDeviceRefresh)
                button.text = getString(R.string.refreshListsniffingStop)
                Toast.makeText(this, getString(R.string.refreshListsniffingStart), Toast.LENGTH_SHORT).show();
            }else{  // Arrete le scan
                scanning = false
                if (null == bluetoothLeScanner) {
                    bluetoothLeScanner = mBluetoothAdapter!!.getBluetoothLeScanner()
                }
                bluetoothLeScanner!!.stopScan(leScanCallback)
                val button: Button = findViewById(R.id.selectDeviceRefresh)
                button.text = getString(R.string.refreshListsniffingStart)
                Toast.makeText(this, getString(R.string.refreshListsniffingStop), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private fun toHexString(bytes: ByteArray): String {
        // Each byte becomes two lowercase hex digits, negative bytes included: bytes 0x14 and 0xFF
        // give "14ff".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Hides the keyboard for the focused view, if any, then clears focus from the root layout.
     */
    private fun hideKeyboard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocusedView = currentFocus
        if (currentFocusedView != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocusedView.windowToken, 0)
        }

        rootView.clearFocus()  // Clear focus on the layout

    }

    private fun isLocationEnabled(context: Context): Boolean {
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER)
    }

    /**
     * The camera is left out of the check.
     */
    private fun hasPermissions(permissions: Array<String>): Boolean {
        // The camera is only for the QR scan, so a declined camera does not hold the BLE scan
        // back. For an empty array, all returns true.
        return permissions.filter { it != Manifest.permission.CAMERA }.all {
            ActivityCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
    }



    override fun onBackPressed() {
        super.onBackPressed()
        // finish is called after super, so the activity closes even if super does not finish it.
        finish()
    }

    /**
     * Shows InfoDevice rows from the list it was given; updateData replaces that list's contents
     * and refreshes the ListView.
     */
    private class DeviceAdapter(private val context: Context, private val devices: MutableList<InfoDevice>) : BaseAdapter() {

        override fun getCount(): Int = devices.size

        override fun getItem(position: Int): InfoDevice = devices[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row view is reused when the ListView offers one; otherwise list_device is
            // inflated.
            val view: View = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_device, parent, false)

            val textViewName: TextView = view.findViewById(R.id.textViewName)
            val textViewDisplay: TextView = view.findViewById(R.id.textViewItem)

            val device = devices[position]
            // The first line combines the type label and the device name through the s_n string
            // resource.
            textViewName.text = context.getString(R.string.s_n, device.type, device.name) // Afficher le nom
            textViewDisplay.text = device.display // Afficher la ligne 2

            return view
        }

        // Met à jour la liste des appareils
        fun updateData(newDevices: List<InfoDevice>) {
            // The list is cleared before copying, so the caller must pass a different list object
            // or the copy would be empty.
            devices.clear()
            devices.addAll(newDevices)
            notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()

        // Réactiver le WakeLock
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Valider le WakeLock
        wakeLock = powerManager.newWakeLock(
            PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "MyApp::WakeLockTag")
        // A new screen-dim lock is taken on each resume and times out after 10 minutes if onPause
        // has not released it.
        wakeLock?.acquire(10 * 60 * 1000L) // 10 minutes max

        val scanned_device = Helper_val.getScanned_device()
        // A serial number stored in Helper_val is applied once: setText also fires the TextWatcher
        // from onCreate, and the stored value is then cleared so the next resume does not apply it
        // again.
        if(scanned_device != ""){
            snDevice = findViewById(R.id.snDevice)
            snDevice.setText(Helper_val.getScanned_device())
            Helper_val.setScanned_device("")
            val filterSn: String = snDevice.text.toString().uppercase()
            listDeviceInfo.removeIf { device ->
                !device.name.uppercase(Locale.ROOT).contains(filterSn)
            }

            sn = filterSn      // Focus sur un appareil (SN saisi)
            snFilter = listOf(sn!!)
        }

    }

    override fun onPause() {
        super.onPause()

        // Libérer le WakeLock si mis en pause
        wakeLock?.takeIf { it.isHeld }?.release()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A running scan is stopped, so its callback no longer holds the closed activity
        if (scanning) bluetoothLeScanner?.stopScan(leScanCallback)
    }

}
