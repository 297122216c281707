/*
 * Finishes the speed-up only when the animation runs to its end. Cancel sets a flag, and
 * onAnimationEnd, which Android also calls after cancel, skips the finish when that flag is set.
 */
package app.pages.result.speedup

import android.animation.Animator
import android.animation.Animator.AnimatorListener
import com.brirozo.fast.pages.result.ResultActivity

class SpeedUpEndListener(private val activity: ResultActivity) : AnimatorListener {
    private var mCancelled = false

    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {
        mCancelled = true
    }

    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {
        if (!mCancelled) {
            activity.speedUpJob?.cancel()
            ResultActivity.finishSpeedUp(activity)
        }
    }
}
