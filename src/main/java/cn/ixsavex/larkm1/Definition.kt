/*
 * Holds the app's shared constants and global mutable state in one companion object, read and
 * written directly as Definition.NAME from elsewhere. Integer codes name connection and job
 * states, device command values, activity request and result codes, and image modes. String
 * constants tag messages sent toward a service or back to an activity. Mutable fields carry
 * connection flags, counters, current settings and lists that several screens share, so a value
 * written by one caller is exactly what the next reader sees, with no ordering enforced here.
 */
package cn.ixsavex.larkm1

import android.graphics.Point
import android.graphics.PointF
import android.os.Environment
import java.io.File
import java.text.DecimalFormat

private const val TAG = "ImageActivity"

/**
 * Only the companion has members; const vals are copied into callers at compile time, while the
 * vars and non-const vals are created once, when the companion is first touched.
 */
class Definition {
    companion object {
        const val APP_NAME = "CarryLaser"
        const val APP_BUILD_VERSION = "240220"
        const val APP_SUB_VERSION = "Beta.15"
        const val APP_BETA_VERSION = false
        const val COMPANY_NAME = "ACMELASER"
        const val COMPANY_WEBSITE = "http://www.laser-maker.example"

        const val WIFI_RX_BUFFER_SIZE = 1472
        var factorySettingsMode = true

        var prepareInBackGroundCounter = 0
        var espSettingsReceiveCounter = 0

        var udpConnectOk = false
        var connectionWeak = 0
        var connectNewStarted = false
        var systemState = 0
        /**
         * These values match RUN_IN_ACTIVITY, RUN_PREPARE_INTO_BACKGROUND and
         * RUN_DID_IN_BACKGROUND further down; the start value 1 is RUN_IN_ACTIVITY.
         */
        var runInBackGround = 1         //1(0之后开始)-Run in Activity",2-Started into background",3-Run in Background",
        var runBackInActivity = false   //从Service回到View按钮启动
        const val HARDWARE_BLACK_MAC_TRIGGER_TIME = 100
        const val DATA_CORRECT_IN_SECTOR_ONE = true

        /**
         * printCodeType further down starts at PRINT_TYPE_NEW (2).
         */
        const val PRINT_TYPE_NONE = 0
        const val PRINT_TYPE_LAST = 1
        const val PRINT_TYPE_NEW = 2
        const val PRINT_TYPE_MONITOR = 3
        var printReadFileOk = false
        var printNewUploadOk = false
        var printNewCodeOk = false
        var printRepeatTime = 0
        var uploadTimeStart = 0
        var uploadTimeHoldStart = 0
        var uploadTimeHoldPeriod = 0

        var vibratorEnable = false

        const val MACHINE_ESP32_MODLE_FIRST = 0x00
        const val MACHINE_LARKM1_V1_220629 = 0x01           //V1激光
        const val MACHINE_LARKM1_V2_XXXXXX = 0x02
        const val MACHINE_VERSION_V14F = 1.40f        //设备的版本号主版本号.子版本号2位（0-4）
        /**
         * Starts at 0, which equals MACHINE_ESP32_MODLE_FIRST.
         */
        var machineType = 0

        /**
         * State codes are grouped by tens: upload states 1 to 6, print states 11 to 16, home
         * states 21 to 25, and 30 and 31 for the last two. Every value is distinct, and
         * systemState above starts at 0, which is STATE_IDLE.
         */
        const val STATE_IDLE = 0
        const val STATE_UPLOAD = 1
        const val STATE_UPLOAD_PREPARE = 2
        const val STATE_UPLOAD_RUN = 3
        const val STATE_UPLOAD_HOLD = 4
        const val STATE_UPLOAD_SUCCESS = 5
        const val STATE_UPLOAD_FAIL = 6
        const val STATE_PRINT = 11
        const val STATE_PRINT_PREPARE = 12
        const val STATE_PRINT_RUN = 13
        const val STATE_PRINT_HOLD = 14
        const val STATE_PRINT_FALLEN = 15
        const val STATE_PRINT_RANGE = 16
        const val STATE_HOME = 21
        const val STATE_HOME_SETTING = 22
        const val STATE_HOME_BACK_USER = 23
        const val STATE_HOME_BACK_FACTORY = 24
        const val STATE_HOME_BACK_OK = 25
        const val STATE_CODE_CONVERT = 30
        const val STATE_FACTORY_SETTINGS = 31

        const val MAIN_CONTROL_WORKING_TYPE_NONE = 0
        const val MAIN_CONTROL_WORKING_TYPE_UPLOAD = 1
        const val MAIN_CONTROL_WORKING_TYPE_PRINT = 2
        const val MAIN_CONTROL_WORKING_TYPE_RANGE = 3
        const val MAIN_CONTROL_WORKING_TYPE_MONITOR = 4
        var mainControlWorkingType = MAIN_CONTROL_WORKING_TYPE_NONE

        //Begin***** Client and Esp32 Interaction
        const val CLIENT_UDP = 1
        /**
         * These command codes are Int, not Byte, and each fits in one unsigned byte; those at 0x80
         * or above turn negative under toByte(), for example 0xB0.toByte() is -80, so a received
         * byte must be masked with 0xFF before comparing it to these values.
         */
        const val DEF_RT_CMD_RESET = 0xB0
        const val DEF_RT_CMD_REPORT = 0xB1
        const val DEF_RT_CMD_PRINT_PAUSE = 0xB4
        const val DEF_RT_CMD_PRINT_RESUME = 0xB5
        const val DEF_RT_CMD_PRINT_STOP = 0xB6
        const val DEF_RT_CMD_UPLOAD_END = 0xBA
        const val DEF_RT_CMD_UPLOAD_HOLD = 0xBB
        const val DEF_RT_CMD_UPLOAD_RESUME = 0xBC
        const val DEF_RT_CMD_UPLOAD_CANCEL = 0xBD
        const val DEF_RT_CMD_STOP_SET_HOME = 0x8A
        const val DEF_CMD_UPLOAD_START = 0xC8
        const val DEF_CMD_REPORT_FILE_INFO = 0xD2
        const val DEF_CMD_RANGE_FILE_START = 0xD4
        const val DEF_CMD_RANGE_NEW_START = 0xD6
        const val DEF_CMD_PRINT_START = 0xDC
        const val DEF_CMD_SET_DIR = 0xF0
        const val DEF_CMD_SET_COVER_OFF = 0xF3
        const val DEF_CMD_SET_COVER_ON = 0xF2
        const val DEF_CMD_SET_USER_HOME = 0xF4
        const val DEF_CMD_SET_GO_HOME = 0xF5
        const val DEF_CMD_SET_FACTORY_HOME = 0xF8
        const val DEF_CMD_SET_QUAD_CORRECT = 0xF9
        const val DEF_CMD_OTA_START = 0x6F

        /**
         * One shared mutable list; callers add to and read this single instance, and reassigning
         * the var swaps it for every later reader.
         */
        var deviceComingList = ArrayList<ComingItem>()
        var localDeviceInfo = LocalItem("", "", -1)
        var connectionInfo = ConnectionItem("", "", 0f, "", "", "", "", 0)

        var lastFileRate = 0
        var lastFileLaser = 0
        var otaProgressPercent = 0
        //Service Begin------------------------------------------------------------------------
        const val TO_SERVICE_CONNECT_START = "ConnectStart"
        const val TO_SERVICE_SET_NEW_HOME = "SetNewHome"
        const val TO_SERVICE_STOP_NEW_HOME = "StopNewHome"
        const val TO_SERVICE_SET_GO_HOME = "SetGoHome"
        const val TO_SERVICE_REQUEST_FILE_INFO = "RequestFileInfo"
        const val TO_SERVICE_CONNECT_CONFIRM = "ConnectConfirm"
        const val TO_SERVICE_CONNECT_STOP = "ConnectStop"
        const val TO_SERVICE_OTA_START = "OtaStart"
        const val TO_SERVICE_PRINT_PAUSE = "PrintPause"
        const val TO_SERVICE_PRINT_RESUME = "PrintResume"
        const val TO_SERVICE_PRINT_STOP = "PrintStop"
        const val TO_SERVICE_SEND_TO_WIFI = "SendToWifi"
        const val TO_SERVICE_UPDATE_CHECK_FROM_MAIN = "UpdateCheckFromMain"
        const val TO_SERVICE_UPDATE_CHECK_FROM_HOME = "UpdateCheckFromHome"
        const val TO_SERVICE_BACK_TO_ACTIVITY = "ToServiceBackToActivity"
        const val TO_SERVICE_FACTORY_SET_HOME = "FactorySetHome"
        const val TO_SERVICE_FACTORY_SET_STOP = "FactorySetStop"
        const val TO_SERVICE_FACTORY_QUAD_REQUEST = "FactoryQuadRequest"
        const val TO_SERVICE_FACTORY_QUAD_CORRECT = "FactoryQuadCorrect"
        const val TO_SERVICE_SET_IMAGE_DIR = "SetImageDir"
        const val TO_SERVICE_SET_COVER_OFF = "SetCoverOff"
        const val TO_SERVICE_SET_COVER_ON = "SetCoverOn"

        //Activity Begin-----------------------------------------------------------------------
        const val TO_ACTIVITY_NEW_VERSION = "NewVersion"
        const val TO_ACTIVITY_NEW_APP_VERSION = "NewAppVersion"
        const val TO_ACTIVITY_CONNECT_OK = "ConnectOk"
        const val TO_ACTIVITY_DISCONNECT_OK = "DisconnectOk"
        const val TO_ACTIVITY_OFFLINE_WARNING = "OfflineWarning"
        const val TO_ACTIVITY_CONNECTION_UNSTABLE_WARNING = "ConnUnstableWarning"
        const val TO_ACTIVITY_CONNECTION_NO_RESPOND = "ConnectionNoRespond"
        const val TO_ACTIVITY_CODE_OK = "ToCodeOk"
        const val TO_ACTIVITY_CODE_FAIL = "ToCodeFail"
        const val TO_ACTIVITY_OTA_PROGRESS = "OtaProgress"
        const val TO_ACTIVITY_UPLOAD_OK = "UploadOk"
        const val TO_ACTIVITY_UPLOAD_FAIL = "UploadFail"
        const val TO_ACTIVITY_UPLOAD_CANCEL = "UploadCancel"
        const val TO_ACTIVITY_PRINT_START_OK = "PrintStartOk"
        const val TO_ACTIVITY_PRINT_START_FAIL = "PrintStartFail"
        const val TO_ACTIVITY_PRINT_PAUSE_OK = "PrintPauseOk"
        const val TO_ACTIVITY_PRINT_RESUME_OK = "PrintResumeOk"
        const val TO_ACTIVITY_PRINT_END_OK = "PrintEndOk"
        const val TO_ACTIVITY_PRINT_NO_COVER = "PrintNoCover"
        const val TO_ACTIVITY_RANGE_START_OK = "RangeStartOk"
        const val TO_ACTIVITY_RANGE_STOP_OK = "RangeStopOk"
        const val TO_ACTIVITY_PRINT_STOP_OK = "PrintStopOk"
        const val TO_ACTIVITY_UPDATE_HOME_VIEW = "ViewHomeUpdate"
        const val TO_ACTIVITY_UPDATE_PRINT_VIEW = "ViewPrintUpdate"
        const val TO_ACTIVITY_INPUT_OK = "InputOk"
        const val TO_ACTIVITY_INPUT_FAIL = "InputFail"
        const val TO_ACTIVITY_DISCONNECT_BY_DEVICE = "DisconnectByDevice"
        const val TO_ACTIVITY_DEVICE_COMING = "DeviceComing"
        const val TO_ACTIVITY_FACTORY_QUAD_DATA = "QuadDataIn"
        const val TO_ACTIVITY_WIFI_OK = "WifiOK"
        const val TO_ACTIVITY_WIFI_FAIL = "WifiFail"
        const val TO_ACTIVITY_WIFI_ERROR = "WifiError"
        const val TO_ACTIVITY_PRINT_LAST_FILE_OK = "PrintLastFileOK"
        const val TO_ACTIVITY_PRINT_LAST_FILE_ERROR = "PrintLastFileError"
        const val TO_ACTIVITY_BACK_DEFAULT_HOME = "BackDefaultHome"
        const val TO_ACTIVITY_BACK_USER_HOME = "BackUserHome"
        const val TO_ACTIVITY_UPLOAD_READY = "UploadReady"
        const val TO_ACTIVITY_CONVERT_OK = "ConvertOk"
        /**
         * Carries the INNER_MSG prefix but shares one string space with the TO_ACTIVITY tags, and
         * its value differs from all of them.
         */
        const val INNER_MSG_CONVERT_FAIL = "ConvertFail"
        //End***** Client and Esp32 Interaction

        var connectedStatusSync = true
        var espSettingsInfo = EspSettingsItem(0, "","","",0,0,0,0)


        const val SECURITY_VIEW_NEW = 1
        const val SECURITY_VIEW_RESET = 2
        const val SECURITY_VIEW_INPUT = 3

        /**
         * Pads to at least three integer digits and always two fraction digits, rounding half-even
         * by default: 3.14159 gives "003.14" and 1234.5 gives "1234.50". Both formatters take the
         * default locale's symbols, so the separator may be a comma, and a DecimalFormat instance
         * is not synchronized, so calls from several threads at once need outside locking.
         */
        val textDecimalFormat = DecimalFormat("#000.00")
        /**
         * At least one integer digit and always two fraction digits: 0.5 gives "0.50" and 7.1
         * gives "7.10".
         */
        val dataValueDecimalFormat = DecimalFormat("0.00")


        const val PERMISSIONS_REQUEST_ALBUM = 1
        const val PERMISSIONS_REQUEST_CAMERA = 2
        const val REQUEST_ACTIVITY_HOME = 1
        const val REQUEST_ACTIVITY_NEW = 2
        const val REQUEST_ACTIVITY_EDIT = 3
        const val REQUEST_ACTIVITY_MODE = 4
        const val REQUEST_ACTIVITY_PREPARE = 5
        const val REQUEST_ACTIVITY_PRINT = 6
        const val REQUEST_ACTIVITY_AGREEMENT = 7
        const val REQUEST_ACTIVITY_CALIBRATE = 8
        const val REQUEST_ACTIVITY_IMAGE = 31
        const val REQUEST_ACTIVITY_SETTINGS = 32
        const val REQUEST_ACTIVITY_EDITING = 33

        const val REQUEST_ACTIVITY_ALBUM = 21
        const val REQUEST_ACTIVITY_CAMERA = 22

        /**
         * Numbering starts at 1, so if these are passed to setResult they stay apart from
         * Activity.RESULT_CANCELED (0) and RESULT_OK (-1).
         */
        const val RESULT_ACTIVITY_HOME = 1
        const val RESULT_ACTIVITY_NEW = 2
        const val RESULT_ACTIVITY_EDIT = 3
        const val RESULT_ACTIVITY_MODE = 4
        const val RESULT_ACTIVITY_PREPARE = 5
        const val RESULT_ACTIVITY_PRINT = 6
        const val RESULT_ACTIVITY_IMAGE = 7
        const val RESULT_ACTIVITY_SETTINGS = 8

        const val ON_ACTIVITY_RESPOND_IMAGE = 2
        const val ON_ACTIVITY_RESPOND_MAIN = 11
        const val ON_ACTIVITY_RESPOND_HOME = 12
        const val ON_ACTIVITY_RESPOND_NEW = 13
        const val ON_ACTIVITY_RESPOND_EDIT = 14
        const val ON_ACTIVITY_RESPOND_MODE = 15
        const val ON_ACTIVITY_RESPOND_PREPARE = 16
        const val ON_ACTIVITY_RESPOND_PRINT = 17

        /**
         * The values runInBackGround takes, per its comment above.
         */
        const val RUN_IN_ACTIVITY = 1
        const val RUN_PREPARE_INTO_BACKGROUND = 2
        const val RUN_DID_IN_BACKGROUND = 3

        const val SET_PROGRESSBAR_INDETERMINATE_ON = -1
        const val SET_PROGRESSBAR_INDETERMINATE_OFF = 10001

        const val UPDATE_APP_VERSION_AUTO_CHECK = -11
        const val UPDATE_APP_VERSION_USER_CHECK = -12
        const val SEND_CONTROL_IMMEDIATELY = 1
        const val SEND_CONTROL_APPEND = 2

        const val LANGUAGE_ENG = 1
        const val LANGUAGE_CHS = 2
        const val LANGUAGE_CHT = 3

        /**
         * Two numbering groups, 1 to 5 and 11 to 12.
         */
        const val IMAGE_MODE_LINE_GRAY = 1
        const val IMAGE_MODE_LINE_BINARY = 2
        const val IMAGE_MODE_POINT_GRAY = 3
        const val IMAGE_MODE_POINT_BINARY = 4
        const val IMAGE_MODE_LINE_CONTOURS = 5
        const val IMAGE_MODE_GRAY = 11
        const val IMAGE_MODE_BINARY = 12

        const val IMAGE_DIR_VERTICAL = 0
        const val IMAGE_DIR_INVERTED = 1
        const val IMAGE_DIR_NORMAL = 2
        const val IMAGE_DIR_HORIZONTAL = 3
        var imageDirState = IMAGE_DIR_VERTICAL

        /**
         * Values 0, 1 and 3 are the only cover states named here.
         */
        const val SAFETY_COVER_OFF = 0
        const val SAFETY_COVER_NONE = 1
        const val SAFETY_COVER_OK = 3
        var safetyCoverState = SAFETY_COVER_OFF

        const val RESPONSE_OK = "ok"
        const val RESPONSE_ERROR = "error"
        /**
         * The backslash escapes Kotlin's string template, so the stored text is a literal dollar
         * sign followed by X.
         */
        const val MAIN_CMD_UNLOCK = "\$X"
        const val MAIN_CMD_RESTORE_GRBL = "(RST=G)"
        const val MAIN_CMD_RESTORE_ALL = "(RST=A)"
        /**
         * Starts at -1.0f, a negative value that stays until a real version is stored.
         */
        var newAppVersion = -1.0f

        /**
         * Declared val, so the list reference is fixed; callers change the contents in place with
         * calls such as clear() and add(), and every holder of the reference sees the change.
         */
        val imageToCodePosList = ArrayList<ImageToCodeItem>()
        val imageToCodeRangeList = ArrayList<ImageToCodeItem>()

        var securityEnterOk = false

        var msgRunTime = ""
        var msgTotalTime = ""
        var msgRemainTime = ""

        var securityCode = ""
        var imageLineIntervalBinary = 10f

        const val MarginOverTravel = 2f     //安全边长
        const val DEFAULT_PREPARE_SIZE = 50f
        const val DEFAULT_MECHANICAL_MAX_SIZE = 1000
        const val DEFAULT_MIN_SIZE = 500
        const val DEFAULT_MAX_SIZE = 10000

        const val DEFAULT_MIN_TIME = 1
        const val DEFAULT_MAX_TIME = 200

        /**
         * Each MIN, PREPARE and MAX group keeps min ≤ prepare ≤ max: 100 ≤ 1000 ≤ 3000 for rate, 1
         * ≤ 5 ≤ 15 for DPM and 1 ≤ 1 ≤ 100 for spindle. Keep that order when changing one, or a
         * prepared default would start outside its own limits.
         */
        const val DEFAULT_MIN_RATE = 100
        const val DEFAULT_PREPARE_RATE = 1000
        const val DEFAULT_MAX_RATE = 3000

        const val DEFAULT_MIN_DPM = 1
        const val DEFAULT_PREPARE_DPM = 5
        const val DEFAULT_MAX_DPM = 15
        const val LASER_INTERVAL_FOR_GRAY = 1

        const val DEFAULT_MIN_SPINDLE = 1
        const val DEFAULT_PREPARE_SPINDLE = 1
        const val DEFAULT_MAX_SPINDLE = 100

        var settingsMinGraySpindle = 0
        const val DEFAULT_PREPARE_TIME = 1

        /**
         * The low-laser default of 5 sits under its cap of 80, and settingsLowLaserValue starts
         * from it.
         */
        const val DEFAULT_LOW_LASER = 5
        const val DEFAULT_MAX_LOW_LASER = 80


        //用于临时保存应用设置参数
        var settingsLowLaserValue = DEFAULT_LOW_LASER
        var settingsOutputRepeat = 1
        var settingsMechanicalMaxSize = PointF(100f,100f)
        var settingsOutputStartPos = PointF(0.5f,0.5f)
        var settingsMaxGraySpindle = 1000
        var settingsMainWindow = Point(500,500)
        //End****************************************************************************************
        //Begin****************************参数定义******************************************

        //共用区
        var printCodeType = PRINT_TYPE_NEW
        var printCodeName = ""
        /**
         * VIEW_PAGE_HOME is declared on the next line, yet the field starts at 1, because a const
         * val is inlined at compile time.
         */
        var homeViewPage = VIEW_PAGE_HOME
        const val VIEW_PAGE_HOME = 1
        const val VIEW_PAGE_MODE = 4
        const val VIEW_PAGE_PRINT = 6

        var imageColorParams = ImageColorItem(1.0f,0, 0,0)

        //传送定义
        var printOutParams = PrintOutItem("",0,false,1000,1,0,0,0, PointF(20f,20f))

        /**
         * Fixed list reference with mutable contents, shared by all callers like the image-to-code
         * lists.
         */
        val editTextList = ArrayList<TextInImageItem>()

        /**
         * Computed once, when the companion is first initialized, as the external storage root
         * path plus "/picture_in.jpg"; touching any non-const member of Definition runs this call,
         * and a later change of that root is not reflected.
         */
        val fileCameraSavePath = File(
            Environment.getExternalStorageDirectory().path+"/picture_in.jpg")

        /**
         * Two 2×2 tables indexed [0..1][0..1], with every entry starting at 0f; the var lets
         * callers swap in a whole new table, while code holding the old array keeps reading its
         * old values.
         */
        var factoryQuadCorrectX = Array(2) { FloatArray(2) }
        var factoryQuadCorrectY = Array(2) { FloatArray(2) }
        //End****************************参数定义******************************************
    }
}
