/*
 * Handles changes of observed boolean flags for MainActivity, with one observer instance per flag,
 * selected by the kind set at construction. Each case casts the value to Boolean and, when true,
 * acts on the owning activity: it spins two state images, shows the home ad, shows a cached
 * connecting ad, opens the result screen, or reveals the speed-up group. On false, kinds 0 and 4
 * undo their effect and the others do nothing.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.Observer;

import com.brirozo.fast.R;
import com.brirozo.fast.pages.main.MainActivity;
import com.brirozo.fast.pages.result.ResultActivity;

import app.ads.AdCache;
import app.ads.base.AdController;
import app.ads.fullscreen.FullscreenAd;
import app.analytics.Analytics;

/* Observer of MainActivity state flags; the kind selects which flag is handled. */
public final class MainStateObserver implements Observer<Object> {
    public final int kind;
    public final Object owner;

    public MainStateObserver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (this.kind) {
            case 0:
                Boolean bool = (Boolean) obj;
                // The emitted value must be a non-null Boolean, because booleanValue() on null
                // throws before any case logic runs.
                if (bool.booleanValue()) {
                    ImageView imageView = ((MainActivity) this.owner).findViewById(R.id.redBgImg);
                    Animation loadAnimation = AnimationUtils.loadAnimation((MainActivity) this.owner, R.anim.rotate_anim);
                    // LinearInterpolator replaces whatever interpolator the resource declares, so
                    // the rotation runs at a constant speed.
                    loadAnimation.setInterpolator(new LinearInterpolator());
                    imageView.startAnimation(loadAnimation);
                    ImageView imageView2 = ((MainActivity) this.owner).findViewById(R.id.vpnStateImg);
                    Animation loadAnimation2 = AnimationUtils.loadAnimation((MainActivity) this.owner, R.anim.rotate_anim);
                    loadAnimation2.setInterpolator(new LinearInterpolator());
                    imageView2.startAnimation(loadAnimation2);
                    return;
                }
                ((MainActivity) this.owner).findViewById(R.id.redBgImg).clearAnimation();
                ((MainActivity) this.owner).findViewById(R.id.vpnStateImg).clearAnimation();
                return;
            case 1:
                Boolean bool2 = (Boolean) obj;
                if (bool2.booleanValue()) {
                    ((MainActivity) this.owner).showHomeAd();
                    return;
                }
                return;
            case 2:
                Boolean bool3 = (Boolean) obj;
                if (bool3.booleanValue()) {
                    AdController popCachedAd = AdCache.INSTANCE.popCachedAd("AdLocationConnecting");
                    // Only a FullscreenAd is shown. A null result or any other controller type
                    // falls through to the failure call below, so the view model's callback is
                    // notified on both paths.
                    if (popCachedAd instanceof FullscreenAd) {
                        ((FullscreenAd) popCachedAd).setPlace("internet");
                        MainActivity activity = (MainActivity) this.owner;
                        popCachedAd.show(activity, -1, activity.getViewModel().getAdCallback());
                        return;
                    }
                    ((MainActivity) this.owner).getViewModel().getAdCallback().onAdFailed(null, "no ad");
                    return;
                }
                return;
            case 3:
                Boolean bool4 = (Boolean) obj;
                if (bool4.booleanValue()) {
                    Activity activity = (MainActivity) this.owner;
                    // The main activity is not finished here, so it stays beneath ResultActivity.
                    activity.startActivity(new Intent(activity, ResultActivity.class));
                    return;
                }
                return;
            case 4:
                Boolean bool5 = (Boolean) obj;
                if (bool5.booleanValue()) {
                    // The event is logged on every true emission, so repeated true values log it
                    // repeatedly.
                    Analytics.INSTANCE.logEvent("speedup_show_h", null);
                    Group group = ((MainActivity) this.owner).findViewById(R.id.speedGroup);
                    group.setVisibility(View.VISIBLE);
                    return;
                }
                Group group2 = ((MainActivity) this.owner).findViewById(R.id.speedGroup);
                // GONE, not INVISIBLE: the hidden group also gives up its layout space.
                group2.setVisibility(View.GONE);
                return;
            default:
                // Any kind outside 0 to 4 throws a NullPointerException.
                throw null;
        }
    }
}
