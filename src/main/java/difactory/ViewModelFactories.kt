/*
 * Bridges the lifecycle library's view model creation to the container: the requested class and
 * the qualifier in the Sextet's second slot select the definition. The plain factory passes the
 * whole Sextet as parameters, while the saved-state factory passes the SavedStateHandle instead,
 * so a definition must expect the kind its factory sends.
 */
package difactory

import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.savedstate.SavedStateRegistryOwner
import app.value.Qualifier
import di.DependencyContainer
import tuples.Sextet

/** Makes view models from the container's definitions, under the qualifier in the parameters' second slot. */
class ViewModelFactory<T : ViewModel>(
    private val scope: DependencyContainer,
    private val parameters: Sextet<*, *, *, *, *, *>
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <VM : ViewModel> create(modelClass: Class<VM>): VM =
        scope.get(modelClass.kotlin, parameters.second as Qualifier?, parameters) as VM
}

/** As ViewModelFactory, for a registry owner (sixth) with initial state (fourth): the definition gets the handle. */
class SavedStateViewModelFactory<T : ViewModel>(
    private val scope: DependencyContainer,
    private val parameters: Sextet<*, *, *, *, *, *>
) : AbstractSavedStateViewModelFactory(parameters.sixth as SavedStateRegistryOwner, parameters.fourth as Bundle?) {
    @Suppress("UNCHECKED_CAST")
    override fun <VM : ViewModel> create(key: String, modelClass: Class<VM>, handle: SavedStateHandle): VM =
        scope.get(modelClass.kotlin, parameters.second as Qualifier?, handle) as VM
}
