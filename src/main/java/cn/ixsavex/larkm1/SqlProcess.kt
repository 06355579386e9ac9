package cn.ixsavex.larkm1

/**
 * File-private, so this constant cannot be referenced from other files.
 */
private val TAG = "SqlProcess"
