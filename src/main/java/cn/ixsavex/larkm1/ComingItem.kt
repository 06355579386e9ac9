/*
 * Mutable holder for a name, a state and an ip string.
 */
package cn.ixsavex.larkm1

class ComingItem(name: String, state: String, ip: String) {
    var name = name
    var ip = ip
    var state = state
}
