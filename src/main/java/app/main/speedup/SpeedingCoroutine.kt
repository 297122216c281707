/*
 * Waits until a speed-up ad can be shown, then replaces the activity's progress animation with a
 * one-second run to 100 that ends the speed-up. It runs as an extension on a CoroutineScope, so
 * isActive follows that scope's job, and a cancel during the waits stops it before any animator
 * exists.
 */
package app.main.speedup

import android.animation.Animator
import android.animation.ValueAnimator
import android.widget.TextView
import app.ads.AdCache
import com.brirozo.fast.R
import com.brirozo.fast.pages.main.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class SpeedingCoroutine(private val activity: MainActivity) {
    
    suspend fun CoroutineScope.execute() {
        delay(3000)
        val adLocation = "AdLocationSpeedUp"
        // Poll once a second until a speed-up ad can be shown
        while (isActive && (AdCache.isLimitReached(adLocation) || !AdCache.hasCachedAd(adLocation))) {
            delay(1000)
        }
        // The conditions are checked again because the loop also exits on cancellation, and in
        // that case nothing should start.
        if (isActive && !AdCache.isLimitReached(adLocation) && AdCache.hasCachedAd(adLocation)) {
            // Cancelling the old animator first stops two animators from writing to the same
            // progress text.
            activity.speedAnimator?.cancel()
            
            // Run the progress from its current value up to 100
            val speedingProText = activity.findViewById<TextView>(R.id.speedingProText)
            // The animation starts from the number the text currently shows, so 64 animates 64 to
            // 100 over 1000 ms. The text must hold an integer, or toInt throws.
            val animator = ValueAnimator.ofInt(
                speedingProText.text.toString().toInt(), 
                100
            )
            
            animator.addUpdateListener { anim ->
                val speedingProText = activity.findViewById<TextView>(R.id.speedingProText)
                speedingProText.text = (anim?.animatedValue as Int).toString()
            }
            
            animator.duration = 1000
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(anim: Animator) {}
                override fun onAnimationEnd(anim: Animator) {
                    activity.speedJob?.cancel()
                    MainActivity.finishSpeedUp(activity)
                }
                override fun onAnimationCancel(anim: Animator) {}
                override fun onAnimationRepeat(anim: Animator) {}
            })
            animator.start()
            
            // The animator is stored on the activity so that a later run can cancel it, as the
            // previous one was cancelled above.
            activity.speedAnimator = animator
        }
    }
}
