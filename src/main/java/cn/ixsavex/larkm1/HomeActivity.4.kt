package cn.ixsavex.larkm1

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/*
 * Part of HomeActivity: the home page's button handlers, the view-page switching,
 * and the option and back popup menus with their dialogs.
 * Members used here that are declared in other parts of the class:
 *   private fun homeVibratorBlink()
 *   private fun homeConnectListStart()
 *   private fun homeGoModeActivity(isForeword: Boolean)
 *   private fun printPageConnectionCheck(): Boolean
 *   private fun printPageStart()
 *   private fun homeSetCalibration()
 *   private fun homeFactorySettings()
 *   private fun wifiViewStart()
 *   private fun deviceSettingsViewStart()
 *   private fun securityCodeView(viewType: Int)
 *   private fun homeGoAgreementActivity()
 *   private fun homeGoNewActivity(goEdit: Boolean)
 *   private fun homeGoEditActivity(isForeword: Boolean)
 *   private fun homeGoPrepareActivity(isForeword: Boolean)
 *   private fun homeBackToMainActivity(viewType: Int)
 *   private fun aboutOkClick(di: DialogInterface, i: Int)
 *   private fun wifiErrorOkClick(di: DialogInterface, i: Int)
 */
class HomeActivity : AppCompatActivity() {
    private var linearLayoutHomePage : LinearLayout? = null
    private var linearLayoutModePage : LinearLayout? = null
    private var linearLayoutPrintPage : LinearLayout? = null

    private var homeConnectShowingList = false

    lateinit var imageService: ImageAidlInterface

    private var imageServiceBindOn: Boolean = false

    private fun homeViewPageUpdate() {
        // Only pages 1, 4 and 6 change visibility and the header image. Any other value leaves the
        // current layouts as they are.
        when(Definition.homeViewPage) {
            1->{
                linearLayoutHomePage?.visibility = View.VISIBLE
                linearLayoutModePage?.visibility = View.GONE
                linearLayoutPrintPage?.visibility = View.GONE
                imageView?.setImageDrawable(resources.getDrawable(R.drawable.text_home))
            }
            4->{
                linearLayoutHomePage?.visibility = View.GONE
                linearLayoutModePage?.visibility = View.VISIBLE
                linearLayoutPrintPage?.visibility = View.GONE
                imageView?.setImageDrawable(resources.getDrawable(R.drawable.text_mode))
            }
            6->{
                linearLayoutHomePage?.visibility = View.GONE
                linearLayoutModePage?.visibility = View.GONE
                linearLayoutPrintPage?.visibility = View.VISIBLE
                imageView?.setImageDrawable(resources.getDrawable(R.drawable.text_print))
            }
        }
    }

    //=========== home page orgnize
    private var buttonNavigateOption: Button? = null
    private fun onOptionButtonClick(main: HomeActivity, view: View) {
        main.homeButtonNavigateOption()
    }
    private fun onNewButtonClick(main: HomeActivity, view: View) {
        main.homeVibratorBlink()
        // With no security code set, the code entry view (type 1) opens instead of starting a new
        // job.
        if(Definition.securityCode.isEmpty()) main.securityCodeView(1)
        else{
            // printCodeType 2 marks a job started here. The read-file flag is cleared so state
            // from an earlier file is not reused.
            Definition.printCodeType = 2
            Definition.printReadFileOk = false
            main.homeGoNewActivity(false)
        }
    }
    private fun onRequestFileClick(main: HomeActivity, view: View) {
        if(Definition.securityCode.isEmpty()) main.securityCodeView(1)
        else{
            // printCodeType 1 marks a job requested from the device. The actual file request goes
            // through the service.
            Definition.printCodeType = 1
            Definition.printReadFileOk = false
            main.imageService.toServiceMsg("RequestFileInfo")
        }
    }
    private fun onFactoryClick(main: HomeActivity, view: View) {
        main.homeFactorySettings()
    }
    private fun onFactoryQuadClick(main: HomeActivity, view: View) {
        main.imageService.toServiceMsg("FactoryQuadRequest")
    }
    private fun homeButtonNavigateOption(){
        val popupMenu = PopupMenu(this, buttonNavigateOption)
        popupMenu.menuInflater.inflate(R.menu.popup_menu_option,popupMenu.menu)
        popupMenu.setOnMenuItemClickListener {
            when(it.itemId) {
                R.id.menu_option_about -> {
                    AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_about))
                        .setMessage(
                            "CarryLaser 1.4" + " 240220\n" +
                                    (if (Definition.udpConnectOk) {
                                        "${Definition.connectionInfo.name} ${Definition.connectionInfo.version} ${Definition.connectionInfo.build}\n"
                                    } else ""
                                    ) + "Powered by LUMENWORKS\nhttp://www.lumenworks.example"
                        )
                        .setPositiveButton(
                            getString(R.string.text_ok),
                            DialogInterface.OnClickListener { di, i ->
                                aboutOkClick(
                                    di,
                                    i
                                )
                            })
                        .setNeutralButton(
                            getString(R.string.main_text_check_update),
                            DialogInterface.OnClickListener { _, _ ->
                                run {
                                    // The update check only goes to the service while it is bound.
                                    // Otherwise the user is told to restart instead.
                                    if (imageServiceBindOn) imageService.toServiceMsg("UpdateCheckFromHome")
                                    else
                                        Toast.makeText(
                                            this,
                                            "Service Error!\n" + "Restart this program.",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                }
                            })
                        .show()
                }
                R.id.menu_option_connect -> {
                    imageService.toServiceMsg("ConnectStart")
                    homeConnectListStart()
                    // Records that the connection list is open, after the service has been asked
                    // to start connecting.
                    homeConnectShowingList = true
                }
                R.id.menu_option_calibrate ->{
                    homeSetCalibration()
                }
                R.id.menu_option_service ->{
                    homeGoAgreementActivity()
                }
                R.id.menu_option_security -> {
                    if (Definition.securityCode.isEmpty()) securityCodeView(1)
                    else securityCodeView(2)
                }
                R.id.menu_option_wifi ->{
                    // Devices at version 1.4 or later use the device settings view, which needs an
                    // SSID already read from the device. Older versions use the plain wifi view.
                    if(Definition.connectionInfo.version >= 1.4f) {
                        if (Definition.espSettingsInfo.ssid.isEmpty()) {
                            AlertDialog.Builder(this)
                                .setTitle(getString(R.string.text_error))
                                .setMessage("No settings from device, please close try again!")
                                .setPositiveButton(
                                    getString(R.string.text_ok),
                                    DialogInterface.OnClickListener { di, i ->
                                        wifiErrorOkClick(
                                            di,
                                            i
                                        )
                                    })
                                .show()
                        } else deviceSettingsViewStart()
                    }
                    else wifiViewStart()
                }
                R.id.menu_option_dir->{
                    imageService.toServiceMsg("SetImageDir")
                }
                R.id.menu_option_cover ->{
                    // safetyCoverState 0 sends SetCoverOn, and any other value sends SetCoverOff.
                    if(Definition.safetyCoverState == 0) imageService.toServiceMsg("SetCoverOn")
                    else imageService.toServiceMsg("SetCoverOff")
                }
                R.id.menu_option_home ->{
                    imageService.toServiceMsg("SetGoHome|1")
                }
            }
            true
        }
        // Menu items are addressed by position, so the order in popup_menu_option must match these
        // indices. Without a connection, or while systemState is non-zero, items 1 to 5 are hidden
        // and only item 0 and any items after 5 stay reachable.
        if(!Definition.udpConnectOk || Definition.systemState != 0){
            popupMenu.menu.getItem(1).isVisible = false
            popupMenu.menu.getItem(2).isVisible = false
            popupMenu.menu.getItem(3).isVisible = false
            popupMenu.menu.getItem(4).isVisible = false
            popupMenu.menu.getItem(5).isVisible = false
        }
        // Item 1's title follows imageDirState. States 0, 1 and 3 have their own text, and every
        // other value falls back to the normal title. Titles are set even when the item is hidden.
        when(Definition.imageDirState){
            0-> popupMenu.menu.getItem(1).title = getString(R.string.text_menu_option_image_vertical)
            1-> popupMenu.menu.getItem(1).title = getString(R.string.text_menu_option_image_inverted)
            3-> popupMenu.menu.getItem(1).title = getString(R.string.text_menu_option_image_horizontal)
            else-> popupMenu.menu.getItem(1).title = getString(R.string.text_menu_option_image_normal)
        }
        if(Definition.safetyCoverState == 0) popupMenu.menu.getItem(2).title = getString(R.string.text_menu_option_safety_cover_off)
        else  popupMenu.menu.getItem(2).title = getString(R.string.text_menu_option_safety_cover_on)
        // The same 1.4 version threshold as the wifi handler decides whether item 5 reads as
        // device settings or as device wifi, so the label matches the action taken.
        if(Definition.connectionInfo.version >= 1.4f) popupMenu.menu.getItem(5).title = getString(R.string.text_menu_option_device_settings)
        else popupMenu.menu.getItem(5).title = getString(R.string.text_menu_option_device_wifi)
        popupMenu.show()
    }
    //======= home page orgnization

    //=== print page organization
    private var imageView: ImageView? = null
    private var buttonPrintStart: Button? = null
    private var buttonPrintPause: Button? = null
    private var buttonNavigateBack: Button? = null
    private fun onBackButtonClick(main: HomeActivity, view: View) {
        // Back from the home page (1) leaves for the main activity. On other pages it opens the
        // back menu instead.
        if (Definition.homeViewPage == 1) main.homeBackToMainActivity(4)
        else main.homeNavigateBack()
    }
    private fun onPrepareClick(main: HomeActivity, view: View) {
        main.homeGoPrepareActivity(true)
    }
    private fun onPrintStartClick(main: HomeActivity, view: View) {
        // The button's current label picks the action, so the label must be set from exactly these
        // string resources. Any other text makes the click do nothing.
        if (main.buttonPrintStart?.text == main.getString(R.string.text_start)) {
            if (main.printPageConnectionCheck()) {
                if (!Definition.securityEnterOk) main.securityCodeView(3)
                else main.printPageStart()
            }
        } else if (main.buttonPrintStart?.text == main.getString(R.string.text_stop)) main.imageService.toServiceMsg("PrintStop")
    }
    private fun onPrintPauseClick(main: HomeActivity, view: View) {
        // Pause, resume and range share one button, and the displayed label decides which request
        // goes out.
        if (main.buttonPrintPause?.text == main.getString(R.string.text_pause)) main.imageService.toServiceMsg("PrintPause")
        else if (main.buttonPrintPause?.text == main.getString(R.string.text_resume)) main.imageService.toServiceMsg("PrintResume")
        else if (main.buttonPrintPause?.text == main.getString(R.string.text_range)) main.imageService.toWifiDataStreamRangeStart(0,0)
    }
    private fun homeNavigateBack(){
        val popupMenu = PopupMenu(this, buttonNavigateBack)
        popupMenu.menuInflater.inflate(R.menu.popup_menu_back,popupMenu.menu)
        popupMenu.setOnMenuItemClickListener {
            when(it.itemId) {
                R.id.menu_back_new -> {
                    // The page is reset to home and the layouts updated before the new activity
                    // opens, so returning shows the home page.
                    Definition.homeViewPage = 1
                    homeViewPageUpdate()
                    homeGoNewActivity(false)
                }
                R.id.menu_back_edit -> {
                    homeGoEditActivity(false)
                }
                R.id.menu_back_mode -> {
                    homeGoModeActivity(false)
                }
                R.id.menu_back_home -> {
                    Definition.homeViewPage = 1
                    homeViewPageUpdate()
                }
                R.id.menu_back_prepare -> {
                    homeGoPrepareActivity(false)
                }
            }
            true
        }
        // The back menu uses positional indices too. The mode page (4) hides items 3 and 4.
        if(Definition.homeViewPage == 4){
            popupMenu.menu.getItem(3).isVisible = false
            popupMenu.menu.getItem(4).isVisible = false
        }
        else if(Definition.homeViewPage == 6){
            // On the print page, a device-requested job (type 1) hides items 1 to 3, leaving only
            // items 0 and 4.
            if(Definition.printCodeType == 1){
                popupMenu.menu.getItem(1).isVisible = false
                popupMenu.menu.getItem(2).isVisible = false
                popupMenu.menu.getItem(3).isVisible = false
            }
        }
        popupMenu.show()
    }
    //=== print page orgnization
}
