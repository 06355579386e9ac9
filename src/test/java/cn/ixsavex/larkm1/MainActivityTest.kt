/*
 * Drives MainActivity under Robolectric and checks its start screen, About dialog, agreement link,
 * logo-tap factory mode and the Start button's gating. Every test builds the activity through
 * start, which must call AppHost.prepare with the wifi and service flags before the activity is
 * built, so the activity starts up under those conditions. After each click the test reads a
 * started intent, a view's text or the newest AlertDialog. latestMessage always reads the most
 * recently shown dialog, so a click that shows nothing leaves the earlier message in place.
 */
package cn.ixsavex.larkm1

import android.app.AlertDialog
import android.widget.Button
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Both flags default to true. setup() takes the activity through create, start and resume, so
     * views are laid out and clickable when it returns.
     */
    private fun start(wifi: Boolean = true, serviceBound: Boolean = true): MainActivity {
        AppHost.prepare(wifi, serviceBound)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun latestMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun startScreenShowsLogoAndButtonsAndBindsService() {
        val activity = start()
        assertNotNull(activity.findViewById<ImageView>(R.id.imageView_main_image).drawable)
        assertEquals("Start", activity.findViewById<Button>(R.id.button_main_start).text.toString())
        assertEquals("About", activity.findViewById<Button>(R.id.button_main_about).text.toString())
        assertEquals("Service Agreement", activity.findViewById<Button>(R.id.button_main_agreement).text.toString())
        // A non-null imageService after setup shows that the service was bound during startup when
        // serviceBound is true.
        assertNotNull(activity.imageService)
    }

    @Test
    fun aboutShowsVersion() {
        val activity = start()
        activity.findViewById<Button>(R.id.button_main_about).performClick()
        // Only the prefix is compared, so any text after the version does not affect the test.
        assertTrue(latestMessage().startsWith("CarryLaser 1.4 240220"))
    }

    @Test
    fun agreementOpensAgreementActivity() {
        val activity = start()
        activity.findViewById<Button>(R.id.button_main_agreement).performClick()
        // nextStartedActivity only records the intent without launching it, so the check is on the
        // target class name alone.
        assertEquals(AgreementActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun fiveQuickLogoTapsToggleFactoryMode() {
        val activity = start()
        val logo = activity.findViewById<ImageView>(R.id.imageView_main_image)
        // Five taps in a row with no delay are all quick, so they switch factory mode on and show
        // the activation dialog.
        repeat(5) { logo.performClick() }
        assertEquals("Factory Mode is Activated!", latestMessage())
        // a slow tap drops the count, so five more quick taps are needed to switch back
        logo.performClick()
        // This 350 ms pause is what the test relies on to exceed the allowed gap, so the tap after
        // it starts a fresh count.
        Thread.sleep(350)
        logo.performClick()
        repeat(4) { logo.performClick() }
        // The tap after the pause plus four quick taps does not toggle yet and shows no new
        // dialog, so the earlier activation message is still the latest.
        assertEquals("Factory Mode is Activated!", latestMessage())
        logo.performClick()
        // One more quick tap completes the count and switches factory mode back off.
        assertEquals("Factory Mode is not Activated!", latestMessage())
    }

    @Test
    fun startOpensHomeOnlyWithWifiAndService() {
        val activity = start()
        activity.findViewById<Button>(R.id.button_main_start).performClick()
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        val homeActivity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
        // isShown is true only if the view and all its ancestors are visible and attached, so this
        // confirms the home page is actually on screen.
        assertTrue(homeActivity.findViewById<android.view.View>(R.id.linearLayout_home_page).isShown)

        val offline = start(wifi = false)
        // Without wifi, the warning dialog appears during startup, before any click.
        assertEquals(offline.getString(R.string.text_warning_no_connection), latestMessage())
        offline.findViewById<Button>(R.id.button_main_start).performClick()
        // With no connection the Start click opens nothing.
        assertEquals(null, shadowOf(offline).nextStartedActivity)

        val unbound = start(serviceBound = false)
        unbound.findViewById<Button>(R.id.button_main_start).performClick()
        // With wifi but no bound service, Start shows the failure dialog instead of opening
        // HomeActivity.
        assertEquals("Service Start Failed!", latestMessage())
    }
}
