/*
 * Forwards every touch on the view to HomeActivity.homeFactorySettingsLeft, passing the shared Ref
 * holders so key time and key state carry over between touch events.
 */
package cn.ixsavex.larkm1

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class HomeFactoryTouchListener(
    private val keyTime: Ref.LongRef,
    private val interval: Int,
    private val activity: HomeActivity,
    private val textViewMsg: TextView,
    private val keyState: Ref.IntRef
) : View.OnTouchListener {

    override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
        // The returned Boolean decides whether this touch counts as consumed.
        return activity.homeFactorySettingsLeft(keyTime, interval, activity, textViewMsg, keyState, view, motionEvent)
    }
}
