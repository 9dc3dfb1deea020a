// Stand-in for the analytics service, which can't be reached here: each event is only written to the log.
package utils

import android.util.Log

object AnalyticsTracker {
    fun trackEvent(name: String) {
        // Logs at info level, tagged AnalyticsTracker, with the bare event name as the message.
        Log.i("AnalyticsTracker", name)
    }
}
