/*
 * Exercises HomeActivity's pages and dialogs: the opening status, the option menu, and setting,
 * changing and entering the security code. It also covers the NewActivity and PrepareActivity
 * results that switch pages, the mode page's conversion, making print code, and the back menu.
 * Each test starts from AppHost.prepare(), which resets Definition's process-wide state and binds
 * the real ImageService. Messages to the service are seen through its log lines, and dialogs and
 * menus through Robolectric's shadows. Some tests set Definition fields directly to reach a page
 * or state without a device.
 */
package cn.ixsavex.larkm1

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    /**
     * It is nullable, so close() skips pause and stop when no screen was built.
     */
    private var controller: ActivityController<HomeActivity>? = null

    /**
     * prepare runs after AppHost.prepare() has reset Definition and before the activity is
     * created, so whatever it sets is in place when onCreate runs.
     */
    private fun home(prepare: () -> Unit = {}): HomeActivity {
        AppHost.prepare()
        prepare()
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        return controller!!.get()
    }

    @After
    fun close() {
        controller?.pause()?.stop()
    }

    private fun latest() = ShadowAlertDialog.getLatestAlertDialog()
    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun HomeActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun HomeActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Sets the page in Definition and asks the activity to update the page, which reaches the
     * print page without going through new, mode and prepare.
     */
    private fun HomeActivity.openPrintPage() {
        Definition.homeViewPage = Definition.VIEW_PAGE_PRINT
        printPageViewUpdate()
    }
    /**
     * Waits up to 5 s for ImageService to log exactly this message; a longer or different message
     * does not match.
     */
    private fun sentToService(msg: String) = AppHost.until(5000) {
        ShadowLog.getLogsForTag("ImageService").any { it.msg == "msg to service: $msg" }
    }

    private fun option(activity: HomeActivity): PopupMenu {
        activity.click(R.id.button_home_option)
        return ShadowPopupMenu.getLatestPopupMenu()
    }

    private fun pick(menu: PopupMenu, id: Int) {
        // Picks an item by calling the popup's click listener directly with that item, in place of
        // a tap on the menu.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(id))
    }

    @Test
    fun homePageOpensWithConnectionOffStatus() {
        val activity = home()
        assertTrue(activity.shown(R.id.linearLayout_home_page))
        assertFalse(activity.shown(R.id.linearLayout_mode_page))
        assertTrue(activity.text(R.id.textView_home_connection).contains("connection off"))
    }

    @Test
    fun optionMenuItems() {
        val activity = home()
        val menu = option(activity)
        // without a connection the device items are hidden
        for (i in 1..5) assertFalse(menu.menu.getItem(i).isVisible)
        assertTrue(menu.menu.findItem(R.id.menu_option_connect).isVisible)

        pick(menu, R.id.menu_option_about)
        assertTrue(shadowOf(latest()).message.startsWith("CarryLaser 1.4 240220"))
        // The about dialog's neutral button sends the update check to the service and closes the
        // dialog.
        latest().getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick()
        assertTrue(sentToService("UpdateCheckFromHome"))
        assertFalse(latest().isShowing)
    }

    private fun enterSecurity(viewType: Int, old: String, new: String, confirm: String) {
        val dialog = latest()
        // The old-code field is hidden only for view type 1, the first code; it shows for type 2
        // (change) and type 3 (entry before printing).
        assertEquals(viewType != 1, dialog.findViewById<View>(R.id.editTextTextPassword_security_old).visibility == View.VISIBLE)
        dialog.findViewById<EditText>(R.id.editTextTextPassword_security_old).setText(old)
        dialog.findViewById<EditText>(R.id.editTextTextPassword_security_new).setText(new)
        dialog.findViewById<EditText>(R.id.editTextTextPassword_security_confirm).setText(confirm)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the main looper run, so a dialog opened by OK, such as the wrong-code message, is
        // the latest one at the next check.
        AppHost.run(50)
    }

    @Test
    fun securityCodeSetResetAndEntered() {
        val activity = home()
        activity.click(R.id.button_home_new)   // no code yet: the new-code view opens
        enterSecurity(1, "", "1234", "1234")
        assertEquals("1234", Definition.securityCode)
        AppHost.run(100)

        // kept in the preferences and read back on the next start
        Definition.securityCode = ""
        // This second activity is built without AppHost.prepare(), so only the saved preferences
        // can restore the code cleared just above.
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals("1234", Definition.securityCode)

        pick(option(again), R.id.menu_option_security)
        enterSecurity(2, "9999", "5678", "5678")
        // A wrong old code leaves the code at 1234 and shows the wrong-code text; the right one on
        // the next try replaces it with 5678.
        assertEquals(again.getString(R.string.text_security_wrong), shadowOf(latest()).message)
        pick(option(again), R.id.menu_option_security)
        enterSecurity(2, "1234", "5678", "5678")
        assertEquals("5678", Definition.securityCode)

        // before printing, the code is asked for
        Definition.udpConnectOk = true
        again.openPrintPage()
        again.click(R.id.button_print_start)
        enterSecurity(3, "", "", "")
        assertEquals(again.getString(R.string.text_security_wrong), shadowOf(latest()).message)
        again.click(R.id.button_print_start)
        enterSecurity(3, "5678", "", "")
        assertTrue(Definition.securityEnterOk)
        Definition.udpConnectOk = false
    }

    private fun result(activity: HomeActivity, request: Intent, code: Int, forward: Int) {
        // Delivers the result as if the started activity had finished with this code and the given
        // forward extra.
        shadowOf(activity).receiveResult(request, code, Intent().putExtras(Bundle().apply { putInt("forward", forward) }))
    }

    @Test
    fun newOpensNewActivityAndItsResultPicksThePage() {
        // The code is set both in Definition and in the preferences, so the new button opens
        // NewActivity and not the new-code view.
        val activity = home { Definition.securityCode = "1" }
        activity.getSharedPreferences("MyPrefsFile", 0).edit().putString("SETTINGS_SECURITY_CODE", "1").commit()
        activity.click(R.id.button_home_new)
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(NewActivity::class.java.name, request.component!!.className)
        assertTrue(request.getStringExtra("path_in")!!.endsWith("ImageIn.jpg"))
        assertTrue(request.getStringExtra("path_edited")!!.endsWith("ImageEdited.jpg"))

        // With code 2, forward 0 keeps the home page and forward 1 opens the mode page.
        result(activity, request, 2, 0)
        assertTrue(activity.shown(R.id.linearLayout_home_page))
        result(activity, request, 2, 1)
        assertTrue(activity.shown(R.id.linearLayout_mode_page))
    }

    @Test
    fun modePageConvertsAndOkOpensPrepare() {
        val activity = home()
        // Writes the edited picture that NewActivity would leave, a black square on white. The
        // final file is deleted so its reappearance shows a fresh conversion.
        squareImage(activity.filePathImageEdited, Color.BLACK)
        activity.filePathImageFinal.delete()
        activity.click(R.id.button_home_new)
        // The first tap finds no code and opens the new-code view; once a code is set, the second
        // tap opens NewActivity.
        enterSecurity(1, "", "1", "1")
        activity.click(R.id.button_home_new)
        val request = shadowOf(activity).nextStartedActivity
        result(activity, request, 2, 1)

        // the mode list opens by itself; Point Binary (mode 4) is picked
        shadowOf(latest()).clickOnItem(3)
        assertEquals(4, Definition.printOutParams.imageMode)
        // Waits for OK to be enabled before checking the converted file, the preview and the
        // whiteness slider.
        assertTrue(AppHost.until { activity.findViewById<Button>(R.id.button_mode_ok).isEnabled })
        assertTrue(activity.filePathImageFinal.exists())
        assertNotNull(activity.findViewById<ImageView>(R.id.imageView_mode_view).drawable)
        assertTrue(activity.shown(R.id.linearLayout_mode_whiteness))

        // releasing a slider converts again with its value
        activity.filePathImageFinal.delete()
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar_mode_whiteness)
        seekBar.progress = 150
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        // Worked example: progress 150 on the whiteness slider gives a threshold of 50 in
        // Definition.
        assertEquals(50, Definition.imageColorParams.threshold)
        // The final file was deleted above, so its return shows that the release started a new
        // conversion; the select button being enabled again marks its end.
        assertTrue(AppHost.until { activity.filePathImageFinal.exists() && activity.findViewById<Button>(R.id.button_mode_select).isEnabled })

        activity.click(R.id.button_mode_ok)
        val prepare = shadowOf(activity).nextStartedActivity
        assertEquals(PrepareActivity::class.java.name, prepare.component!!.className)
        assertEquals(activity.filePathImageFinal.toString(), prepare.getStringExtra("path_final"))
    }

    @Test
    fun printPageMakesCodeAndPreview() {
        val activity = home()
        // Writes the final picture directly and sets mode 2 and dpm 5, skipping the new and mode
        // steps.
        squareImage(activity.filePathImageFinal, Color.BLACK)
        Definition.printOutParams.imageMode = 2
        Definition.printOutParams.dpm = 5
        activity.click(R.id.button_mode_ok)   // Prepare, which returns forward=1
        // Result code 5 with forward 1, as PrepareActivity returns, should open the print page and
        // start making code.
        result(activity, shadowOf(activity).nextStartedActivity, 5, 1)
        assertTrue(activity.shown(R.id.linearLayout_print_page))
        // Making code can take a while, so this wait is 20 s rather than the default 10 s.
        assertTrue(AppHost.until(20000) { Definition.printNewCodeOk })
        assertTrue(Definition.imageToCodePosList.isNotEmpty())
        assertTrue(activity.filePathImagePrint.exists())
        assertEquals(Definition.printCodeName, activity.getSharedPreferences("MyPrefsFile", 0).getString("CODE_LAST_NAME", ""))
        assertEquals(activity.getString(R.string.text_ready_start), activity.text(R.id.textView_print_main))
    }

    @Test
    fun printStartNeedsConnection() {
        val activity = home()
        activity.openPrintPage()
        activity.click(R.id.button_print_start)
        // AppHost.prepare() left udpConnectOk false, so print start only shows the no-device
        // message.
        assertTrue(shadowOf(latest()).message.startsWith("No device connected!"))
    }

    @Test
    fun backMenuMovesBetweenPages() {
        val activity = home()
        activity.openPrintPage()

        // the back menu of the print page: home
        activity.click(R.id.button_home_back)
        pick(ShadowPopupMenu.getLatestPopupMenu(), R.id.menu_back_home)
        assertTrue(activity.shown(R.id.linearLayout_home_page))
        assertEquals(Definition.VIEW_PAGE_HOME, Definition.homeViewPage)

        // back on the home page returns to MainActivity
        activity.click(R.id.button_home_back)
        assertTrue(activity.isFinishing)
        assertEquals(1, shadowOf(activity).resultCode)
        assertEquals(4, shadowOf(activity).resultIntent.getIntExtra("HomeToMainViewType", 0))
    }
}
