package coveragebinding

import android.widget.ImageView
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.maps.MapView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import holders.Quad
import locationbinding.LocationDisabledBinding
import meteor.test.and.grade.internet.connection.speed.SearchCardView
import tuples.Sextet

/** The views of fragment_coverage. */
class CoverageMapBinding(
    val root: ConstraintLayout,
    val backgroundLocationPermissionView: Quad<*, *, *, *>,
    val coverageMap: MapView,
    val coverageMapLegend: LegendBinding,
    val layoutLocationDisabled: LocationDisabledBinding,
    val layoutNoPermissionCoverage: Quad<*, *, *, *>,
    val locateMeButton: FloatingActionButton,
    val locationPermissionMapImage: ImageView,
    val locationSearchButton: FloatingActionButton,
    val locationSearchView: SearchCardView,
    val operatorFilterCardView: Sextet<*, *, *, *, *, *>,
    val topBarBarrier: Barrier
)
