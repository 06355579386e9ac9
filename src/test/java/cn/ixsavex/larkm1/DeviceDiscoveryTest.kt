/*
 * Drives HomeActivity's device discovery against the device that AppHost starts on 127.0.0.2. The
 * first test uses the auto-connect that runs when the screen opens. The second uses the option
 * menu's connect dialog, whose OK confirms the listed device and whose Cancel stops the
 * connection. Progress is read from ImageService's log lines and from the lines the device has
 * received, polled with AppHost.until while the main looper runs.
 */
package cn.ixsavex.larkm1

import android.app.AlertDialog
import android.widget.ListView
import org.junit.After
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class DeviceDiscoveryTest {
    /**
     * There is one device object for the whole run: AppHost.device() starts it on first use and
     * returns the same one after that.
     */
    private val device = AppHost.device()
    private lateinit var controller: ActivityController<HomeActivity>

    @After
    fun close() {
        // controller is lateinit and only home() sets it, so each test must call home() or this
        // teardown throws.
        controller.pause().stop()
    }

    private fun home(): HomeActivity {
        AppHost.prepare()
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        return controller.get()
    }

    /**
     * Counts ImageService log entries that begin with the given text. Tests compare the count
     * before and after an action, because earlier entries stay in the log.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("ImageService").count { it.msg.startsWith(text) }

    private val stopped = "TTT...............UdpWaitForConnectThread stop"

    private fun connectDialog(activity: HomeActivity): AlertDialog {
        activity.findViewById<android.view.View>(R.id.button_home_option).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menu_option_connect))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val list = dialog.findViewById<ListView>(R.id.listView_gallery)
        // The adapter can hold the entry before the list has laid out a row, so the test waits for
        // both counts.
        assertTrue(AppHost.until { list.adapter.count > 0 && list.childCount > 0 })
        assertEquals(device.name, list.adapter.getItem(0))
        return dialog
    }

    @Test
    fun autoConnectFindsTheDeviceAndConfirmsIt() {
        // The device's earlier lines are skipped later with drop(heard), so only lines that arrive
        // during this test count.
        val heard = device.received.size
        home()
        assertTrue(AppHost.until { Definition.deviceComingList.any { it.name == device.name && it.ip == "127.0.0.2" } })
        // the confirmation line reaches the device, and with no reply the app disconnects
        assertTrue(AppHost.until { device.received.drop(heard).any { it != "LarkStart" } })
        assertTrue(AppHost.until(5000) { logged(stopped) > 0 })
    }

    @Test
    fun connectListsTheDeviceAndOkConfirmsOrCancelStops() {
        val activity = home()
        // the auto-connect of the opening has ended first
        assertTrue(AppHost.until { logged(stopped) > 0 })
        // This is the number of stops logged so far; the confirmed connection below must add one
        // more.
        val stops = logged(stopped)
        val heard = device.received.size

        connectDialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppHost.until { logged("msg to service: ConnectConfirm|${device.name}") > 0 })
        assertTrue(AppHost.until { device.received.drop(heard).any { it != "LarkStart" } })
        assertTrue(AppHost.until(5000) { logged(stopped) > stops })

        connectDialog(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(AppHost.until { logged("msg to service: ConnectStop") > 0 })
    }
}
