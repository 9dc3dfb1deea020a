package diowner

import androidx.lifecycle.ViewModelStore
import androidx.savedstate.SavedStateRegistryOwner

/** The store that keeps a screen's view models, and the owner of the registry that saves their state. */
class StoreOwnerHolder(val store: ViewModelStore, val owner: SavedStateRegistryOwner?)
