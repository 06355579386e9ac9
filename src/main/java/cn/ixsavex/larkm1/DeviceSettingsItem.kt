/*
 * Mutable record with the same eight constructor-set fields as ConnectionItem, each changeable
 * afterwards.
 */
package cn.ixsavex.larkm1

class DeviceSettingsItem(model: String, name: String, version: Float, build: String,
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
