package cn.ixsavex.larkm1

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * The id of this installation: made once, kept in a file in the app's files dir.
 */
object InstallationId {
    private const val INSTALLATION = "INSTALLATION"
    private var sID: String? = null

    @Synchronized
    fun id(context: Context): String {
        if (sID == null) {
            val installation = File(context.filesDir, INSTALLATION)
            if (!installation.exists()) {
                installation.writeText(UUID.randomUUID().toString())
            }
            sID = installation.readText()
        }
        return sID!!
    }
}
