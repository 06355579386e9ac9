package cn.ixsavex.larkm1

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class HomeActivity : AppCompatActivity() {
    internal lateinit var imageService: ImageAidlInterface

    private val cipherMessage = CipherMessage()
    private lateinit var dialogCalibration: Dialog
    private var textViewConnection: TextView? = null

    private var homeConnectShowingList: Boolean = false

    private var layoutDeviceList: View? = null            //用于在线设备列表
    private var listViewDeviceList: ListView? = null    //用于在线设备列表
    private var comingDeviceList: ArrayList<String> = ArrayList()

    private fun homeConnectListInit() {
        comingDeviceList.clear()
        val adapter =
                ArrayAdapter<String>(
                        this,
                        android.R.layout.simple_list_item_single_choice,
                        comingDeviceList
                )
        listViewDeviceList?.adapter = adapter
        listViewDeviceList?.setOnItemClickListener { parent, _, position, _ ->
            val str = parent.getItemAtPosition(position) as String
            parent.getItemIdAtPosition(position)
        }
        listViewDeviceList?.isItemsCanFocus = false
        listViewDeviceList?.choiceMode = ListView.CHOICE_MODE_SINGLE
    }

    private fun homeConnectListRefresh() {
        // Rows are added in the same order as Definition.deviceComingList, so a checked position
        // doubles as an index into that list. The OK handler in homeConnectListStart relies on
        // this.
        comingDeviceList.clear()
        for (i in 0..Definition.deviceComingList.size - 1) {
            // The device whose name matches the current connection is shown with an "On ->  "
            // prefix. For example, "Lark" becomes "On ->  Lark". The other names are shown
            // unchanged.
            if (Definition.connectionInfo.name == Definition.deviceComingList[i].name)
                comingDeviceList.add("On ->  " + Definition.deviceComingList[i].name)
            else
                comingDeviceList.add(Definition.deviceComingList[i].name)
        }
        val adapter =
                ArrayAdapter<String>(
                        this,
                        android.R.layout.simple_list_item_single_choice,
                        comingDeviceList
                )
        listViewDeviceList?.adapter = adapter
        // Needs homeConnectListStart to have run first, or the non-null assertion throws. When
        // nothing is checked yet, row 0 is selected so the OK button always has a row to resolve.
        if (listViewDeviceList!!.checkedItemPosition < 0)
            listViewDeviceList?.setItemChecked(0, true)
    }

    private fun homeConnectListClear() {
        comingDeviceList.clear()
        val adapter =
                ArrayAdapter<String>(
                        this,
                        android.R.layout.simple_list_item_single_choice,
                        comingDeviceList
                )
        listViewDeviceList?.adapter = adapter
    }

    private fun homeConnectListStart() {
        val context = this
        layoutDeviceList = null
        listViewDeviceList = null
        // A fresh layout is inflated on every call, so the dialog always receives a view that has
        // no parent yet.
        layoutDeviceList = View.inflate(context, R.layout.layout_start_list, null)
        listViewDeviceList = layoutDeviceList!!.findViewById<View>(R.id.listView_gallery) as ListView

        homeConnectListInit()

        AlertDialog.Builder(context)
                .setTitle(getString(R.string.main_text_online_list))
                .setView(layoutDeviceList)
                .setPositiveButton(getString(R.string.text_ok)) { _, _ ->
                    if (listViewDeviceList!!.childCount > 0) {
                        // A device in state "OthersOn" gets a second confirmation before
                        // connecting. Any other state connects at once with the checked row's
                        // name.
                        if (Definition.deviceComingList[listViewDeviceList!!.checkedItemPosition].state == "OthersOn") {
                            AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.text_info))
                                    .setMessage(
                                            getString(R.string.text_connection_new_other_left) + " "
                                                    + Definition.deviceComingList[listViewDeviceList!!.checkedItemPosition].name + " "
                                                    + getString(R.string.text_connection_new_other_right)
                                    )
                                    .setPositiveButton(
                                            getString(R.string.text_ok)
                                    ) { _, _ ->
                                        homeConnectConfirm(Definition.deviceComingList[listViewDeviceList!!.checkedItemPosition].name)
                                    }
                                    .setNeutralButton(getString(R.string.text_cancel)) { _, _ ->
                                    }
                                    .show()
                        } else
                            homeConnectConfirm(Definition.deviceComingList[listViewDeviceList!!.checkedItemPosition].name)
                    }
                }
                .setNegativeButton(getString(R.string.text_cancel)) { _, _ ->
                    homeConnectStop()
                }
                .setOnCancelListener {
                    homeConnectStop()
                }
                .show()
    }

    private fun homeConnectConfirm(name: String) {
        // The service message has the form "ConnectConfirm|<name>". For example,
        // "ConnectConfirm|Lark".
        val value = "ConnectConfirm" + "|" + name
        imageService.toServiceMsg(value)
        homeConnectListClear()
        // Clearing this flag stops later "DeviceComing" messages from refreshing the list.
        homeConnectShowingList = false
    }

    internal fun homeConnectStop() {
        val value = "ConnectStop"
        imageService.toServiceMsg(value)
        homeConnectListClear()
        homeConnectShowingList = false
    }

    internal fun homeGetServiceMsg(msg: String) {
        when (msg) {
            "ConnUnstableWarning" -> {
            }
            "ConnectionNoRespond" -> {
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_warning))
                        .setMessage("No respond from device. Connection lost!")
                        .setPositiveButton(
                                getString(R.string.text_ok)
                        ) { _, _ ->
                        }
                        .show()
            }
            "DisconnectByDevice" -> {
                // The top bar is redrawn and the dialog text is built while the connection name is
                // still set. The name and ip are cleared only after that.
                homeConnectTopMsgUpdate()
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.text_info))
                    .setMessage(
                        "Connection Lost!\nAnother user is connected to " +
                                Definition.connectionInfo.name + "!"
                    )
                    .setPositiveButton(
                        getString(R.string.text_ok)
                    ) { _, _ ->
                    }
                    .show()
                Definition.connectionInfo.name = ""
                Definition.connectionInfo.ip = ""
            }
            "DisconnectOk" -> {
                homeConnectTopMsgUpdate()
            }
            "ConnectOk" -> {
                homeConnectTopMsgUpdate()
            }
            "BackUserHome" -> {
                // The state is set before printPageViewUpdate, so the print page redraws using it.
                Definition.systemState = 23 //回原点
                printPageViewUpdate()
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_warning))
                        .setMessage(getString(R.string.text_home_over_back_user))
                        .setPositiveButton(
                                getString(R.string.text_ok)
                        ) { _, _ ->
                        }
                        .show()
            }
            "BackDefaultHome" -> {
                Definition.systemState = 24 //回原点
                printPageViewUpdate()
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_warning))
                        .setMessage(getString(R.string.text_home_over_back_default))
                        .setPositiveButton(
                                getString(R.string.text_ok)
                        ) { _, _ ->
                            if (dialogCalibration.isShowing)
                                dialogCalibration.dismiss()
                        }
                        .show()
            }
            "UploadReady" -> {
            }
            "WifiOK" -> {
                // Devices with a version below 1.4 answer through wifiResponse, and newer ones
                // through deviceSettingsResponse. "WifiFail" and "WifiError" both report false.
                if (Definition.connectionInfo.version < 1.4f) {
                    wifiResponse(true)
                } else {
                    deviceSettingsResponse(true)
                }
            }
            "WifiFail" -> {
                if (Definition.connectionInfo.version < 1.4f) {
                    wifiResponse(false)
                } else {
                    deviceSettingsResponse(false)
                }
            }
            "WifiError" -> {
                if (Definition.connectionInfo.version < 1.4f) {
                    wifiResponse(false)
                } else {
                    deviceSettingsResponse(false)
                }
            }
            "InputOk" -> {
                homeGoEditActivity(true)
            }
            "ViewHomeUpdate" -> {
                homeConnectTopMsgUpdate()
                homeViewPageUpdate()
            }
            "ConvertOk" -> {
                modePageConvertOk()
            }
            "ToCodeOk" -> {
                printPagePreviewPaint()
            }
            "ToCodeFail" -> {
            }
            "ViewPrintUpdate" -> {
                // This applies only on page 6 with systemState 0, printCodeType 1 and no file
                // read. The dismiss listener then runs whether OK or back closed the dialog. It
                // returns to page 1 and redraws by re-entering this handler with "ViewHomeUpdate".
                if (Definition.homeViewPage == 6 && Definition.systemState == 0 && Definition.printCodeType == 1 && !Definition.printReadFileOk)
                    AlertDialog.Builder(this)
                            .setTitle(getString(R.string.text_print_attention))
                            .setMessage(getString(R.string.text_print_back_home))
                            .setPositiveButton(
                                    getString(R.string.text_ok)
                            ) { _, _ ->
                            }
                            .setOnDismissListener {
                                Definition.homeViewPage = 1
                                homeGetServiceMsg("ViewHomeUpdate")
                            }
                            .show()
                else printPageViewUpdate()
            }
            "PrintStartFail" -> {
                Definition.systemState = 0
                printPageViewUpdate()
            }
            "PrintStartOk" -> {
                Definition.systemState = 12
                printPageViewUpdate()
            }
            "PrintNoCover" -> {
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_error))
                        .setMessage(getString(R.string.text_print_cover_error))
                        .setPositiveButton(
                                getString(R.string.text_ok)
                        ) { _, _ ->
                        }
                        .show()
            }
            "PrintLastFileError" -> {
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_error))
                        .setMessage(getString(R.string.text_read_file_error))
                        .setPositiveButton(
                                getString(R.string.text_ok)
                        ) { _, _ ->
                        }
                        .show()
            }
            "PrintLastFileOK" -> {
                homeGoPrepareActivity(true)
            }
            "DeviceComing" -> {
                // Refreshes only while the selection dialog is flagged as showing and at least one
                // device is known.
                if(homeConnectShowingList && Definition.deviceComingList.size > 0)
                {
                    homeConnectListRefresh()
                    homeConnectTopMsgUpdate()
                }
            }
            "NewAppVersion" -> {
                // A dialog appears only for a version strictly above 1.4. Settings are saved after
                // either dialog is shown.
                if (Definition.newAppVersion > "1.4".toFloat()) {
                    AlertDialog.Builder(this)
                            .setTitle(getString(R.string.text_update))
                            .setMessage("CarryLaser v" + Definition.newAppVersion + " " + getString(R.string.text_update_new_app))
                            .setPositiveButton(
                                    getString(R.string.text_upgrade)
                            ) { _, _ ->
                                val url = cipherMessage.decodeToReadableMsg_rto03Yo(byteArrayOf(-25, -3, 77, 38, 108, 126, -63, 96, -87, 119, 20, 91, 54, 53, 18, -98, 44, 126, 16, 34, 44, -11, 13, 102, -15, 125, 13, 94, 46, 125, 70, -28, 118, -68, -104, 92, 36, -11, -111, 32, 42, 125, -50, -89), 0)
                                // If no activity can open the link, the exception is swallowed and
                                // the dialog simply closes.
                                try {
                                    val intent = Intent("android.intent.action.VIEW")
                                    intent.addCategory("android.intent.category.BROWSABLE")
                                    intent.data = Uri.parse(url)
                                    startActivity(intent)
                                } catch (e: Exception) {
                                }
                            }
                            .setNegativeButton(
                                    getString(R.string.text_cancel)
                            ) { _, _ ->
                            }
                            .show()
                } else {
                    AlertDialog.Builder(this)
                            .setTitle(getString(R.string.text_update))
                            .setMessage(getString(R.string.text_update_to_date))
                            .setPositiveButton(
                                    getString(R.string.text_ok)
                            ) { _, _ ->
                            }
                            .show()
                }
                homePageSaveSettings()
            }
            "QuadDataIn" -> {
                homeQuadCorrect()
            }
            "UploadOk",
            "UploadFail",
            "UploadCancel" -> {
            }
        }
    }

    /**
     * Builds the top status line from the current Definition state. For example, with factory mode
     * on, cover state 3 and image state 2 it reads "FACTORY | <name> | <cover ok> | <normal>".
     */
    private fun homeConnectTopMsgUpdate() {
        var str = ""
        if (Definition.factorySettingsMode)
            str = str + "FACTORY | "
        // When offline, only the "connection off" text is shown, in red, with no name or image
        // direction.
        if (!Definition.udpConnectOk) {
            str = str + getString(R.string.text_connection_off)
            textViewConnection?.setTextColor(Color.RED)
        } else {
            when (Definition.safetyCoverState) {
                1 -> {
                    // Cover state 1 shows the name with a "no cover" note in yellow. States 1 and
                    // "else" insert a leading space before the name, while state 3 does not.
                    str = str + " " + Definition.connectionInfo.name + " | " + getString(R.string.text_connection_cover_none)
                    textViewConnection?.setTextColor(Color.YELLOW)
                }
                3 -> {
                    str = str + Definition.connectionInfo.name + " | " + getString(R.string.text_connection_cover_ok)
                    textViewConnection?.setTextColor(Color.rgb(0, 255, 255))
                }
                else -> {
                    str = str + " " + Definition.connectionInfo.name
                    textViewConnection?.setTextColor(Color.rgb(0, 255, 255))
                }
            }
            // imageDirState values outside 0..3 add nothing to the line.
            when (Definition.imageDirState) {
                0 -> str = str + " | " + getString(R.string.text_top_info_image_vertical)
                1 -> str = str + " | " + getString(R.string.text_top_info_image_inverted)
                2 -> str = str + " | " + getString(R.string.text_top_info_image_normal)
                3 -> str = str + " | " + getString(R.string.text_top_info_image_horizontal)
            }
        }
        textViewConnection?.text = str
    }
}
