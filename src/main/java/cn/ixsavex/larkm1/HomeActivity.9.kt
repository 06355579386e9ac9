package cn.ixsavex.larkm1

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.textColor

// Part of the HomeActivity class. It holds the calibration touch handlers and dialog callbacks,
// and the factory-settings view and dialog setup. Members used here but declared in other
// parts of the class:
//   private fun homeFactorySettingsLambda44(keyTime: Ref.LongRef, i: Int, activity: HomeActivity, textViewMsg: TextView, keyState: Ref.IntRef, view: View, event: MotionEvent): Boolean
//   private fun homeFactorySettingsLambda45(keyTime: Ref.LongRef, i: Int, activity: HomeActivity, textViewMsg: TextView, keyState: Ref.IntRef, view: View, event: MotionEvent): Boolean
//   private fun homeFactorySettingsLambda46(activity: HomeActivity, keyState: Ref.IntRef, textViewMsg: TextView, view: View, event: MotionEvent): Boolean
//   private fun homeFactorySettingsLambda47(activity: HomeActivity, keyState: Ref.IntRef, textViewMsg: TextView, view: View, event: MotionEvent): Boolean
//   private fun homeFactorySettingsLambda48(activity: HomeActivity, keyState: Ref.IntRef, textViewMsg: TextView, view: View, event: MotionEvent): Boolean
//   private fun homeFactorySettingsLambda49(activity: HomeActivity, keyState: Ref.IntRef, textViewMsg: TextView, view: View, event: MotionEvent): Boolean
//   private fun homeFactorySettingsLambda50(activity: HomeActivity, keyState: Ref.IntRef, textViewMsg: TextView, view: View, event: MotionEvent): Boolean
//   private fun homeFactorySettingsLambda51(activity: HomeActivity, keyState: Ref.IntRef, textViewMsg: TextView, view: View, event: MotionEvent): Boolean
//   private fun homeFactorySettingsLambda52(activity: HomeActivity, keyState: Ref.IntRef, textViewMsg: TextView, view: View, event: MotionEvent): Boolean
//   private fun homeFactorySettingsLambda53(activity: HomeActivity, keyState: Ref.IntRef, textViewMsg: TextView, view: View, event: MotionEvent): Boolean
//   private fun homeFactorySettingsLambda54(activity: HomeActivity, view: View)
//   private fun homeFactorySettingsLambda55(isSave: Ref.BooleanRef, di: DialogInterface, i: Int)
//   private fun homeFactorySettingsLambda56(isSave: Ref.BooleanRef, activity: HomeActivity, di: DialogInterface)
class HomeActivity : AppCompatActivity() {
    private lateinit var viewFactorySettings: View
    private var dialogFactorySettings: Dialog? = null
    private lateinit var context: Context

    /**
     * Every handler here calls this directly. It must be assigned before the dialogs open, or
     * access throws UninitializedPropertyAccessException.
     */
    internal lateinit var imageService: ImageAidlInterface

    // Calibration "down" key: starts moving while pressed (at most once per i ms), stops on release.
    private fun homeSetCalibrationLambda37(keyTime: Ref.LongRef, i: Int, activity: HomeActivity, textViewMsg: TextView, keyState: Ref.IntRef, view: View, event: MotionEvent): Boolean {
        // Action 0 is ACTION_DOWN and 1 is ACTION_UP. A press starts a move only if more than i ms
        // have passed since the last release, so quick repeated taps are dropped. keyState ensures
        // that StopNewHome is sent only after a start was actually sent.
        if (event.action == 0 && System.currentTimeMillis() - keyTime.element > i) { activity.imageService.toServiceMsg("SetNewHome|11"); textViewMsg.setText(activity.getString(R.string.text_calibration_state_down)); keyState.element = 1; }
        if (event.action == 1 && keyState.element == 1) { activity.imageService.toServiceMsg("StopNewHome"); textViewMsg.setText(activity.getString(R.string.text_calibration_state_idle)); keyTime.element = System.currentTimeMillis(); keyState.element = 0; }
        // Returning false leaves the event unconsumed, so the button still gets its normal touch
        // handling.
        return false
    }

    // Calibration "left" key.
    private fun homeSetCalibrationLambda38(keyTime: Ref.LongRef, i: Int, activity: HomeActivity, textViewMsg: TextView, keyState: Ref.IntRef, view: View, event: MotionEvent): Boolean {
        if (event.action == 0 && System.currentTimeMillis() - keyTime.element > i) { activity.imageService.toServiceMsg("SetNewHome|12"); textViewMsg.setText(activity.getString(R.string.text_calibration_state_left)); keyState.element = 1; }
        if (event.action == 1 && keyState.element == 1) { activity.imageService.toServiceMsg("StopNewHome"); textViewMsg.setText(activity.getString(R.string.text_calibration_state_idle)); keyTime.element = System.currentTimeMillis(); keyState.element = 0; }
        return false
    }

    // Calibration "right" key.
    private fun homeSetCalibrationLambda39(keyTime: Ref.LongRef, i: Int, activity: HomeActivity, textViewMsg: TextView, keyState: Ref.IntRef, view: View, event: MotionEvent): Boolean {
        if (event.action == 0 && System.currentTimeMillis() - keyTime.element > i) { activity.imageService.toServiceMsg("SetNewHome|13"); textViewMsg.setText(activity.getString(R.string.text_calibration_state_right)); keyState.element = 1; }
        if (event.action == 1 && keyState.element == 1) { activity.imageService.toServiceMsg("StopNewHome"); textViewMsg.setText(activity.getString(R.string.text_calibration_state_idle)); keyTime.element = System.currentTimeMillis(); keyState.element = 0; }
        return false
    }

    /**
     * The positive button runs before the dialog dismisses, so the dismiss handler sees true. Any
     * other way of closing leaves the flag false.
     */
    private fun homeSetCalibrationLambda40(isSave: Ref.BooleanRef, di: DialogInterface, i: Int) {
        isSave.element = true
    }

    // On dismiss: save or discard the new home position, then leave the calibration state.
    private fun homeSetCalibrationLambda41(isSave: Ref.BooleanRef, activity: HomeActivity, di: DialogInterface) {
        // Dismiss fires on every close, so exactly one of save (15) or discard (14) is sent per
        // dialog.
        if (isSave.element) { activity.imageService.toServiceMsg("SetNewHome|15") } else { activity.imageService.toServiceMsg("SetNewHome|14") }
        // The state is reset only if it is still 22, so a state set meanwhile by other code is not
        // overwritten.
        if (Definition.systemState == 22) { Definition.systemState = 0 }
    }

    private fun homeFactorySettings() {
        // The state is set before the dialog is built and stays 31 until a handler elsewhere
        // changes it.
        Definition.systemState = 31
        val context: Context = this@HomeActivity
        // The view is inflated with no parent because AlertDialog adopts it through setView. Each
        // call replaces the previous view.
        viewFactorySettings = View.inflate(context, R.layout.layout_factory, null)
        val imageView: ImageView = viewFactorySettings.findViewById<View>(R.id.imageView_factory_name) as ImageView
        val textViewInfo: TextView = viewFactorySettings.findViewById<View>(R.id.textView_factory_info) as TextView
        val factoryButtonUp: Button = viewFactorySettings.findViewById<View>(R.id.button_factory_up) as Button
        val factoryButtonDown: Button = viewFactorySettings.findViewById<View>(R.id.button_factory_down) as Button
        val factoryButtonRight: Button = viewFactorySettings.findViewById<View>(R.id.button_factory_right) as Button
        val factoryButtonLeft: Button = viewFactorySettings.findViewById<View>(R.id.button_factory_left) as Button
        val textViewFunc: TextView = viewFactorySettings.findViewById<View>(R.id.textView_factory_func) as TextView
        val buttonFunc0: Button = viewFactorySettings.findViewById<View>(R.id.button_factory_func0) as Button
        val buttonFunc1: Button = viewFactorySettings.findViewById<View>(R.id.button_factory_func1) as Button
        val buttonFunc2: Button = viewFactorySettings.findViewById<View>(R.id.button_factory_func2) as Button
        val buttonFunc3: Button = viewFactorySettings.findViewById<View>(R.id.button_factory_func3) as Button
        val buttonFunc4: Button = viewFactorySettings.findViewById<View>(R.id.button_factory_func4) as Button
        val buttonFunc5: Button = viewFactorySettings.findViewById<View>(R.id.button_factory_func5) as Button
        val buttonFunc6: Button = viewFactorySettings.findViewById<View>(R.id.button_factory_func6) as Button
        val buttonFunc7: Button = viewFactorySettings.findViewById<View>(R.id.button_factory_func7) as Button
        val factoryButtonOta: Button = viewFactorySettings.findViewById<View>(R.id.button_factory_ota) as Button
        textViewFunc.setText("激光")
        buttonFunc0.setText("1%")
        buttonFunc1.setText("5%")
        buttonFunc2.setText("10%")
        buttonFunc3.setText("20%")
        buttonFunc4.setText("30%")
        buttonFunc5.setText("40%")
        buttonFunc6.setText("50%")
        buttonFunc7.setText("100%")
        imageView.setImageDrawable(resources.getDrawable(R.drawable.text_factorysettings))
        // -16711936 is the ARGB int 0xFF00FF00, which is opaque green.
        textViewInfo.textColor = -16711936
        textViewInfo.setText(getString(R.string.text_calibration_state_idle))
        // keyTime starts at the moment the dialog opens, so a press within 100 ms of opening is
        // ignored. All four direction buttons share this value and keyState, so the 100 ms gap
        // applies across buttons, not per button.
        val keyTime = Ref.LongRef()
        keyTime.element = System.currentTimeMillis()
        val keyState = Ref.IntRef()
        keyState.element = 0
        // This is sent once before any direction key can be pressed.
        imageService.toServiceMsg("FactorySetHome|16")
        // Up sends code 10 and down sends code 11. Both follow the same press/release rule as the
        // calibration keys, but they use FactorySetStop.
        factoryButtonUp.setOnTouchListener { view, event -> if (event.action == 0 && System.currentTimeMillis() - keyTime.element > 100) { imageService.toServiceMsg("FactorySetHome|10"); textViewInfo.setText(getString(R.string.text_calibration_state_up)); keyState.element = 1; }; if (event.action == 1 && keyState.element == 1) { imageService.toServiceMsg("FactorySetStop"); textViewInfo.setText(getString(R.string.text_calibration_state_idle)); keyTime.element = System.currentTimeMillis(); keyState.element = 0; }; false }
        factoryButtonDown.setOnTouchListener { view, event -> if (event.action == 0 && System.currentTimeMillis() - keyTime.element > 100) { imageService.toServiceMsg("FactorySetHome|11"); textViewInfo.setText(getString(R.string.text_calibration_state_down)); keyState.element = 1; }; if (event.action == 1 && keyState.element == 1) { imageService.toServiceMsg("FactorySetStop"); textViewInfo.setText(getString(R.string.text_calibration_state_idle)); keyTime.element = System.currentTimeMillis(); keyState.element = 0; }; false }
        // Left and right use the same 100 ms gap and the shared keyTime and keyState.
        factoryButtonLeft.setOnTouchListener { view, event -> homeFactorySettingsLambda44(keyTime, 100, this@HomeActivity, textViewInfo, keyState, view, event) }
        factoryButtonRight.setOnTouchListener { view, event -> homeFactorySettingsLambda45(keyTime, 100, this@HomeActivity, textViewInfo, keyState, view, event) }
        // The eight laser buttons share this state, kept apart from keyState so that laser presses
        // do not affect the direction keys.
        val factoryLaserStatus = Ref.IntRef()
        factoryLaserStatus.element = 0
        buttonFunc0.setOnTouchListener { view, event -> homeFactorySettingsLambda46(this@HomeActivity, factoryLaserStatus, textViewInfo, view, event) }
        buttonFunc1.setOnTouchListener { view, event -> homeFactorySettingsLambda47(this@HomeActivity, factoryLaserStatus, textViewInfo, view, event) }
        buttonFunc2.setOnTouchListener { view, event -> homeFactorySettingsLambda48(this@HomeActivity, factoryLaserStatus, textViewInfo, view, event) }
        buttonFunc3.setOnTouchListener { view, event -> homeFactorySettingsLambda49(this@HomeActivity, factoryLaserStatus, textViewInfo, view, event) }
        buttonFunc4.setOnTouchListener { view, event -> homeFactorySettingsLambda50(this@HomeActivity, factoryLaserStatus, textViewInfo, view, event) }
        buttonFunc5.setOnTouchListener { view, event -> homeFactorySettingsLambda51(this@HomeActivity, factoryLaserStatus, textViewInfo, view, event) }
        buttonFunc6.setOnTouchListener { view, event -> homeFactorySettingsLambda52(this@HomeActivity, factoryLaserStatus, textViewInfo, view, event) }
        buttonFunc7.setOnTouchListener { view, event -> homeFactorySettingsLambda53(this@HomeActivity, factoryLaserStatus, textViewInfo, view, event) }
        factoryButtonOta.setOnClickListener { view -> homeFactorySettingsLambda54(this@HomeActivity, view) }
        // This mutable holder is shared by the OK handler, which sets it, and the dismiss handler,
        // which reads it.
        val isSave = Ref.BooleanRef()
        isSave.element = false
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        // The neutral button has no listener, so it only dismisses, and the dismiss handler then
        // sees isSave still false.
        builder.setView(viewFactorySettings).setPositiveButton(getString(R.string.text_ok), DialogInterface.OnClickListener { di: DialogInterface, i: Int -> homeFactorySettingsLambda55(isSave, di, i) }).setNeutralButton(getString(R.string.text_cancel), null as DialogInterface.OnClickListener?).setOnDismissListener(DialogInterface.OnDismissListener { di: DialogInterface -> homeFactorySettingsLambda56(isSave, this@HomeActivity, di) })
        val factoryDialog: Dialog = builder.show()
        // The reference is kept so that the dialog can be reached after this method returns.
        dialogFactorySettings = factoryDialog
    }

}
