/*
 * Animator listener that ends the speed-up run when its animation finishes normally.
 */
package app.main.speedup

import android.animation.Animator
import com.brirozo.fast.pages.main.MainActivity

class SpeedingAnimatorListener(private val activity: MainActivity) : Animator.AnimatorListener {
    
    /**
     * Animator calls onAnimationEnd after onAnimationCancel too, and this flag stops a cancelled
     * animation from ending the run.
     */
    private var isCancelled = false

    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
        if (!isCancelled) {
            activity.speedJob?.cancel()
            MainActivity.finishSpeedUp(activity)
        }
    }

    override fun onAnimationCancel(animation: Animator) {
        isCancelled = true
    }

    override fun onAnimationRepeat(animation: Animator) {}
}
