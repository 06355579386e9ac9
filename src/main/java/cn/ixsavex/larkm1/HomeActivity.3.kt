package cn.ixsavex.larkm1

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File

class HomeActivity : AppCompatActivity() {
    private var progressBarBottom: ProgressBar? = null

    private var textViewConnection : TextView?= null
    private var buttonNavigateBack : Button? = null

    private var buttonNavigateOption : Button? = null

    // 起始页页面
    private var imageView: ImageView? = null
    internal var buttonModeSelect: Button? = null     // 模式系列菜单按钮
    private var linearLayoutHomePage: LinearLayout? = null

    // 起始页页按钮级参数 buttonNew
    private var buttonNew: Button? = null
    private var progressBarTop: ProgressBar? = null
    private var buttonLast: Button? = null
    private var buttonFactory: Button? = null
    private var buttonQuad: Button? = null

    // 模式选择页面
    private var buttonModeOk: Button? = null

    internal var textViewModeInfo: TextView? = null
    private var imageViewMode: ImageView? = null

    private var linearLayoutModePage: LinearLayout? = null
    private var seekBarModeBrightness: SeekBar? = null
    private var seekBarModeContrast: SeekBar? = null
    private var seekBarModeWhiteClip: SeekBar? = null
    private var seekBarModeWhiteness: SeekBar? = null
    private var textViewModeBrightness: TextView? = null   // 亮度
    private var textViewModeContrast: TextView? = null     // 对比度
    private var textViewModeWhiteClip: TextView? = null    // 下临界
    private var textViewModeWhiteness: TextView? = null    // 白度

    internal lateinit var imageModeNameList: List<String>
    internal lateinit var imageService: ImageAidlInterface

    internal lateinit var filePathImageFinal: File
    internal lateinit var filePathImageEdited: File

    // 图片打印页面
    private var linearLayoutPrintPage: LinearLayout? = null
    private var linearLayoutPrintTime: LinearLayout? = null
    private var linearLayoutPrintInfo: LinearLayout? = null
    private var textViewPrintMain: TextView? = null
    private var textViewPrintProgress: TextView? = null
    private var textViewPrintTimeRun: TextView? = null
    private var textViewPrintTimeEstimated: TextView? = null
    private var textViewPrintInfoMode: TextView? = null
    private var textViewPrintInfoSize: TextView? = null
    private var textViewPrintInfoDpm: TextView? = null
    private var textViewPrintInfoRate: TextView? = null
    private var textViewPrintInfoLaser: TextView? = null

    internal var imageViewPrintPreview: ImageView? = null
    private var buttonPrintStart : Button? = null
    private var buttonPrintPause : Button? = null

    /**
     * Looks up every view on the home, mode and print pages and wires their listeners.
     * findViewById only finds these views once the layout has been set on this activity. Without
     * that, the !! uses below throw.
     */
    private fun homePageUiInit() {
        // 设定起始页面，包括了菜单标题栏和起始页面以及模式选择层的页面
        imageView = findViewById(R.id.imageView_home_logo)

        buttonNavigateBack = findViewById(R.id.button_home_back)
        buttonNavigateOption = findViewById(R.id.button_home_option)
        textViewConnection =  findViewById(R.id.textView_home_connection)
        // Called right after textViewConnection is assigned, so the connection text is set as the
        // page opens.
        homeConnectTopMsgUpdate()

        buttonNavigateBack?.setOnClickListener {
        }
        buttonNavigateOption?.setOnClickListener {
            // 暂定为系列初始化调校界面的跳转
            if (!(Definition.deviceConnectStatus)) return@setOnClickListener
            val intent = Intent(this, OptionMenuActivity::class.java)
            startActivity(intent)
        }

        progressBarTop =  findViewById(R.id.progressBar_home_top)
        progressBarBottom = findViewById(R.id.progressBar_home_bottom)

        // Both bars start full, with 10000 as the scale for 100%.
        progressBarTop!!.max = 10000
        progressBarTop!!.progress = 10000

        progressBarBottom!!.max = 10000
        progressBarBottom!!.progress = 10000

        buttonModeSelect = findViewById(R.id.button_mode_select)
        buttonModeOk = findViewById(R.id.button_mode_ok)
        buttonNew = findViewById(R.id.button_home_new)
        buttonLast = findViewById(R.id.button_home_last)
        buttonFactory = findViewById(R.id.button_home_factory)
        buttonQuad = findViewById(R.id.button_home_quad)
        linearLayoutHomePage = findViewById(R.id.linearLayout_home_page)

        buttonNew?.setOnClickListener {
            if (!(Definition.deviceConnectStatus)) return@setOnClickListener
        }

        buttonLast?.setOnClickListener {
            if (!(Definition.deviceConnectStatus)) return@setOnClickListener
            fileSelectLast()
        }

        // Visibility is read once here, so a later change to factorySettingsMode does not show or
        // hide these buttons.
        buttonFactory?.visibility = if (Definition.factorySettingsMode) View.VISIBLE else View.GONE
        buttonFactory?.setOnClickListener {
            if (!(Definition.deviceConnectStatus)) return@setOnClickListener
            // filePathImageFinal is lateinit, so it must be assigned before this button can be
            // pressed.
            factorySettingsPrint(filePathImageFinal.toString())
        }
        buttonQuad?.visibility = if (Definition.factorySettingsMode) View.VISIBLE else View.GONE
        buttonQuad?.setOnClickListener {
            if (!(Definition.deviceConnectStatus)) return@setOnClickListener
            factorySettingsPrint(filePathImageFinal.toString())
        }

        // 图像处理参数调整界面
        seekBarModeBrightness = findViewById(R.id.seekBar_mode_brightness)
        seekBarModeContrast = findViewById(R.id.seekBar_mode_contrast)
        seekBarModeWhiteClip = findViewById(R.id.seekBar_mode_white_clip)
        seekBarModeWhiteness = findViewById(R.id.seekBar_mode_whiteness)
        textViewModeBrightness = findViewById(R.id.textView_mode_brightness)
        textViewModeContrast = findViewById(R.id.textView_mode_contrast)
        textViewModeWhiteClip = findViewById(R.id.textView_mode_white_clip)
        textViewModeWhiteness = findViewById(R.id.textView_mode_whiteness)

        // The order of these names fixes each mode's index in imageModeNameList.
        var modeNameArray = arrayOf(
            getString(R.string.image_mode_lineGray),
            getString(R.string.image_mode_lineBinary),
            getString(R.string.image_mode_pointGray),
            getString(R.string.image_mode_pointBinary),
            getString(R.string.image_mode_contours)
        )
        imageModeNameList = listOf(*modeNameArray)
        textViewModeInfo = findViewById(R.id.textView_mode_info)
        imageViewMode = findViewById(R.id.imageView_mode_view)
        linearLayoutModePage = findViewById(R.id.linearLayout_mode_page)
        // 模式选择标准初始化
        modePageSelectInit()
        // Only hides the mode page; it starts no image conversion.
        buttonModeOk?.setOnClickListener{
            // 恢复初始页面
            linearLayoutModePage?.visibility = View.GONE
        }

        // These maxima set the parameter ranges: 200 gives an offset of -100..100 or a contrast
        // factor of 0.0..2.0, and 100 gives a clip of 0..100.
        seekBarModeBrightness?.setMax(200)
        seekBarModeContrast?.setMax(200)
        seekBarModeWhiteClip?.setMax(100)
        seekBarModeWhiteness?.setMax(200)

        // 亮度控制调节，注：滚动松手后即刻调整
        seekBarModeBrightness?.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 0..200 is shifted to a brightness offset of -100..100. For example,
                // progress 130 gives beta 30.
                Definition.imageColorParams.beta = seekBar.progress - 100
                textViewModeBrightness?.text = "${getString(R.string.text_mode_brightness)}: ${Definition.imageColorParams.beta}"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // Parameters and label follow every drag step, but the image is regenerated only here,
            // after the finger is released, so a drag requests one conversion rather than many.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                Definition.imageColorParams.beta = seekBar.progress - 100
                textViewModeBrightness?.text = "${getString(R.string.text_mode_brightness)}: ${Definition.imageColorParams.beta}"
                // 动态生成新的调整后的图像
                buttonModeSelect!!.setEnabled(false)   // 取消按钮功能
                setProgressBarValue(-1)
                // Reads filePathImageEdited and writes filePathImageFinal. Both lateinit paths
                // must be assigned before the first slider release, or this throws.
                imageService.imageServiceImageConvert(filePathImageEdited.toString(), filePathImageFinal.toString())
            }
        }
        )

        // 对比度控制调节
        seekBarModeContrast?.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Contrast is stored as a scale factor from 0.0 to 2.0, but the label shows the
                // offset from 100. For example, progress 150 gives alpha 1.5 and the label reads
                // 50.
                Definition.imageColorParams.alpha = seekBar.progress.toFloat() / 100
                textViewModeContrast?.text = "${getString(R.string.text_mode_contrast)}:  ${seekBar.progress - 100}"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                Definition.imageColorParams.alpha = seekBar.progress.toFloat() / 100
                textViewModeContrast?.text = "${getString(R.string.text_mode_contrast)}:  ${seekBar.progress - 100}"
                buttonModeSelect!!.setEnabled(false)   // 取消按钮功能
                setProgressBarValue(-1)
                imageService.imageServiceImageConvert(filePathImageEdited.toString(), filePathImageFinal.toString())
            }
        }
        )

        // 设定白场
        seekBarModeWhiteClip?.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Clip is stored unshifted, 0..100, as the slider reads.
                Definition.imageColorParams.clip = seekBar.progress
                textViewModeWhiteClip?.text = "${getString(R.string.text_mode_white_clip)}:  ${seekBar.progress}"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                Definition.imageColorParams.clip = seekBar.progress
                textViewModeWhiteClip?.text = "${getString(R.string.text_mode_white_clip)}:  ${seekBar.progress}"
                buttonModeSelect!!.setEnabled(false)   // 取消按钮功能
                setProgressBarValue(-1)
                imageService.imageServiceImageConvert(filePathImageEdited.toString(), filePathImageFinal.toString())
            }
        }
        )

        // 白度临界值控制
        seekBarModeWhiteness?.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 0..200 maps to a threshold of -100..100, the same shift as brightness.
                Definition.imageColorParams.threshold = seekBar.progress - 100
                textViewModeWhiteness?.text = "${getString(R.string.text_mode_whiteness)}: ${Definition.imageColorParams.threshold}"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                Definition.imageColorParams.threshold = seekBar.progress - 100
                textViewModeWhiteness?.text = "${getString(R.string.text_mode_whiteness)}: ${Definition.imageColorParams.threshold}"
                // 仅在图像模式 2 或 4 下重新生成图像
                if (
                    Definition.printOutParams.imageMode == 2
                    || Definition.printOutParams.imageMode == 4
                ) {
                    buttonModeSelect!!.setEnabled(false)   // 取消按钮功能
                    setProgressBarValue(-1)
                    imageService.imageServiceImageConvert(filePathImageEdited.toString(), filePathImageFinal.toString())
                }
            }
        }
        )

        // 打印页面
        linearLayoutPrintPage = findViewById(R.id.linearLayout_print_page)

        linearLayoutPrintTime = findViewById(R.id.linearLayout_print_time)
        linearLayoutPrintInfo = findViewById(R.id.linearLayout_print_info)

        textViewPrintMain = findViewById(R.id.textView_print_main)
        textViewPrintProgress = findViewById(R.id.textView_print_progress)
        textViewPrintTimeRun = findViewById(R.id.textView_print_time_run)
        textViewPrintTimeEstimated = findViewById(R.id.textView_print_time_estimated)

        textViewPrintInfoMode = findViewById(R.id.textView_print_mode)
        textViewPrintInfoSize = findViewById(R.id.textView_print_size)
        textViewPrintInfoDpm = findViewById(R.id.textView_print_dpm)
        textViewPrintInfoRate = findViewById(R.id.textView_print_rate)
        textViewPrintInfoLaser = findViewById(R.id.textView_print_laser)

        // TextView.setTextSize with a single float takes sp units.
        textViewPrintMain?.textSize = 26F
        textViewPrintProgress?.textSize = 26F
        textViewPrintTimeRun?.textSize = 26F
        textViewPrintTimeEstimated?.textSize = 16F
        textViewPrintInfoMode?.textSize = 16F
        textViewPrintInfoSize?.textSize = 16F
        textViewPrintInfoDpm?.textSize = 16F
        textViewPrintInfoRate?.textSize = 16F
        textViewPrintInfoLaser?.textSize = 16F

        imageViewPrintPreview = findViewById(R.id.imageView_print_preview)

        // 根据打印代码类型显示或隐藏预览图
        if (Definition.printCodeType == 1) {
            imageViewPrintPreview?.visibility = View.GONE
            imageViewPrintPreview?.visibility = View.GONE
        } else {
            imageViewPrintPreview?.visibility = View.VISIBLE
            imageViewPrintPreview?.visibility = View.VISIBLE
        }
        buttonPrintStart = findViewById(R.id.button_print_start)
        buttonPrintPause = findViewById(R.id.button_print_pause)

        buttonPrintStart?.text = getString(R.string.text_start)
        buttonPrintPause?.text = getString(R.string.text_pause)

        // In laser mode, starting requires the light sensor to be ready; otherwise only a toast is
        // shown. Non-laser jobs start directly.
        buttonPrintStart?.setOnClickListener{
            // 激光机器需要注意：Definition.printOutParams.laserMode 且 Definition.lightSensorReady
            if (Definition.printOutParams.laserMode) {
                if(Definition.lightSensorReady) {
                    homeSelectStatus(2)
                } else {
                    val toastMsgToast = "激光机器设备未准备好，无法正常工作!"
                    showToastMsgShort(toastMsgToast)
                }
            } else {
                homeSelectStatus(2)
            }
        }
        buttonPrintPause?.setOnClickListener {
            // 激光机器需要注意：Definition.printOutParams.laserMode 且 Definition.lightSensorReady
            if (laserJobStart) {     // 避免在打开本界面时点击到暂停按钮
                if (Definition.printOutParams.laserMode) {
                    if (Definition.lightSensorReady) {
                        homeSelectStatus(3)
                    } else {
                        val toastMsgToast = "激光机器设备未准备好，无法正常工作!"
                        showToastMsgShort(toastMsgToast)
                    }
                } else {
                    homeSelectStatus(3)
                }
            }
        }
        // Called last, after every view above has been looked up.
        homeViewPageUpdate()

    }

}
