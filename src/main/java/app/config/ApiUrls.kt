package app.config

/**
 * Centralized API endpoint URLs for the application.
 */
object ApiUrls {

    object Endpoints {

        var baseUrl = "https://backend.example/"

        val accountUrl = "https://api.example/app_api/service_api/get_account/"
        val serviceUrl = "https://api.example/app_api/service_api/serv/"
        val configUrl = "https://api.example/app_api/gglst/opeconf/"
        val parseIpUrl = "https://api.example/app_api/gglst/parseip/"
        val advUrl = "https://api.example/app_api/gglst/adv/"

        /**
         * Built on every read, so later changes to host are picked up.
         */
        val heartbeatUrl: String
            get() = "https://${host}/app/heartbt/"

        /**
         * For runs on this machine: the system property "fast.api.base" (e.g.
         * "http://127.0.0.1:8080") replaces the scheme and host of every endpoint. Unset, the URL
         * is used as it is.
         */
        fun resolve(url: String): String {
            val base = System.getProperty("fast.api.base") ?: return url
            return url.replaceFirst(Regex("^https?://[^/]*"), base.trimEnd('/'))
        }
    }

    var adId = ""

    var host = ""

    /**
     * 1 when the user limits ad tracking, otherwise 0. It is set by StatsReporter.
     */
    var limitAdTracking = 0

    var connectedCity: String = ""

    var cachedIp = ""

}
