/*
 * Wraps an activity class as a (Context) -> PendingIntent function that opens that activity,
 * bringing an existing instance to the front.
 */
package f.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import kotlin.reflect.KClass

class ActivityIntentFactory(private val activityClass: KClass<*>) : (Context) -> PendingIntent {
	override fun invoke(context: Context): PendingIntent = PendingIntent.getActivity(context, 0,
		Intent(context, activityClass.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 0)
}
