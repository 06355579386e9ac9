/*
 * Mutable holder for one ESP network configuration and status, copying each constructor argument
 * into a public property.
 */
package cn.ixsavex.larkm1

class EspSettingsItem (status :Int, ip : String, ssid: String, password:String,
                       mode:Int , channel:Int , maxconn:Int, reason:Int){
    var status = status
    var ip=ip
    var ssid = ssid
    var password = password
    var mode = mode
    var channel = channel
    var maxconn = maxconn
    var reason = reason
}
