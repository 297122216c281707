/*
 * Server states; isOk is true only for Failed and Prepared.
 */
package app.vpn.model

/**
 * Server status enumeration.
 */
enum class ServerStatus(var isOk: Boolean) {
    Normal(false),

    InLoading(false),

    SpeedTesting(false),

    Failed(true),

    Prepared(true)
}
