package cn.ixsavex.larkm1

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The Ref boxes are shared, so values written during a touch stay visible to their creator.
 */
class HomeFactoryTouchListener(
    private val longRef: Ref.LongRef,
    private val index: Int,
    private val activity: HomeActivity,
    private val textView: TextView,
    private val intRef: Ref.IntRef
) : View.OnTouchListener {

    override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
        // Returning true consumes the touch; false lets it pass on.
        return activity.homeFactorySettingsLambda44(longRef, index, activity, textView, intRef, view, motionEvent)
    }
}
