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
    }

    var adId = ""

    var host = ""

    /**
     * 1 when the user limits ad tracking, otherwise 0. It is set by StatsReporter.
     */
    var limitAdTracking = 0

    var cachedConfig: String = ""

    var cachedIp = ""

}
