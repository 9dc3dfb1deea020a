package locationbinding

import android.view.View

/** The location-disabled card and its message. */
class LocationDisabledBinding(val root: View, val message: View)
