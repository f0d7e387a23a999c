/*
 * Copies the appVersion, userID and dormain entries of a channel argument map into string fields;
 * a missing key becomes the text "null".
 */
package com.oppo.flutter_plugin_net_check

class PingInfoBean {
    var appVersion: String = ""
    var userID: String = ""
    var dormain: String = ""

    constructor(data: Map<String, String>) {
        this.appVersion = data["appVersion"].toString()
        this.userID = data["userID"].toString()
        this.dormain = data["dormain"].toString()
    }
}
