@file:JvmName("PrepareActivityKt")

package cn.ixsavex.larkm1

/**
 * Private to this file, so it coexists with the other files' TAG constants.
 */
private const val TAG = "PrepareActivity"
