/*
 * Writes each animated value into speedingProText on every frame. The Int cast requires an
 * Int-valued animator, such as one made by ValueAnimator.ofInt.
 */
package app.pages.result.speedup

import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener
import android.widget.TextView
import com.brirozo.fast.R
import com.brirozo.fast.pages.result.ResultActivity

class SpeedingTextUpdater(private val activity: ResultActivity) :
    AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        val value = valueAnimator.animatedValue as Int
        activity.findViewById<TextView>(R.id.speedingProText).text = value.toString()
    }
}
