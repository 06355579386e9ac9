/*
 * Mutable record of a uuid string, an ip string and an int time.
 */
package cn.ixsavex.larkm1

class LocalItem(var uuid: String, var ip: String,var lastCheckTime: Int) {}
