/*
 * Gives screens a one-way flow: the view model posts states and actions to LiveData, and the
 * fragment observes both while its view exists, rendering or handling each one.
 */
package mvp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** A view model that publishes view states [S] and one-off view actions [A]; both are set on the main thread. */
abstract class MvpViewModel<S, A> : ViewModel() {
    val viewStates = MutableLiveData<S>()
    val viewActions = MutableLiveData<A>()

    fun setViewState(viewState: S) {
        // setValue throws when it is called off the main thread.
        viewStates.value = viewState
    }

    fun setViewAction(viewAction: A) {
        viewActions.value = viewAction
    }
}

/** A screen that renders its view model's states and handles its actions for as long as its view lives. */
abstract class MvpFragment<S, A, VM : MvpViewModel<S, A>> : Fragment() {
    abstract fun getViewModel(): VM
    abstract fun getLayoutResId(): Int
    abstract fun renderViewState(viewState: S)
    abstract fun handleViewAction(viewAction: A)
    open fun onPresenterAttached() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutResId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view's lifecycle, so the observers go when the view is destroyed, and a
        // rebuilt view gets the latest state at once.
        getViewModel().viewStates.observe(viewLifecycleOwner) { renderViewState(it) }
        getViewModel().viewActions.observe(viewLifecycleOwner) { handleViewAction(it) }
        // Runs after both observers are in place, so anything it publishes reaches the screen.
        onPresenterAttached()
    }
}

interface ViewContract {
    fun clearMap()
}
