/*
 * Holds a parsed user status XML response whose root is getMhpUserStatusResponse, ignoring unknown
 * elements. It has a connection flag, an id and a connect URL, each optional and falling back to
 * false or empty when absent.
 */
package de.norlalin.htd.android.lib.monheim

import de.norlalin.htd.android.lib.xml.XmlResponseBase
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "getMhpUserStatusResponse", strict = false)
class MonheimUserStatus : XmlResponseBase() {

    @set:Element(name = "mhpConnected", required = false)
    @get:Element(name = "mhpConnected", required = false)
    var mhpConnected: Boolean = false

    @set:Element(name = "mhpId", required = false)
    @get:Element(name = "mhpId", required = false)
    var mhpId: String = ""

    @set:Element(name = "mhpConnectUrl", required = false)
    @get:Element(name = "mhpConnectUrl", required = false)
    var mhpConnectUrl: String = ""
}
