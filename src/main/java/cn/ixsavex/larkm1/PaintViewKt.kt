@file:JvmName("PaintViewKt")

package cn.ixsavex.larkm1

/**
 * Private to this file, so the TAG in each file does not clash.
 */
private const val TAG = "PaintView"
