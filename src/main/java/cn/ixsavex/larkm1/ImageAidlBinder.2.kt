package cn.ixsavex.larkm1

import android.graphics.BitmapFactory
import android.os.RemoteException
import android.util.Log

/**
 * AIDL stub that turns a bitmap file into code points in Definition's shared lists.
 * imageProcessClass packs each point's gray level and direction into a short.
 */
class ImageAidlBinder(
        private val imageProcessClass: ImageProcessClass
) : ImageAidlInterface.Stub() {

    /**
     * This receives progress in percent. It must be set before a conversion because it is
     * dereferenced with !!.
     */
    var imageListener: ImageCallbackListener? = null

    // Converts a bitmap file into the list of code points, scanning the image row by row
    // in alternating directions and recording the start and end of every inked run.
    @Throws(RemoteException::class)
    private fun imageToCodePointLine(filePathOut: String) {

        //Set up for overtravel settings
        var ave_acc = 0.5f * Definition.printOutParams.speed * Definition.printOutParams.speed / 3600f / 300f
        var overtravel = ave_acc

        if (Definition.printOutParams.imageMode == 1) {
            val overTravelThresh = 16f / Definition.printOutParams.dpm
            if (ave_acc > overTravelThresh) {
                ave_acc = overTravelThresh
                overtravel = overTravelThresh
            }
        }

        // This inverts the formula above: when unclamped it equals printOutParams.speed / 60, so
        // 600 gives sqrt(2 * 0.1667 * 300) = 10. It is only logged.
        val speed = Math.sqrt((2 * ave_acc * 300).toDouble()).toFloat()

        Log.i(
                "ImageService",
                "...Set overtravel..: $ave_acc ${0.5f * Definition.printOutParams.speed * Definition.printOutParams.speed / 3600f / 300f},Speed: $speed mm/sec"
        )

        // Modes 1 and 3 count any non-white pixel as ink; all other modes count only black.
        val grayLimit = if ((Definition.printOutParams.imageMode == 1) || (Definition.printOutParams.imageMode == 3))
            11
        else
            12

        // With limit 11 every non-white pixel is ink, with limit 12 only black pixels are
        fun isInk(value: Int) = grayLimit == 11 && value < 255 || grayLimit == 12 && value == 0

        // Both shared lists are emptied so each conversion starts without points. Everything below
        // appends to imageToCodePosList.
        Definition.imageToCodePosList.clear()
        Definition.imageToCodeRangeList.clear()

        // decodeFile returns null for a missing or undecodable file, and the !! below then throws.
        val bitmap = BitmapFactory.decodeFile(filePathOut)

        // This is the output height per bitmap row; for example, 50 over 500 rows gives 0.1. Code
        // point x and y stay in bitmap pixel units, and this factor is passed to the helpers along
        // with them.
        val codeScale = Definition.printOutParams.size.y / bitmap!!.height.toDouble()
        Log.i(
                "ImageService",
                "bitmap size- to code-" + bitmap.width + "-" + bitmap.height + "-" + Definition.printOutParams.size + "-" + codeScale
        )

        val sizeY = bitmap.height
        val sizeX = bitmap.width

        // pxy is size.y * dpm truncated, and pxx keeps the bitmap's aspect ratio rounded half up.
        // With size.y 50, dpm 10 and an 800 x 400 bitmap, pxy is 500 and pxx is 1000.
        val pxy = (Definition.printOutParams.size.y * Definition.printOutParams.dpm).toInt()
        val pxx = (sizeX * 1.0 / sizeY * pxy + 0.5).toInt()
        Log.i("ImageService", "size-$sizeX-$sizeY-$pxx-$pxy")

        // This maps the first and last output rows onto the first and last bitmap rows. With 400
        // rows and pxy 500 it is 399 / 499 ≈ 0.7996, so row 499 lands on bitmap row 399.
        val factorPropSizeHeight =
                (sizeY - 1).toDouble() / (pxy - 1)
        val lastCol = sizeX - 1
        val lastPx = pxx - 1
        val factorPropSizeWidth = lastCol.toDouble() / lastPx
        Log.i(
                "ImageService",
                "imageToCodePointLine    heightProp:$factorPropSizeHeight, widthProp:$factorPropSizeWidth"
        )

        val dpm = Definition.printOutParams.dpm.toFloat()
        val dpi = Definition.printOutParams.dpm.toFloat()
        val size = Definition.printOutParams.size.y

        //get whole bitmap data
        val bitData = IntArray(sizeX * sizeY)
        // Below, only the low byte of each ARGB pixel, the blue channel, is read as the gray
        // level.
        bitmap.getPixels(bitData, 0, sizeX, 0, 0, sizeX, sizeY)
        val sizeBuf = bitmap.rowBytes        //get buffer size

        var yRatioState = 0            //1: on a pixel row, 2: between two pixel rows
        var xRatioState = 0            //1: on a pixel column, 2: between two pixel columns
        var reverseDir = false
        var lastTime: Long = 0

        if (pxy > 0) {
            var i = 0

            do {
                val yScaled = i * factorPropSizeHeight
                val bitDataCurYPos = Math.floor(yScaled).toInt()
                var offsetVal = yScaled - bitDataCurYPos
                // Offsets under 0.001 are floating-point noise from i * factor. Snapping them to 0
                // treats the sample as lying exactly on a row, so the row below is not read.
                if (offsetVal < 0.001)
                    offsetVal = 0.0

                when {
                    // floor keeps offsetVal below 1, so one branch always applies.
                    offsetVal == 0.0 -> yRatioState = 1
                    offsetVal > 0.0 && offsetVal < 1 -> yRatioState = 2
                }

                val yOffsetCurPos = bitDataCurYPos + offsetVal
                // This is set by the first line start in the row. It drives the lead-in, the
                // lead-out at the last column and the direction flip.
                var lineInRow = false        //a line was started in this row

                if (pxx > 0) {
                    var lastY = yOffsetCurPos
                    var yPos = 0.0
                    var lastOffsetLineSave = 0.0    //x position of the last inked point
                    var xOffsetCurPos = 0.0
                    var j = 0
                    var addState = 0                //1 while a line is open
                    var bitDataCurXPosPrev = 0      //pixel column of the last inked point

                    while (true) {  //Loop Horizontal
                        val prevYPos = yPos
                        val nextJ = j + 1

                        // Progress is reported at most once per 50 ms. Keeping curTime at lastTime
                        // measures the gap from the last report, not from the last column. The
                        // first column always reports because lastTime starts at 0.
                        var curTime = System.currentTimeMillis()
                        if (curTime - lastTime > 50) {
                            // For example, pxx 1000, pxy 500, i 249 and j 999 give (250 * 1000 +
                            // 1000) * 100 / 500000 = 50.
                            val progress = (((i + 1) * pxx + j + 1) * 100.0 / (pxx * pxy)).toInt()
                            imageListener!!.onActivityProgressSet(progress)
                        } else {
                            curTime = lastTime
                        }

                        val xScaled = j * factorPropSizeWidth
                        var bitDataCurXPos = Math.floor(xScaled).toInt()
                        var offsetValX = xScaled - bitDataCurXPos
                        if (offsetValX < 0.001) offsetValX = 0.0

                        when {
                            offsetValX == 0.0 -> xRatioState = 1
                            offsetValX > 0.0 && offsetValX < 1 -> xRatioState = 2
                        }

                        val shiftDir = if (reverseDir) -1 else 1
                        // Reversed rows mirror the column so that j still counts up while the scan
                        // runs right to left. shiftDir then points every neighbour lookup
                        // leftwards. offsetValX is still taken from the unmirrored position.
                        if (reverseDir) bitDataCurXPos = lastCol - bitDataCurXPos

                        //get Greyscale value of all 4 pixels
                        val color = intArrayOf(255, 255, 255, 255)
                        val bitDataRowPos = sizeX * bitDataCurYPos

                        val curValue = bitData[bitDataRowPos + bitDataCurXPos] and 0xFF
                        if (isInk(curValue)) color[0] = curValue

                        if (xRatioState == 2) {
                            // Between two columns the floor is below lastCol, and a mirrored
                            // column is at least 1, so the neighbour at +shiftDir stays inside the
                            // row.
                            val value = bitData[bitDataRowPos + bitDataCurXPos + shiftDir] and 0xFF
                            if (isInk(value)) color[1] = value
                        }

                        if (yRatioState == 2) {
                            // Between rows the floor is below sizeY - 1, so the row below exists.
                            val bitDataNextRowPos = (bitDataCurYPos + 1) * sizeX
                            val belowValue = bitData[bitDataNextRowPos + bitDataCurXPos] and 0xFF
                            if (isInk(belowValue)) color[2] = belowValue

                            if (xRatioState == 2) {
                                val value = bitData[bitDataNextRowPos + bitDataCurXPos + shiftDir] and 0xFF
                                if (isInk(value)) color[3] = value
                            }
                        }

                        var sumColor = 0
                        var countColors = 0
                        for (c in color) {
                            if (c < 255) {
                                sumColor += c
                                countColors++
                            }
                        }

                        var gray: Int
                        val hasInk: Boolean
                        if (countColors == 0) {
                            // With no ink, yPos falls back to lastY, the y of the last point.
                            yPos = lastY
                            gray = 255
                            hasInk = false
                        } else {
                            // For example, inked samples 0 and 100 average to gray 50.
                            gray = sumColor / countColors
                            xOffsetCurPos = bitDataCurXPos.toDouble()
                            hasInk = true

                            //Shift the x position between the pixels that carry ink
                            when {
                                yRatioState == 1 && xRatioState == 1 -> xOffsetCurPos += offsetValX * shiftDir
                                // If both columns are inked, x takes the fractional position. If
                                // only the neighbour is inked, x snaps to it. If only the current
                                // column is inked, x keeps its column.
                                yRatioState == 1 && xRatioState == 2 -> when {
                                    color[0] < 255 && color[1] < 255 -> xOffsetCurPos += offsetValX * shiftDir
                                    color[1] < 255 -> xOffsetCurPos += shiftDir
                                }
                                // Between rows and columns, a vertical pair in the current column
                                // keeps x, a pair in the neighbour column moves x a whole pixel,
                                // and any other pair or three or four samples use the fractional
                                // position. Between rows on an exact column, x stays on the
                                // column.
                                yRatioState == 2 && xRatioState == 2 -> when (countColors) {
                                    1 -> if (color[1] < 255 && color[3] < 255) xOffsetCurPos += shiftDir
                                    2 -> when {
                                        color[0] < 255 && color[2] < 255 -> {
                                        }
                                        color[1] < 255 && color[3] < 255 -> xOffsetCurPos += shiftDir
                                        else -> xOffsetCurPos += offsetValX * shiftDir
                                    }
                                    3, 4 -> xOffsetCurPos += offsetValX * shiftDir
                                }
                            }
                            yPos = yOffsetCurPos
                        }

                        if (offsetVal == 0.0) {
                            Log.i(
                                    "ImageService",
                                    " i = $i, $gray, $sumColor, $countColors, ${color[0]}, ${color[1]}, ${color[2]}, ${color[3]}"
                            )
                        }

                        if (hasInk) {
                            if (addState == 0) {
                                //Line start: search against the scan direction for the first inked pixel
                                val shiftXStartLoop = Math.ceil(factorPropSizeWidth).toInt()
                                var startX = xOffsetCurPos
                                var grayStart = 255
                                var found = false
                                // The loop does not stop at the first hit, so startX ends at the
                                // farthest inked column in the window. For example,
                                // factorPropSizeWidth 2.3 gives a window of 3 columns behind the
                                // sample.
                                for (x in 1..shiftXStartLoop) {
                                    val pointShiftSave = bitDataCurXPos - shiftDir * x
                                    if (pointShiftSave < 0 || pointShiftSave > lastCol) break
                                    val value = bitData[bitDataRowPos + pointShiftSave] and 0xFF
                                    if (isInk(value)) {
                                        grayStart = value
                                        startX = pointShiftSave.toDouble()
                                        found = true
                                    }
                                }

                                var bottomX = xOffsetCurPos
                                var grayBottom = 255
                                if (yRatioState == 2) {
                                    val bitDataNextRowPos = sizeX * (bitDataCurYPos + 1)
                                    val shiftYStartLoop = Math.ceil(factorPropSizeWidth).toInt()
                                    for (x in 1..shiftYStartLoop) {
                                        val pointShiftSave = bitDataCurXPos - shiftDir * x
                                        if (pointShiftSave < 0 || pointShiftSave > lastCol) break
                                        val value = bitData[bitDataNextRowPos + pointShiftSave] and 0xFF
                                        if (isInk(value)) {
                                            bottomX = pointShiftSave.toDouble()
                                            grayBottom = value
                                            found = true
                                        }
                                    }
                                }

                                //Interpolate between the current row and the row below
                                if (found) {
                                    // When only one of the two rows had ink, the other side keeps
                                    // gray 255 and the sample x, so the result is blended toward
                                    // white: grayStart 0, grayBottom 255 and offsetVal 0.25 give
                                    // 63. On an exact row offsetVal is 0 and the current row alone
                                    // decides.
                                    gray = (grayStart + (grayBottom - grayStart) * offsetVal).toInt()
                                    xOffsetCurPos = startX + (bottomX - startX) * offsetVal
                                }

                                //add code points
                                when (Definition.printOutParams.imageMode) {
                                    3 ->
                                        Definition.imageToCodePosList.add(
                                                ImageToCodeItem(
                                                        xOffsetCurPos.toFloat(),
                                                        yPos.toFloat(),
                                                        imageProcessClass.imagePackageGrayAndDirToShort(gray, shiftDir)
                                                )
                                        )
                                    4 ->
                                        Definition.imageToCodePosList.add(
                                                ImageToCodeItem(
                                                        xOffsetCurPos.toFloat(),
                                                        yPos.toFloat(),
                                                        imageProcessClass.imagePackageGrayAndDirToShort(0, shiftDir)
                                                )
                                        )
                                    1 ->
                                        if (j < lastPx) {
                                            if (!lineInRow) {
                                                imageGetListOfOverTravel(
                                                        true,
                                                        true,
                                                        overtravel,
                                                        xOffsetCurPos,
                                                        yPos,
                                                        shiftDir,
                                                        codeScale.toFloat()
                                                )
                                            }
                                            Definition.imageToCodePosList.add(
                                                    ImageToCodeItem(
                                                            xOffsetCurPos.toFloat(),
                                                            yPos.toFloat(),
                                                            imageProcessClass.imagePackageGrayAndDirToShort(255, shiftDir)
                                                    )
                                            )
                                        }
                                    2 ->
                                        if (j < lastPx) {
                                            if (!lineInRow) {
                                                imageGetListOfOverTravel(
                                                        true,
                                                        false,
                                                        overtravel,
                                                        xOffsetCurPos,
                                                        yPos,
                                                        shiftDir,
                                                        codeScale.toFloat()
                                                )
                                            }
                                            Definition.imageToCodePosList.add(
                                                    ImageToCodeItem(
                                                            xOffsetCurPos.toFloat(),
                                                            yPos.toFloat(),
                                                            imageProcessClass.imagePackageGrayAndDirToShort(255, shiftDir)
                                                    )
                                            )
                                        }
                                }

                                lastOffsetLineSave = xOffsetCurPos
                                lastY = yPos
                                bitDataCurXPosPrev = bitDataCurXPos
                                addState = 1
                                lineInRow = true
                            } else {
                                // Modes 1, 3 and 4 add a point for every inked column. Mode 2 adds
                                // a point here only at the last column, so its lines consist of a
                                // start and an end point.
                                when (Definition.printOutParams.imageMode) {
                                    3 ->
                                        Definition.imageToCodePosList.add(
                                                ImageToCodeItem(
                                                        xOffsetCurPos.toFloat(),
                                                        yPos.toFloat(),
                                                        imageProcessClass.imagePackageGrayAndDirToShort(gray, shiftDir)
                                                )
                                        )
                                    4 ->
                                        Definition.imageToCodePosList.add(
                                                ImageToCodeItem(
                                                        xOffsetCurPos.toFloat(),
                                                        yPos.toFloat(),
                                                        imageProcessClass.imagePackageGrayAndDirToShort(0, shiftDir)
                                                )
                                        )
                                    1 ->
                                        Definition.imageToCodePosList.add(
                                                ImageToCodeItem(
                                                        xOffsetCurPos.toFloat(),
                                                        yPos.toFloat(),
                                                        imageProcessClass.imagePackageGrayAndDirToShort(gray, shiftDir)
                                                )
                                        )
                                    2 ->
                                        if (j == lastPx) {
                                            val xPos = xOffsetCurPos.toFloat()
                                            val yPosF = yPos.toFloat()
                                            imageSetLineBinaryData(xPos, yPosF, shiftDir, codeScale.toFloat())
                                            // Add the point to the path code list
                                            Definition.imageToCodePosList.add(
                                                    ImageToCodeItem(
                                                            xPos,
                                                            yPosF,
                                                            imageProcessClass.imagePackageGrayAndDirToShort(0, shiftDir)
                                                    )
                                            )
                                        }
                                }

                                lastOffsetLineSave = xOffsetCurPos
                                lastY = yPos
                                bitDataCurXPosPrev = bitDataCurXPos
                            }
                        } else if (addState != 0) {
                            //Line end: search past the last inked pixel for the end of the line
                            val shiftXStartLoop = Math.ceil(factorPropSizeWidth).toInt()
                            var endX = lastOffsetLineSave
                            var grayEnd = 255
                            var found = false
                            for (x in 1..shiftXStartLoop) {
                                val pointShiftSave = bitDataCurXPosPrev + shiftDir * x
                                if (pointShiftSave < 0 || pointShiftSave > lastCol) break
                                val value = bitData[bitDataRowPos + pointShiftSave] and 0xFF
                                if (isInk(value)) {
                                    endX = pointShiftSave.toDouble()
                                    grayEnd = value
                                    found = true
                                }
                            }

                            var bottomX = lastOffsetLineSave
                            var grayBottom = 255
                            if (yRatioState == 2) {
                                val bitDataNextRowPos = sizeX * (bitDataCurYPos + 1)
                                val shiftYStartLoop = Math.ceil(factorPropSizeWidth).toInt()
                                for (x in 1..shiftYStartLoop) {
                                    val pointShiftSave = bitDataCurXPosPrev + shiftDir * x
                                    if (pointShiftSave < 0 || pointShiftSave > lastCol) break
                                    val value = bitData[bitDataNextRowPos + pointShiftSave] and 0xFF
                                    if (isInk(value)) {
                                        grayBottom = value
                                        bottomX = pointShiftSave.toDouble()
                                        found = true
                                    }
                                }
                            }

                            if (found) {
                                xOffsetCurPos = endX + (bottomX - endX) * offsetVal
                                val grayLineEnd = (grayEnd + (grayBottom - grayEnd) * offsetVal).toInt()
                                // Replace the previous code point with the interpolated line end
                                val z = Definition.imageToCodePosList.size - 1
                                // yPos goes back to the previous column's y because the entry
                                // being overwritten is the point added for that column; the
                                // current column holds no ink.
                                yPos = prevYPos
                                when (Definition.printOutParams.imageMode) {
                                    1, 3 -> {
                                        Definition.imageToCodePosList[z].x = xOffsetCurPos.toFloat()
                                        Definition.imageToCodePosList[z].y = yPos.toFloat()
                                        Definition.imageToCodePosList[z].s =
                                                imageProcessClass.imagePackageGrayAndDirToShort(grayLineEnd, shiftDir)
                                    }
                                    4 -> {
                                        Definition.imageToCodePosList[z].x = xOffsetCurPos.toFloat()
                                        Definition.imageToCodePosList[z].y = yPos.toFloat()
                                        Definition.imageToCodePosList[z].s =
                                                imageProcessClass.imagePackageGrayAndDirToShort(0, shiftDir)
                                    }
                                }
                            } else {
                                // Without ink ahead, the line ends at the last inked point and the
                                // list is left unchanged.
                                yPos = prevYPos
                                xOffsetCurPos = lastOffsetLineSave
                            }

                            //Add additional Code Point for mode 2
                            if (Definition.printOutParams.imageMode == 2) {
                                val xPos = xOffsetCurPos.toFloat()
                                val yPosF = yPos.toFloat()
                                imageSetLineBinaryData(xPos, yPosF, shiftDir, codeScale.toFloat())
                                // Add the point to the path code list
                                Definition.imageToCodePosList.add(
                                        ImageToCodeItem(
                                                xPos,
                                                yPosF,
                                                imageProcessClass.imagePackageGrayAndDirToShort(0, shiftDir)
                                        )
                                )
                            }

                            lastY = yPos
                            addState = 0    //Reset
                        } else {
                            lastY = yPos
                            yPos = prevYPos
                        }

                        //Catch End of a line: add the overtravel points
                        if (j == lastPx && lineInRow) {
                            when (Definition.printOutParams.imageMode) {
                                1 ->
                                    imageGetListOfOverTravel(
                                            false,
                                            true,
                                            overtravel,
                                            xOffsetCurPos,
                                            lastY,
                                            shiftDir,
                                            codeScale.toFloat()
                                    )
                                2 ->
                                    imageGetListOfOverTravel(
                                            false,
                                            false,
                                            overtravel,
                                            xOffsetCurPos,
                                            lastY,
                                            shiftDir,
                                            codeScale.toFloat()
                                    )
                            }
                        }

                        lastTime = curTime
                        // j covers 0 to pxx - 1.
                        if (nextJ >= pxx) break
                        j = nextJ
                    }
                }

                //Reverse Direction Only when there is a valid Point on the line
                if (lineInRow) reverseDir = !reverseDir
                i++

            } while (i < pxy)
        }

        // Progress is forced to 100 even if the last report was throttled, and the list is then
        // finished with the same scale.
        imageListener!!.onActivityProgressSet(100)
        imageFinalCodeListProcess(codeScale.toFloat())
    }

}
