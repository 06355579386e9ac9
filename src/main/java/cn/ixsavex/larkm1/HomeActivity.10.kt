package cn.ixsavex.larkm1

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref

class HomeActivity : AppCompatActivity() {

    internal lateinit var imageService: ImageAidlInterface
    private lateinit var dialogFactorySettings: Dialog
    private lateinit var viewQuadCorrect: View

    // Holding the key moves left; releasing it stops and restarts the debounce interval i.
    private fun homeFactorySettingsLambda44(keyTime: Ref.LongRef, i: Int, activity: HomeActivity, textViewMsg: TextView, keyState: Ref.IntRef, view: View, motionEvent: MotionEvent): Boolean {
        // A press is accepted only when more than i ms have passed since keyTime. For example,
        // with keyTime 1000 and i 500, a press at 1400 is ignored and a press at 1600 starts the
        // move.
        if (motionEvent.action == MotionEvent.ACTION_DOWN && System.currentTimeMillis() - keyTime.element > i) {
            val str = "FactorySetHome|12"
            activity.imageService.toServiceMsg(str)
            textViewMsg.text = activity.getString(R.string.text_calibration_state_left)
            // Marks that this press was accepted, so the matching release is allowed to send the
            // stop.
            keyState.element = 1
        }
        // A release whose press was rejected sends nothing and leaves keyTime unchanged, so the
        // debounce window is not pushed back.
        if (motionEvent.action == MotionEvent.ACTION_UP && keyState.element == 1) {
            val str = "FactorySetStop"
            activity.imageService.toServiceMsg(str)
            textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
            keyTime.element = System.currentTimeMillis()
            keyState.element = 0
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false
    }

    // Holding the key moves right; releasing it stops and restarts the debounce interval i.
    private fun homeFactorySettingsLambda45(keyTime: Ref.LongRef, i: Int, activity: HomeActivity, textViewMsg: TextView, keyState: Ref.IntRef, view: View, motionEvent: MotionEvent): Boolean {
        // This uses the same debounce and keyState pairing as the left key. Both keys send the
        // same stop command on release.
        if (motionEvent.action == MotionEvent.ACTION_DOWN && System.currentTimeMillis() - keyTime.element > i) {
            val str = "FactorySetHome|13"
            activity.imageService.toServiceMsg(str)
            textViewMsg.text = activity.getString(R.string.text_calibration_state_right)
            keyState.element = 1
        }
        if (motionEvent.action == MotionEvent.ACTION_UP && keyState.element == 1) {
            val str = "FactorySetStop"
            activity.imageService.toServiceMsg(str)
            textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
            keyTime.element = System.currentTimeMillis()
            keyState.element = 0
        }
        return false
    }

    // The laser power handlers below toggle the laser at one power level on each release.
    private fun homeFactorySettingsLambda46(activity: HomeActivity, factoryLaserStatus: Ref.IntRef, textViewMsg: TextView, view: View, motionEvent: MotionEvent): Boolean {
        // Only the release acts, so one tap gives one toggle. The same command is sent whether
        // this turns the level on or off; only the status and the label differ.
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            val str = "FactorySetHome|20"
            activity.imageService.toServiceMsg(str)
            // Pressing the level that is already on clears the status to 0. If the status holds
            // any other value, this level replaces it. For example, status 5 followed by this
            // press leaves 1.
            if (factoryLaserStatus.element == 1) {
                textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
                factoryLaserStatus.element = 0
            } else {
                textViewMsg.text = "激光1%已打开"
                factoryLaserStatus.element = 1
            }
        }
        return false
    }

    private fun homeFactorySettingsLambda47(activity: HomeActivity, factoryLaserStatus: Ref.IntRef, textViewMsg: TextView, view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            val str = "FactorySetHome|21"
            activity.imageService.toServiceMsg(str)
            if (factoryLaserStatus.element == 5) {
                textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
                factoryLaserStatus.element = 0
            } else {
                textViewMsg.text = "激光5%已打开"
                factoryLaserStatus.element = 5
            }
        }
        return false
    }

    private fun homeFactorySettingsLambda48(activity: HomeActivity, factoryLaserStatus: Ref.IntRef, textViewMsg: TextView, view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            val str = "FactorySetHome|22"
            activity.imageService.toServiceMsg(str)
            if (factoryLaserStatus.element == 10) {
                textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
                factoryLaserStatus.element = 0
            } else {
                textViewMsg.text = "激光10%已打开"
                factoryLaserStatus.element = 10
            }
        }
        return false
    }

    private fun homeFactorySettingsLambda49(activity: HomeActivity, factoryLaserStatus: Ref.IntRef, textViewMsg: TextView, view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            val str = "FactorySetHome|24"
            activity.imageService.toServiceMsg(str)
            if (factoryLaserStatus.element == 20) {
                textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
                factoryLaserStatus.element = 0
            } else {
                textViewMsg.text = "激光20%已打开"
                factoryLaserStatus.element = 20
            }
        }
        return false
    }

    private fun homeFactorySettingsLambda50(activity: HomeActivity, factoryLaserStatus: Ref.IntRef, textViewMsg: TextView, view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            val str = "FactorySetHome|26"
            activity.imageService.toServiceMsg(str)
            if (factoryLaserStatus.element == 30) {
                textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
                factoryLaserStatus.element = 0
            } else {
                textViewMsg.text = "激光30%已打开"
                factoryLaserStatus.element = 30
            }
        }
        return false
    }

    private fun homeFactorySettingsLambda51(activity: HomeActivity, factoryLaserStatus: Ref.IntRef, textViewMsg: TextView, view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            val str = "FactorySetHome|28"
            activity.imageService.toServiceMsg(str)
            if (factoryLaserStatus.element == 40) {
                textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
                factoryLaserStatus.element = 0
            } else {
                textViewMsg.text = "激光40%已打开"
                factoryLaserStatus.element = 40
            }
        }
        return false
    }

    private fun homeFactorySettingsLambda52(activity: HomeActivity, factoryLaserStatus: Ref.IntRef, textViewMsg: TextView, view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            val str = "FactorySetHome|30"
            activity.imageService.toServiceMsg(str)
            if (factoryLaserStatus.element == 50) {
                textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
                factoryLaserStatus.element = 0
            } else {
                textViewMsg.text = "激光50%已打开"
                factoryLaserStatus.element = 50
            }
        }
        return false
    }

    private fun homeFactorySettingsLambda53(activity: HomeActivity, factoryLaserStatus: Ref.IntRef, textViewMsg: TextView, view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            val str = "FactorySetHome|40"
            activity.imageService.toServiceMsg(str)
            if (factoryLaserStatus.element == 100) {
                textViewMsg.text = activity.getString(R.string.text_calibration_state_idle)
                factoryLaserStatus.element = 0
            } else {
                textViewMsg.text = "激光100%已打开"
                factoryLaserStatus.element = 100
            }
        }
        return false
    }

    private fun homeFactorySettingsLambda54(activity: HomeActivity, view: View) {
        val str = "OtaStart|..."
        // The command is sent before the OTA view starts, and the dialog is closed last.
        activity.imageService.toServiceMsg(str)
        activity.otaViewStart()
        // This closes whichever dialog was last stored in dialogFactorySettings.
        activity.dialogFactorySettings.dismiss()
    }

    private fun homeFactorySettingsLambda55(isSave: Ref.BooleanRef, dialogInterface: DialogInterface, i: Int) {
        // This is the only place the flag is set, so it stays false unless this button handler
        // ran.
        isSave.element = true
    }

    /**
     * The dismiss listener runs on every dismissal, so exactly one of the two commands is always
     * sent.
     */
    private fun homeFactorySettingsLambda56(isSave: Ref.BooleanRef, activity: HomeActivity, dialogInterface: DialogInterface) {
        if (isSave.element) {
            activity.imageService.toServiceMsg("FactorySetHome|100")
        } else {
            activity.imageService.toServiceMsg("FactorySetHome|14")
        }
        // Only state 31 is reset. Any other state set while the dialog was open is kept.
        if (Definition.systemState == 31) {
            Definition.systemState = 0
        }
    }

    private fun homeQuadCorrect() {
        // The state is set before the layout is inflated, so it is already 31 while the dialog is
        // shown.
        Definition.systemState = 31
        viewQuadCorrect = View.inflate(this, R.layout.layout_quad_correct, null)
        val imageQuadName: ImageView = viewQuadCorrect.findViewById(R.id.imageView_quad_name)
        val textQuadInfo: TextView = viewQuadCorrect.findViewById(R.id.textView_quad_info)
        val topLeftX: EditText = viewQuadCorrect.findViewById(R.id.editTextNumDec_quad_top_left_x)
        val topLeftY: EditText = viewQuadCorrect.findViewById(R.id.editTextNumDec_quad_top_left_y)
        val topRightX: EditText = viewQuadCorrect.findViewById(R.id.editTextNumDec_quad_top_right_x)
        val topRightY: EditText = viewQuadCorrect.findViewById(R.id.editTextNumDec_quad_top_right_y)
        val bottomLeftX: EditText = viewQuadCorrect.findViewById(R.id.editTextNumDec_quad_bottom_left_x)
        val bottomLeftY: EditText = viewQuadCorrect.findViewById(R.id.editTextNumDec_quad_bottom_left_y)
        val bottomRightX: EditText = viewQuadCorrect.findViewById(R.id.editTextNumDec_quad_bottom_right_x)
        val bottomRightY: EditText = viewQuadCorrect.findViewById(R.id.editTextNumDec_quad_bottom_right_y)
        // X is indexed [left/right][bottom/top]: [0][0] is bottom left, [0][1] top left, [1][0]
        // bottom right and [1][1] top right.
        bottomLeftX.setText(Definition.factoryQuadCorrectX[0][0].toString())
        topLeftX.setText(Definition.factoryQuadCorrectX[0][1].toString())
        bottomRightX.setText(Definition.factoryQuadCorrectX[1][0].toString())
        topRightX.setText(Definition.factoryQuadCorrectX[1][1].toString())
        // Y is indexed the other way round, [bottom/top][left/right]: [0][1] is bottom right and
        // [1][0] is top left. Swapping the two layouts mixes up the corners.
        bottomLeftY.setText(Definition.factoryQuadCorrectY[0][0].toString())
        bottomRightY.setText(Definition.factoryQuadCorrectY[0][1].toString())
        topLeftY.setText(Definition.factoryQuadCorrectY[1][0].toString())
        topRightY.setText(Definition.factoryQuadCorrectY[1][1].toString())

        imageQuadName.setImageDrawable(resources.getDrawable(R.drawable.text_quad_correct))

        // The flag starts false. The neutral button has no listener, so cancelling dismisses the
        // dialog without setting it.
        val isSave = Ref.BooleanRef()
        val activity = this
        val builder = AlertDialog.Builder(this)
        builder.setView(viewQuadCorrect)
                .setPositiveButton(getString(R.string.text_ok)) { dialogInterface, i ->
                    homeQuadCorrectLambda57(bottomLeftX, topLeftX, bottomRightX, topRightX, bottomLeftY, bottomRightY, topLeftY, topRightY, isSave, dialogInterface, i)
                }
                .setNeutralButton(getString(R.string.text_cancel), null)
                .setOnDismissListener { dialogInterface ->
                    homeQuadCorrectLambda58(isSave, activity, dialogInterface)
                }
        // This reuses the factory settings field, so a later dismiss through that field closes
        // this dialog.
        dialogFactorySettings = builder.show()
    }

}
