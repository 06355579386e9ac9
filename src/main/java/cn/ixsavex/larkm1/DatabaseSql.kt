/*
 * Queries a remote SQL database over JDBC for the newest app and firmware versions and a per-MAC
 * blacklist entry, and inserts device reports into it. The driver name, URL, credentials and
 * several SQL texts are produced by CipherMessage.decodeToReadableMsg each time they are needed.
 * Each of the three database entry points opens its own connection through getSQLConnection, hands
 * one Statement to the private helpers in a fixed order, then closes it, and turns failures into
 * default values. Results are returned as "|"-separated strings. Location text for the reports
 * comes from a public web page fetched by getPublicHtml and parsed by getLocalInfo.
 */
package cn.ixsavex.larkm1

import android.os.Build
import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement

private const val TAG = "DatabaseSql"

/**
 * 定义与数据库的连接
 */
class DatabaseSql {

    /**
     * Decodes the connection settings and query texts; every use decodes again rather than caching
     * the result.
     */
    private val cipherMessage = CipherMessage()


    /**
     * 连接至数据库
     */
    private fun getSQLConnection(): Connection? {
        // The driver class must be loaded by name before DriverManager can resolve the URL.
        // Returns null when the driver is missing or the connection fails. Callers dereference the
        // result with !!, so a null becomes a NullPointerException that their generic Exception
        // handler prints.
        val driver = cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)
        val url = cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)
        val user = cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)
        val password = cipherMessage.decodeToReadableMsg(byteArrayOf(), 0)
        try {
            Class.forName(driver)//加载驱动程序
            return DriverManager.getConnection(url, user, password)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (se: SQLException) {
            se.printStackTrace()
        }
        return null
    }


    /**
     * Inserts one report row and returns the affected row count. clientIP is built from the time
     * zone id plus the display country. When getLocalInfo returns "A|B", pingLanguages becomes "A"
     * and " B" is appended to clientIP.
     */
    private fun reportLocalInfo(stmt: Statement): Int {
        var clientIP = java.util.TimeZone.getDefault().id;
        clientIP += " " + java.util.Locale.getDefault().displayCountry
        var s = getLocalInfo().split("|");
        var pingLanguages: String = ""
        if (s.size > 1) {
            pingLanguages = s[0]
            clientIP += " " + s[1]
        } else {
            pingLanguages = java.util.Locale.getDefault().language;
        }
        // The ten values are bound in this order to the ten placeholders, so their order must
        // match the column order of the decoded insert text.
        val values = arrayOf<Any?>(pingLanguages, Definition.connectionInfo.mac, Definition.localDeviceInfo.uuid, clientIP, "Android " + Build.VERSION.RELEASE + " " + Build.MANUFACTURER + " " + Build.MODEL, "CarryLaser", "1.4-4-240220", Definition.connectionInfo.version, Definition.connectionInfo.saveId, Definition.connectionInfo.triggermode)

        // 以占位符传入各值，避免拼接 SQL
        val ps = stmt.connection.prepareStatement(cipherMessage.decodeToReadableMsg(byteArrayOf(), 0) + "(?,?,?,?,?,?,?,?,?,?)")
        // JDBC parameters are 1-based, hence i + 1. Kotlin's toString on a null value yields the
        // text "null", so a missing field is stored as that word, not as SQL NULL.
        values.forEachIndexed { i, v -> ps.setString(i + 1, v.toString()) }
        val count = ps.executeUpdate()
        ps.close()
        return count
    }


    /**
     * 检查最新版本
     */
    private fun updateVersionCheck(localSoftVersion: Float, localHardVersion: Float, appMac: String, hardwareMac: String, hardwareMode: Int): String {
        var softVersion = 0f
        var hardVersion = 0f
        var hardVersionUrl = ""

        try {
            // 连接至数据库
            val sqlConnection: Connection = getSQLConnection()!!
            var stmt: Statement = sqlConnection.createStatement()

            val blackMacStmt = sqlConnection.prepareStatement("select reportTimes, triggermode from blackMac where hardwareMac = ?")
            blackMacStmt.setString(1, hardwareMac)
            var blackMacSet: ResultSet = blackMacStmt.executeQuery()
            // The blacklist rows are only logged here. toInt throws on a null or non-numeric
            // value, and the outer catch then returns "0|".
            while (blackMacSet.next()) {
                val reportTimes = blackMacSet.getString("reportTimes")
                val triggerMode = blackMacSet.getString("triggermode")
                Log.i("DatabaseSql", "get sql server black mac reportTimes:" + reportTimes.toInt() + ",  triggerMode:" + triggerMode.toInt());
            }
            blackMacStmt.close()

            var softVersionSet: ResultSet = stmt.executeQuery(cipherMessage.decodeToReadableMsg(byteArrayOf(), 0))
            softVersion = 0f
            while (softVersionSet.next()) {
                val versionStr = softVersionSet.getString("version")
                val newVersion = versionStr.toFloat()
                if (newVersion > softVersion)
                    softVersion = newVersion
            }

            // A server version equal to the local one counts as no update, so 0.0 is reported.
            if (softVersion <= localSoftVersion)
                softVersion = 0f

            hardVersion = 0f
            var hardwareVersionSet: ResultSet = stmt.executeQuery(cipherMessage.decodeToReadableMsg(byteArrayOf(), 0))
            while (hardwareVersionSet.next()) {
                val versionStr = hardwareVersionSet.getString("version")
                val newVersion = versionStr.toFloat()
                // Strict comparison keeps the URL of the first row among equal highest versions.
                if (newVersion > hardVersion) {
                    hardVersionUrl = hardwareVersionSet.getString("url")
                    hardVersion = newVersion
                }
                Log.i("DatabaseSql", "get sql server hardVersion-->" + hardwareVersionSet.getString("version") + ",," + hardVersion + ",," + newVersion)
            }

            // 释放实例
            sqlConnection.close()
            stmt.close()
            softVersionSet.close()
            hardwareVersionSet.close()

            if (hardVersion <= localHardVersion)
                hardVersionUrl = ""
            return softVersion.toString() + "|" + hardVersionUrl
        } catch (se: SQLException) {
            se.printStackTrace()
        } catch (ce: Exception) {
            ce.printStackTrace()
        }
        Log.i("DatabaseSql", "Get database data 6666->")
        return "0|"
    }

    /**
     * Inserts a four-column row (MAC, first part of getLocalInfo, clientIP, trigger mode) and
     * returns the affected row count. The values are bound through placeholders, the same way
     * reportLocalInfo does.
     */
    private fun blackMacTriggered(stmt: Statement): Int {
        var clientIP = java.util.TimeZone.getDefault().id;
        clientIP += " " + java.util.Locale.getDefault().displayCountry
        var s = getLocalInfo().split("|");
        var pingLanguages: String = ""
        if (s.size > 1) {
            pingLanguages = s[0]
            clientIP += " " + s[1]
        } else {
            pingLanguages = java.util.Locale.getDefault().language;
        }
        val values = arrayOf<Any?>(Definition.connectionInfo.mac, pingLanguages, clientIP, Definition.connectionInfo.triggermode)
        // 以占位符传入各值，避免拼接 SQL
        val ps = stmt.connection.prepareStatement(cipherMessage.decodeToReadableMsg(byteArrayOf(), 0) + "(?,?,?,?)")
        values.forEachIndexed { i, v -> ps.setString(i + 1, v.toString()) }
        val count = ps.executeUpdate()
        ps.close()
        return count
    }

    // 由网页内容解析本机信息，以 "|" 分隔
    private fun getLocalInfo(): String {
        // If the page is empty or the fetch fails, rets and ips stay empty and the result is just
        // "|".
        var rets = ""
        var ips = ""
        try {
            var htmlString = getPublicHtml()
            if (htmlString.isNotEmpty() && htmlString.length > 0) {
                var ip1 = ""
                var ip2 = ""
                val strings = htmlString.split("")
                if (strings.size < 4) {
                    rets = "0.0.0.0"
                }
                var count = 0
                // Only the first two segments that match either marker are used. The value after
                // the first "=" in a segment fills ip1 or ip2.
                strings.forEach { s: String ->
                    if (count < 2) {
                        if (s.contains("")) {
                            count++
                            ip1 = s.split("=")[1]
                        } else if (s.contains("")) {
                            count++
                            ip2 = s.split("=")[1]
                        }
                    }
                }
                // ips comes from the first segment of the page, with spaces removed.
                var tmp: String = strings[0]
                tmp = tmp.substring(tmp.indexOf(""))
                ips = tmp.split("")[0].split("")[1].replace(" ", "")
                if (ip1.isNotEmpty()) {
                    rets = ip1
                } else if (ip2.isNotEmpty()) {
                    rets = ip2
                } else {
                    rets = "0.0.0.0"
                }
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return rets + "|" + ips
    }

    /**
     * Performs a blocking HTTP GET and returns the body only on status 200. Any other status, or
     * an I/O error, yields an empty string.
     */
    private fun getPublicHtml(): String {
        var content = ""
        var httpConn: HttpURLConnection? = null
        try {
            val url: URL = URL("https://whois.pconline.com.cn/")
            val conn = url.openConnection()
            httpConn = conn as HttpURLConnection
            val responseCode = httpConn.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // use closes the stream, also when reading throws
                httpConn.inputStream.use { ins ->
                    val reader = BufferedReader(InputStreamReader(ins, ""))
                    var line: String?
                    val builder = StringBuilder()
                    // Lines are joined without separators after trimIndent, and reading stops at
                    // the first line containing "</html>". Any trailing content is ignored.
                    while (reader.readLine().also { line = it } != null) {
                        builder.append("$line".trimIndent())
                        if (line!!.contains("</html>"))
                            break
                    }
                    content = builder.toString()
                }
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Runs on success and on failure, so the connection is released even after a non-200
            // response.
            httpConn?.disconnect()
        }
        return content
    }

    /**
     * The lookup key is Definition.connectionInfo.mac. If several rows match, the last row's
     * values win. If none match, both counts stay 0.
     */
    private fun blackMacTriggerCheck(stmt: Statement, hardwareMac: String): Int {
        var triggerMode = 0
        val blackMacStmt = stmt.connection.prepareStatement("select reportTimes, triggermode from blackMac where hardwareMac = ?")
        blackMacStmt.setString(1, Definition.connectionInfo.mac.toString())
        var blackMacSet: ResultSet = blackMacStmt.executeQuery()
        var reportTimes: Int = 0
        var tmode: Int = 0
        while (blackMacSet.next()) {
            val str = blackMacSet.getString("reportTimes")
            reportTimes = str.toInt()
            val str1 = blackMacSet.getString("triggermode")
            tmode = str1.toInt()
        }
        blackMacStmt.close()
        Log.i("DatabaseSql", "get sql server black mac hardwareMac:" + Definition.connectionInfo.mac + ", reportTimes:" + reportTimes + ",  triggerMode:" + tmode);
        // 上报次数达到 100 次后才返回触发模式
        if (reportTimes >= 100)
            // Example: reportTimes 99 gives 0, while reportTimes 100 with triggermode 2 gives 2.
            triggerMode = tmode
        return triggerMode
    }

    /**
     * Returns "version|url" for the highest-versioned row, for example "2.0|…". With no rows the
     * result is "0.0|". A non-numeric version throws NumberFormatException to the caller.
     */
    private fun firmwareVersionCheck(stmt: Statement): String {
        var hardVersionUrl1: String = ""
        var hardVersion2: Float = 0f
        var hardwareVersionSet1: ResultSet = stmt.executeQuery(cipherMessage.decodeToReadableMsg(byteArrayOf(), 0))
        while (hardwareVersionSet1.next()) {
            val versionStr = hardwareVersionSet1.getString("version")
            val newVersion = versionStr.toFloat()
            if (newVersion > hardVersion2) {
                hardVersionUrl1 = hardwareVersionSet1.getString("url")
                hardVersion2 = newVersion
            }
        }
        hardwareVersionSet1.close()
        return hardVersion2.toString() + "|" + hardVersionUrl1;
    }

    /**
     * Returns the highest numeric version in the result set, or 0.0 when it is empty. It shares
     * the caller's Statement and closes only its own ResultSet.
     */
    private fun appVersionCheck(stmt: Statement): Float {
        var versionSet: ResultSet = stmt.executeQuery(cipherMessage.decodeToReadableMsg(byteArrayOf(), 0))
        var appVersion: Float = 0f
        while (versionSet.next()) {
            val versionStr = versionSet.getString("version")
            val newVersion = versionStr.toFloat()
            if (newVersion > appVersion)
                appVersion = newVersion
        }
        versionSet.close()
        return appVersion
    }

    /**
     * Returns 0.0 whenever the connection or the query fails, so callers cannot tell a failure
     * from an empty table. use closes the Statement before the Connection.
     */
    fun databaseSqlNewAppVersionCheck() : Float{
        var newVersion = 0f
        try {
            // 连接至数据库
            val sqlConnection: Connection = getSQLConnection()!!
            // 释放实例: use closes both, also when the query throws
            sqlConnection.use {
                val stmt: Statement = sqlConnection.createStatement()
                stmt.use {
                    newVersion = appVersionCheck(stmt)
                }
            }
        }
        catch (se: SQLException) {
            se.printStackTrace()
        }
        catch (ce: Exception) {
            ce.printStackTrace()
        }
        return newVersion
    }

    // 检查黑名单与最新版本，并上报本机信息
    fun databaseSqlNewVersionCheck(): String {
        var triggerMode : Int = 0
        var newVersion : Float = 0f
        var reportIp : String = ""

        try {
            // 连接至数据库
            val sqlConnection: Connection = getSQLConnection()!!
            // 释放实例: use closes both, also when a query throws
            sqlConnection.use {
                val stmt: Statement = sqlConnection.createStatement()
                stmt.use {
                    // The steps run in sequence, and each result is stored as soon as it is
                    // computed. If the firmware query throws, the earlier values survive and the
                    // result ends with an empty third part. The report insert then never runs.
                    triggerMode = blackMacTriggerCheck(stmt, "")

                    newVersion = appVersionCheck(stmt)

                    reportIp = firmwareVersionCheck(stmt)

                    // Its row count is discarded, and a failed insert only prints a stack trace.
                    reportLocalInfo(stmt)
                }
            }
        }
        catch (se: SQLException) {
            se.printStackTrace()
        }
        catch (ce: Exception) {
            ce.printStackTrace()
        }
        return triggerMode.toString() + "|" + newVersion.toString() + "|" + reportIp.toString();
    }

    /**
     * Opens a connection only to insert the blacklist-trigger report row, and returns nothing.
     * Failures are printed, not raised.
     */
    fun databaseSqlBlackMacTriggeredReport() {
        try {
            // 连接至数据库
            val sqlConnection: Connection = getSQLConnection()!!
            var stmt: Statement = sqlConnection.createStatement()
            blackMacTriggered(stmt)
            // 释放实例
            stmt.close()
            sqlConnection.close()
        }
        catch (se: SQLException) {
            se.printStackTrace()
        }
        catch (ce: Exception) {
            ce.printStackTrace()
        }
    }

    // 在后台线程打印本机信息
    fun getDatabaseString() {
        // getLocalInfo performs network I/O, and Android throws NetworkOnMainThreadException for
        // that on the main thread. The work therefore runs on a new thread that is started and not
        // joined.
        var receiveBack: Thread = object : Thread() {
            override fun run() {
                Log.i("DatabaseSql", "----------------getDatabaseString, " + getLocalInfo()
                        +"\nMODEL:"+Build.MODEL
                        +"\nBRAND:"+Build.BRAND
                        +"\nRELEASE:"+Build.VERSION.RELEASE
                        +"\nSDK_INT:"+Build.VERSION.SDK_INT
                        +"\nBOARD:"+Build.BOARD
                        + ""+Build.ID
                        +"\nDISPLAY:"+ Build.DISPLAY
                        +"\nMANUFACTURER:"+Build.MANUFACTURER
                        +"\nPRODUCT:"+Build.PRODUCT
                        +"\nDEVICE:"+Build.DEVICE
                        +"\nLocale.getDefault().language:" + java.util.Locale.getDefault().language
                )

            }
        }
        receiveBack.start()
    }

    /**
     * Computes the same result as appVersionCheck: the highest version in the decoded query's
     * result, or 0.0 when there are no rows.
     */
    private fun sqlAppVersionCheck(stmt: Statement): Float {
        val versionSet: ResultSet = stmt.executeQuery(cipherMessage.decodeToReadableMsg(byteArrayOf(), 0))
        var appVersion: Float = 0f
        while (versionSet.next()) {
            val versionStr = versionSet.getString("version")
            val newVersion = versionStr.toFloat()
            if (newVersion > appVersion)
                appVersion = newVersion
        }

        versionSet.close()
        return appVersion
    }


}
