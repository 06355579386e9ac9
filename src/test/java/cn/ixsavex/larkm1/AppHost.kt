package cn.ixsavex.larkm1

import android.content.ComponentName
import android.content.Intent
import android.graphics.PointF
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.IBinder
import android.os.Looper
import larkm1device.DeviceStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * The Android host's part for the app's start and its tests: bindService reaches the real
 * ImageService, and Wi-Fi is the active network. One service binder serves the whole run, as one
 * process's service would.
 */
object AppHost {
    private var binder: IBinder? = null
    private var standIn: DeviceStandIn? = null

    /** The LARKM1 stand-in on 127.0.0.2, started once for the run. */
    fun device(): DeviceStandIn = standIn ?: DeviceStandIn().start().also { standIn = it }

    fun prepare(wifi: Boolean = true, serviceBound: Boolean = true) {
        resetState()
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, ImageService::class.java)
        if (serviceBound) {
            val service = binder ?: Robolectric.buildService(ImageService::class.java).create().get()
                .onBind(Intent(app, ImageService::class.java)).also { binder = it }
            shadowOf(app).setComponentNameAndServiceForBindService(component, service)
            shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        } else {
            shadowOf(app).declareComponentUnbindable(component)
        }
        val network = if (wifi) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
            .also { ReflectionHelpers.setField(it, "mTypeName", "WIFI") } else null
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(network)
    }

    /** The process-wide state a fresh app process starts with. */
    private fun resetState() {
        Definition.securityCode = ""
        Definition.securityEnterOk = false
        Definition.udpConnectOk = false
        Definition.systemState = 0
        Definition.homeViewPage = Definition.VIEW_PAGE_HOME
        Definition.printCodeType = Definition.PRINT_TYPE_NEW
        Definition.printNewCodeOk = false
        Definition.printNewUploadOk = false
        Definition.printReadFileOk = false
        Definition.factorySettingsMode = false
        Definition.deviceComingList.clear()
        Definition.editTextList.clear()
        Definition.imageColorParams = ImageColorItem(1.0f, 0, 0, 0)
        Definition.printOutParams = PrintOutItem("", 0, false, 1000, 1, 0, 0, 0, PointF(20f, 20f))
        Definition.connectionInfo = ConnectionItem("", "", 0f, "", "", "", "", 0)
    }

    /** Lets the main looper run for about the given time, as the app's worker threads post to it. */
    fun run(millis: Long) {
        until(millis) { false }
    }

    /** Waits up to the given time for a condition, running the main looper (and its clock) meanwhile. */
    fun until(millis: Long = 10000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }
}
