package app.net.request

/**
 * One answer of the backend: the HTTP code (0 when no answer arrived) and the body text.
 */
class ApiResponse(val code: Int, val result: String) {

    /**
     * Any 2xx answer counts; callers that log "askSer_true" test code 200 on their own.
     */
    fun isSuccess(): Boolean = code in 200..299
}
