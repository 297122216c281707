/*
 * Routes a view click to one of two LocationActivity actions, chosen by the integer code fixed at
 * construction: code 0 calls exitWithAd on the target, and code 1 opens GiftActivity from it.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brirozo.fast.pages.gift.GiftActivity;
import com.brirozo.fast.pages.locations.LocationActivity;

/* Click handler for LocationActivity; the action code selects what a click does. */
public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;

    public ActionClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        if (this.action == 0) {
            ((LocationActivity) this.target).exitWithAd();
        } else if (this.action == 1) {
            // For code 1, target is also the Context that builds the intent and the activity that
            // starts it.
            Activity activity = (LocationActivity) this.target;
            Intent intent = new Intent(activity, GiftActivity.class);
            intent.putExtra("from", "nation");
            activity.startActivity(intent);
        } else {
            // Any other code throws a NullPointerException.
            throw null;
        }
    }
}
