/*
 * Checks under Robolectric that the agreement screen shows its two headings and that its OK button
 * finishes the activity with RESULT_OK.
 */
package cn.ixsavex.larkm1

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgreementActivityTest {

    @Test
    fun showsHeadingsAndOkFinishesWithResultOk() {
        // setup() takes the activity through create, start and resume, so its layout is inflated
        // before the headings are read.
        val activity = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        assertEquals("Service Agreement", activity.findViewById<TextView>(R.id.textView_agree_01).text.toString())
        assertEquals("Privacy Policy", activity.findViewById<TextView>(R.id.textView_agree_41).text.toString())

        activity.findViewById<Button>(R.id.button_agree_ok).performClick()

        // performClick runs the click listener at once, so the finish request and the result code
        // are already in place for these checks.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
