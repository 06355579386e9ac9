package cn.ixsavex.larkm1

import android.util.Log

/**
 * File-private, so this constant cannot be referenced from other files.
 */
private val TAG = "SqlProcess"

/**
 * Asks the version database for the newest app version. checkType is
 * Definition.UPDATE_APP_VERSION_AUTO_CHECK or UPDATE_APP_VERSION_USER_CHECK.
 */
class SqlProcess {

    private val databaseSql = DatabaseSql()

    /**
     * Runs on the caller's thread, which must not be the UI thread. Returns true and sets
     * Definition.newAppVersion when the database gave a version.
     */
    fun sqlNewVersionAutoCheck(model: String, checkType: Int): Boolean {
        val version = databaseSql.databaseSqlNewAppVersionCheck()
        Log.i(TAG, "version check for $model ($checkType): $version")
        if (version <= 0f) {
            return false
        }
        Definition.newAppVersion = version
        return true
    }
}
