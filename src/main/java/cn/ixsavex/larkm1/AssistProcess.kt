/*
 * Reads and writes the shared print, timing and background-state fields kept in Definition, and
 * formats times and file names. Upload timing relies on call order. assistSetPauseTime records
 * when a pause began, and assistSetResumeTime turns it into a held period. The next
 * assistSetUploadTimeByProgress then adds that period to the start time before computing run,
 * total and remaining times. Timestamps are epoch milliseconds masked to their low 28 bits, so
 * they fit a non-negative Int.
 */
package cn.ixsavex.larkm1

import java.util.Calendar
import java.util.TimeZone

private const val TAG = "AssistProcess"

class AssistProcess {

    /**
     * Also clears printReadFileOk, which assistProcessResetNewPrint keeps. Both set printCodeType
     * back to 2.
     */
    fun assistResetPrintRepeatTime() {
        Definition.printNewCodeOk = false
        Definition.printNewUploadOk = false
        Definition.printReadFileOk = false
        Definition.printRepeatTime = 0
        Definition.printCodeType = 2
    }

    fun assistProcessResetNewPrint() {
        Definition.printNewCodeOk = false
        Definition.printNewUploadOk = false
        Definition.printRepeatTime = 0
        Definition.printCodeType = 2
    }

    fun assistProcessResetLastPrint() {
    }

    fun assistSetUploadTimeByProgress(progress: Int) {
        // A progress of 0 or below changes nothing, which also keeps the division below from
        // dividing by zero.
        if (progress > 0) {
            if (Definition.uploadTimeHoldPeriod > 0) {
                // Moving the start forward by the paused span removes that span from elapsed time.
                // Zeroing the period stops it being added twice.
                Definition.uploadTimeStart += Definition.uploadTimeHoldPeriod
                Definition.uploadTimeHoldPeriod = 0
            }
            val timeCurrent = (System.currentTimeMillis() and 0x0FFFFFFF).toInt()
            val timeDiff = timeCurrent - Definition.uploadTimeStart
            // progress is given in units of 1/10000
            val progressF = progress.toFloat() / 10000
            // With diff 60000 ms and progress 2500, progressF is 0.25 and the total is 240000,
            // giving run 01:00, total 04:00 and remaining 03:00. Above 10000 the total equals the
            // elapsed time, so remaining shows 00:00.
            val timeTotal = if (progressF > 1.0F) timeDiff else (timeDiff / progressF).toInt()
            Definition.msgRunTime = assistTimeFormatter(timeDiff)
            Definition.msgTotalTime = assistTimeFormatter(timeTotal)
            Definition.msgRemainTime = assistTimeFormatter(timeTotal - timeDiff)
        }
    }

    fun assistSetPauseTime() {
        Definition.uploadTimeHoldStart = (System.currentTimeMillis() and 0x0FFFFFFF).toInt()
        Definition.uploadTimeHoldPeriod = 0
    }

    fun assistSetResumeTime() {
        val timeCurrent = (System.currentTimeMillis() and 0x0FFFFFFF).toInt()
        Definition.uploadTimeHoldPeriod = timeCurrent - Definition.uploadTimeHoldStart
        Definition.uploadTimeHoldStart = 0
    }

    /**
     * Truncates to whole seconds and prints MM:SS under an hour, HH:MM:SS from an hour on.
     * Anything below one second, negatives included, gives 00:00. For example, 65000 gives 01:05
     * and 3725000 gives 01:02:05.
     */
    fun assistTimeFormatter(timeIn: Int): String {
        val intStr = (timeIn / 1000).toString()
        if (intStr.toInt() < 1)
            return "00:00"
        else if (Integer.valueOf(intStr) < 60)
            return "00:" + if (Integer.valueOf(intStr) < 10) "0$intStr" else intStr
        else {
            val timeMin = Integer.valueOf(intStr) / 60
            val timeSec = Integer.valueOf(intStr) % 60
            if (timeMin < 60)
                return "" + (if (timeMin < 10) "0$timeMin" else timeMin) + ":" + if (timeSec < 10) "0$timeSec" else timeSec
            else {
                val timeHour = timeMin / 60
                val timeMinLeft = timeMin % 60
                return "" + (if (timeHour < 10) "0$timeHour" else timeHour) + ":" +
                        (if (timeMinLeft < 10) "0$timeMinLeft" else timeMinLeft) + ":" +
                        (if (timeSec < 10) "0$timeSec" else timeSec)
            }
        }
    }

    private fun timeGetInFormat(timeIn: Int): String {
        return if (timeIn < 10) "0$timeIn" else timeIn.toString()
    }

    /**
     * Produces yyMMddHHmmss, with the 24-hour field, e.g. "140509" at 14:05:09.
     */
    fun assistGetFileName(): String {
        val cal = Calendar.getInstance(TimeZone.getDefault())
        val timeYear = timeGetInFormat(cal.get(Calendar.YEAR) - 2000)
        // Calendar.MONTH counts from 0, hence the +1. The year becomes two digits by subtracting
        // 2000.
        val timeMon = timeGetInFormat(cal.get(Calendar.MONTH) + 1)
        val timeDay = timeGetInFormat(cal.get(Calendar.DATE))
        val timeHur = timeGetInFormat(cal.get(Calendar.HOUR_OF_DAY))
        val timeMin = timeGetInFormat(cal.get(Calendar.MINUTE))
        val timeSec = timeGetInFormat(cal.get(Calendar.SECOND))
        return "$timeYear$timeMon$timeDay$timeHur$timeMin$timeSec"
    }

    fun assistActivityOnPause() {
        // Neither lifecycle hook changes a value of 3. Otherwise pause sets 2 and clears the
        // counter, and resume sets 1.
        if (Definition.runInBackGround != 3) {
            Definition.prepareInBackGroundCounter = 0
            Definition.runInBackGround = 2
        }
    }

    fun assistActivityOnResume() {
        if (Definition.runInBackGround != 3)
            Definition.runInBackGround = 1
    }

}
