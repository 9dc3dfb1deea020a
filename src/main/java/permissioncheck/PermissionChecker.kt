/*
 * Answers permission questions for the location features through EasyPermissions and the fragment
 * API.
 */
package permissioncheck

import android.Manifest
import android.content.Context
import androidx.fragment.app.Fragment
import pub.devrel.easypermissions.EasyPermissions

class PermissionChecker(private val context: Context) {
    /**
     * True only when every given permission is granted, so isGranted needs both coarse and fine
     * location.
     */
    fun hasPermissions(vararg permissions: String) = EasyPermissions.hasPermissions(context, *permissions)

    fun shouldShowRationale(fragment: Fragment, permission: String) =
        fragment.shouldShowRequestPermissionRationale(permission)

    /** Whether the foreground location permissions are held. */
    fun isGranted() =
        hasPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
}
