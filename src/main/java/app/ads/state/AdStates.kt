/*
 * The limited, closed, failed and failed-to-show states count as finished, and any other string
 * does not. bothFinished requires both states to be finished.
 */
package app.ads.state

fun bothFinished(state: String, state2: String): Boolean {
    return isFinished(state) && isFinished(state2)
}

fun isFinished(state: String): Boolean {
    return when (state) {
        "AdIsLimited", "AdIsClosed", "AdIsFailed", "AdIsFailedShow" -> true
        else -> false
    }
}
