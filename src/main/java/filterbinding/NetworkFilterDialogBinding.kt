package filterbinding

import android.view.View

/** The views of coverage_map_network_filter_dialog. */
class NetworkFilterDialogBinding(
    val root: View, val checkBox2g: View, val checkBox4g: View, val checkBox5g: View, val closeIcon: View,
    val guideline1: View, val guideline3: View, val infoIcon: View, val networkRadioGroup: View,
    val operatorLabel: View, val typeLabel: View
)
