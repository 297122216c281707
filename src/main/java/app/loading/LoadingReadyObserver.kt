/*
 * When readiness turns true, starts the activity's progress animation with 1000 and 200 and passes
 * a LoadingFinisher that wraps this observer.
 */
package app.loading

import androidx.lifecycle.Observer
import com.brirozo.fast.pages.loading.LoadingActivity

class LoadingReadyObserver(val activity: LoadingActivity) : Observer<Boolean> {

    override fun onChanged(ready: Boolean) {
        if (ready) {
            activity.animateProgress(1000, 200, LoadingFinisher(this))
        }
    }
}
