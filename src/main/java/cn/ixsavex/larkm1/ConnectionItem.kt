/*
 * Mutable record of a device's model, name, numeric version, build, ip, mac, saveId and
 * triggermode.
 */
package cn.ixsavex.larkm1

class ConnectionItem(model: String, name: String, version: Float, build: String,
                     ip: String, mac: String, saveId: String, triggermode: Int) {
    var model = model
    var name = name
    var version = version
    var build = build
    var ip = ip
    var mac = mac
    var saveId = saveId
    var triggermode = triggermode
}
