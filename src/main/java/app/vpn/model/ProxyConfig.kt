package app.vpn.model

/**
 * Represents a proxy server configuration.
 */
class ProxyConfig(
    val ip: String,
    val port: Int,
    val method: String,
    val pw: String,
    val city: String,
    val cityCode: String,
    var timeout: Int = 2000,
)
