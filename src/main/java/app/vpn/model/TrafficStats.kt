/*
 * Shared mutable counters for a session start value and upload and download byte totals.
 */
package app.vpn.model

/**
 * Traffic statistics counters.
 */
object TrafficStats {
    var sessionStart: Long = 0
    var uploadBytes: Long = 0
    var downloadBytes: Long = 0
}
