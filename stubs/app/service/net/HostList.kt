// Stand-in for the VPN core's host list parser (the core itself needs a device).
package app.service.net

/** One host per line; blank lines and '#' comments are skipped. */
class HostList(text: String) {
    val hosts = text.lines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
}
