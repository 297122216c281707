/*
 * Waits until the "AdLocationSpeedUp" ad is cached and under its limit, then animates the progress
 * text from its current number to 100 over one second. When that animation ends, the speed-up job
 * is cancelled and the speed-up is finished. Frame updates go through SpeedingTextUpdater.
 */
package app.pages.result.speedup

import android.animation.Animator
import android.animation.ValueAnimator
import android.widget.TextView
import app.ads.AdCache
import com.brirozo.fast.R
import com.brirozo.fast.pages.result.ResultActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class SpeedUpBlock(private val activity: ResultActivity) {
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(3000)
        // Polls once a second and leaves the loop either when the ad is ready or when the scope is
        // cancelled.
        while (scope.isActive && (AdCache.isLimitReached("AdLocationSpeedUp") || !AdCache.hasCachedAd("AdLocationSpeedUp"))) {
            delay(1000)
        }
        // The check is repeated because the loop may have ended through cancellation rather than a
        // ready ad.
        if (!scope.isActive || (AdCache.isLimitReached("AdLocationSpeedUp") || !AdCache.hasCachedAd("AdLocationSpeedUp"))) return
        // Once the ad is available, run the progress text up to 100
        activity.speedAnimator?.cancel()
        // The start value is parsed from the current text, so "63" animates 63→100; text that is
        // not an integer makes toInt throw.
        val animator = ValueAnimator.ofInt(
            activity.findViewById<TextView>(R.id.speedingProText).text.toString()
                .toInt(), 100
        )
        animator.addUpdateListener(SpeedingTextUpdater(activity))
        animator.duration = 1000L
        animator.addListener(object : Animator.AnimatorListener {
            // Android also calls onAnimationEnd after cancel, so cancelling this animator still
            // finishes the speed-up.
            override fun onAnimationEnd(animation: Animator) {
                activity.speedUpJob?.cancel()
                ResultActivity.finishSpeedUp(activity)
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {}
        })
        animator.start()
        // The animator is stored so a later run can cancel it.
        activity.speedAnimator = animator
    }
}
