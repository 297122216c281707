/*
 * Update listener that writes each animated value into the speed-up progress text. The animator
 * must produce Int values, or the cast throws.
 */
package app.main.speedup

import android.animation.ValueAnimator
import android.widget.TextView
import com.brirozo.fast.R
import com.brirozo.fast.pages.main.MainActivity

class SpeedingProListener(private val activity: MainActivity) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator?) {
        val speedingProText = activity.findViewById<TextView>(R.id.speedingProText)
        speedingProText.text = (animation?.animatedValue as Int).toString()
    }
}
