package unnamed;

import android.app.Activity;
import android.content.Intent;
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

import kotlin.jvm.internal.Intrinsics;

/* Observer of MainActivity state flags; the kind selects which flag is handled. */
public final class MainStateObserver implements Observer<Object> {
    /**
     * Kinds 0 to 4 select a flag; any other kind throws on the first change.
     */
    public final int kind;
    public final Object owner;

    public MainStateObserver(int i, Object obj) {
        this.kind = i;
        this.owner = obj;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (this.kind) {
            case 0:
                Boolean bool = (Boolean) obj;
                Intrinsics.checkNotNullExpressionValue(bool, "it");
                // True starts the rotation on both images, and false clears it, so the animation
                // follows the flag.
                if (bool.booleanValue()) {
                    ImageView imageView = (ImageView) ((MainActivity) this.owner).findViewById(R.id.redBgImg);
                    Animation loadAnimation = AnimationUtils.loadAnimation((MainActivity) this.owner, R.anim.rotate_anim);
                    Intrinsics.checkNotNullExpressionValue(loadAnimation, "anim");
                    // A linear interpolator keeps the rotation speed constant instead of easing at
                    // each end.
                    loadAnimation.setInterpolator(new LinearInterpolator());
                    imageView.startAnimation(loadAnimation);
                    ImageView imageView2 = (ImageView) ((MainActivity) this.owner).findViewById(R.id.vpnStateImg);
                    // Each image gets its own Animation loaded from the same resource rather than
                    // sharing one instance.
                    Animation loadAnimation2 = AnimationUtils.loadAnimation((MainActivity) this.owner, R.anim.rotate_anim);
                    Intrinsics.checkNotNullExpressionValue(loadAnimation2, "anim");
                    loadAnimation2.setInterpolator(new LinearInterpolator());
                    imageView2.startAnimation(loadAnimation2);
                    return;
                }
                ((ImageView) ((MainActivity) this.owner).findViewById(R.id.redBgImg)).clearAnimation();
                ((ImageView) ((MainActivity) this.owner).findViewById(R.id.vpnStateImg)).clearAnimation();
                return;
            case 1:
                Boolean bool2 = (Boolean) obj;
                Intrinsics.checkNotNullExpressionValue(bool2, "it");
                // Only a true value acts here; false is ignored.
                if (bool2.booleanValue()) {
                    ((MainActivity) this.owner).showHomeAd();
                    return;
                }
                return;
            case 2:
                Boolean bool3 = (Boolean) obj;
                Intrinsics.checkNotNullExpressionValue(bool3, "it");
                if (bool3.booleanValue()) {
                    AdController popCachedAd = AdCache.INSTANCE.popCachedAd("AdLocationConnecting");
                    // A null or non-fullscreen cached ad fails this check and only logs "no ad".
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
                Intrinsics.checkNotNullExpressionValue(bool4, "it");
                // Only true opens ResultActivity; false leaves the screen as is.
                if (bool4.booleanValue()) {
                    Activity activity = (MainActivity) this.owner;
                    Intrinsics.checkNotNullParameter(activity, "context");
                    activity.startActivity(new Intent(activity, ResultActivity.class));
                    return;
                }
                return;
            case 4:
                Boolean bool5 = (Boolean) obj;
                Intrinsics.checkNotNullExpressionValue(bool5, "it");
                if (bool5.booleanValue()) {
                    // The event is logged only when the speed group is shown, not when it is
                    // hidden.
                    Analytics.INSTANCE.logEvent("speedup_show_h", null);
                    boolean skipResumeTracking = MainActivity.skipResumeTracking;
                    Group group = (Group) ((MainActivity) this.owner).findViewById(R.id.speedGroup);
                    Intrinsics.checkNotNullExpressionValue(group, "speedGroup");
                    // 0 is View.VISIBLE.
                    group.setVisibility(0);
                    return;
                }
                boolean skipResumeTracking = MainActivity.skipResumeTracking;
                Group group2 = (Group) ((MainActivity) this.owner).findViewById(R.id.speedGroup);
                Intrinsics.checkNotNullExpressionValue(group2, "speedGroup");
                // 8 is View.GONE, so the hidden group also gives up its layout space.
                group2.setVisibility(8);
                return;
            default:
                throw null;
        }
    }
}
