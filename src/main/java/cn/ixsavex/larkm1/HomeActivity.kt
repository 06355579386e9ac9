package cn.ixsavex.larkm1

/**
 * Log tag used in this file.
 */
private const val TAG = "HomeActivity"
