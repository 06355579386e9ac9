/*
 * Binder callback registered with ImageService in onServiceConnected. Calls arrive on a binder
 * thread, so each is posted to the UI thread. Progress values go to setProgressBarValue, and
 * messages tagged 12, 15 or 17 go to homeGetServiceMsg; other tags and machine state updates are
 * dropped.
 */
package cn.ixsavex.larkm1

class ImageCallbackHandler(private val homeActivity: HomeActivity) : ImageCallbackListener.Stub() {
    override fun onActivityProgressSet(value: Int) {
        homeActivity.runOnUiThread {
            homeActivity.setProgressBarValue(value)
        }
    }

    override fun onActivityRespond(data: String, activity: Int) {
        when (activity) {
            12 -> {
                homeActivity.runOnUiThread {
                    homeActivity.homeGetServiceMsg(data)
                }
            }

            15 -> {
                homeActivity.runOnUiThread {
                    homeActivity.homeGetServiceMsg(data)
                }
            }

            17 -> {
                homeActivity.runOnUiThread {
                    homeActivity.homeGetServiceMsg(data)
                }
            }
        }
    }

    override fun onMachineStateUpdate(state: String, x: Float, y: Float, laserT: String) {
    }
}
