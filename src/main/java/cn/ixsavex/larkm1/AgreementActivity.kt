/*
 * Shows a fixed service agreement, disclaimer, laser warning, safety text and privacy note on one
 * screen, and lets the user accept it or open the privacy policy page. onCreate first styles the
 * window: it makes the status bar transparent and picks the icon colour from the night-mode check.
 * It then inflates the layout, looks up ten text views and two buttons, fills them with hard-coded
 * English text and wires the buttons. Accepting sets RESULT_OK and finishes, so the launching
 * activity gets the result through the normal activity-result mechanism.
 */
package cn.ixsavex.larkm1

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Views come in pairs. The view whose name ends in 1 is a heading, set to centred, bold 20sp in
 * code, and the view ending in 2 holds that section's body text.
 */
class AgreementActivity : AppCompatActivity() {

    /**
     * Set to the application context in onCreate. Reading a lateinit before it is assigned throws,
     * but the click handlers are wired after the assignment.
     */
    private lateinit var context: Context

    /**
     * Nullable because findViewById gives null for an id the layout lacks. Every use goes through
     * ?. so a missing view is skipped rather than crashing.
     */
    private var textView01: TextView? = null
    private var textView02: TextView? = null
    private var textView11: TextView? = null
    private var textView12: TextView? = null
    private var textView21: TextView? = null
    private var textView22: TextView? = null
    private var textView31: TextView? = null
    private var textView32: TextView? = null
    private var textView41: TextView? = null
    private var textView42: TextView? = null
    private var buttonOk: Button? = null
    private var buttonPolicy: Button? = null

    /**
     * True only when the whole uiMode value equals 33 exactly. Any other combination of mode bits
     * gives false.
     */
    private fun getDarkMode(): Boolean {
        return applicationContext.resources.configuration.uiMode == 33
    }

    /**
     * True sets SYSTEM_UI_FLAG_VISIBLE, which leaves the light-status-bar flag off so the icons
     * keep their default light colour. False requests dark icons. The whole flag word is assigned,
     * not merged.
     */
    private fun setStatusBarTextImgColor(isBlack: Boolean) {
        if (isBlack)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        else
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and only on API 21 and up, where statusBarColor exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decorView = window.decorView
            val option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.systemUiVisibility = option
            window.statusBarColor = Color.TRANSPARENT
            setStatusBarTextImgColor(getDarkMode())
        }

        super.onCreate(savedInstanceState)
        // supportActionBar is null when the theme has no action bar, and ?. then makes this a
        // no-op.
        supportActionBar?.hide()
        setContentView(R.layout.activity_agreement)
        context = applicationContext

        textView01 = findViewById(R.id.textView_agree_01)
        textView02 = findViewById(R.id.textView_agree_02)
        textView11 = findViewById(R.id.textView_agree_11)
        textView12 = findViewById(R.id.textView_agree_12)
        textView21 = findViewById(R.id.textView_agree_21)
        textView22 = findViewById(R.id.textView_agree_22)
        textView31 = findViewById(R.id.textView_agree_31)
        textView32 = findViewById(R.id.textView_agree_32)
        textView41 = findViewById(R.id.textView_agree_41)
        textView42 = findViewById(R.id.textView_agree_42)
        buttonOk = findViewById(R.id.button_agree_ok)
        buttonPolicy = findViewById(R.id.button_agree_policy)

        // Leading spaces in several bodies act as first-line indents, and \n starts a new line
        // inside a single TextView.
        textView01?.text = "Service Agreement"
        textView01?.gravity = Gravity.CENTER
        textView01?.textSize = 20.0F
        textView01?.typeface = Typeface.DEFAULT_BOLD
        textView02?.text = "    Before using the product, please read this statement and detailed instructions of product and software carefully, and strictly abide the operation specifications."
        textView11?.text = "Disclaimer"
        textView11?.gravity = Gravity.CENTER
        textView11?.textSize = 20.0F
        textView11?.typeface = Typeface.DEFAULT_BOLD
        textView12?.text = "    Thank you for using our product. Please read this statement carefully to ensure that the product is set up correctly before use. The contents mentioned in this statement relates to your safety, rights and responsibilities when using this product. Any operation which is not following the warning and manual in this statement and detailed instructions may cause injury to you or others around the product, or cause demage to surrounding items. When you start to use this product, you are deemed to have read this statement carefully, understood, endorse and accept all terms and contents in this statement, and and any relevant regulations, policies and guidelines formulated by us. You undertake to take full responsibility for the possible consequences of using this product. You undertake to use this product only for normal purposes. We are not responsible for any damage, injury or liability caused by direct or indirect use of this product. Users should follow all safety guidelines, including but not limited to those mentioned in this statement."
        textView21?.text = "Warning"
        textView21?.gravity = Gravity.CENTER
        textView21?.textSize = 20.0F
        textView21?.typeface = Typeface.DEFAULT_BOLD
        textView22?.text = "Warning: The Class IV Laser (Intense Continuous Laser Radiation) used in this product may cause the following accidents: \n1) Direct radiation of laser will cause damage to the eyes or injury to the human body; \n2) Laser irradiation may ignitie the flammable material surroundings; \n3) Other radiation, harmful, toxic or other gases that cause discomfort may be generated during laser working; \n4) The reflection laser of the full reflection or diffuse objects may also cause the above accidents.\nWarning: It is strictly forbidden for laser irradiation of the eyes!\nWarning: It is strictly forbidden to watch laser without wearing goggles or other protective equipment!\nWarning: It is strictly prohibit to operate laser device by children!\nWarning: It is strictly forbidden to stack flammable and explosive items around the device and on the worktable!\nWarning: It is strictly prohibit for laser irradiation of untreated fully reflected or diffuse objects!\nWarning: Careful consider whether the material of the carved object is suitable for laser operations. Ensure that emissions from laser exposure to carved objects comply with local laws and regulations! Make sure the working environment is well ventilated!"
        textView31?.text = "Safety guidelines and precautions"
        textView31?.gravity = Gravity.CENTER
        textView31?.textSize = 20.0F
        textView31?.typeface = Typeface.DEFAULT_BOLD
        textView32?.text = "1. Please read the product installation and instruction manual carefully before install the device and wiring.\n2. Please Make sure that the product is away from flammable and explosive items, and keep the working environment well ventilated.\n3. Please always wear protective equipment such as goggles to avoid injury to eyes and other parts of your body.\n4. Please do not allow children or people who do not have a sense of self-protection to approach the device which is working or on power.\n5. Please do not move the engraving device or the carved items during the laser operation.\n Please make sure that the device is always working with someone on duty, do not leave the device at work at any time. Make sure to stop and power off the device if you want to leave."
        textView41?.text = "Privacy Policy"
        textView41?.gravity = Gravity.CENTER
        textView41?.textSize = 20.0F
        textView41?.typeface = Typeface.DEFAULT_BOLD
        textView42?.text = "    We take your privacy seriously and please familiarize yourself with more privacy policy by visiting \"Privacy Policy\".\n    For your device, here are the primarily features which this application may used:\n1) Need to find and connect to the device on your local network;\n2) Need to access photo library to pick and print your favorite photos;\n3) Need to access the camera to take and print your favorite photos.\nAll the photos used are only for your laser engraving, we are not collect, use, disclose or share your photos. Please authorize the application to use these permissions based on your needs. For more information about privacy policy, please visit \"Privacy Policy\"."

        // If the layout lacks a button, ?. skips wiring it and that action cannot be reached.
        buttonOk?.setOnClickListener { agreeBackToActivity() }
        buttonPolicy?.setOnClickListener { agreeOpenPrivacyPolicy() }
    }

    /**
     * The implicit VIEW intent lets the system pick a browser or another handler. This screen
     * stays open underneath, and nothing is accepted here.
     */
    private fun agreeOpenPrivacyPolicy() {
        val uri = Uri.parse("http://www.maker.example/privacy-policy/")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    /**
     * Returns RESULT_OK with an explicit Intent naming MainActivity as the result data, then
     * finish() closes the screen. Leaving by Back skips this, so the caller gets the default
     * RESULT_CANCELED.
     */
    private fun agreeBackToActivity() {
        setResult(RESULT_OK, Intent(context, MainActivity::class.java))
        finish()
    }

}
