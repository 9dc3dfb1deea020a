/*
 * Maps a type and an optional qualifier to a creator that takes parameters; registering a type
 * again replaces its earlier definition.
 */
package di

import app.value.Qualifier
import kotlin.reflect.KClass

/** The app's dependency container: one definition per type; a single is made once, on first use. */
class DependencyContainer {
    private val definitions = HashMap<Pair<KClass<*>, Qualifier?>, (Any?) -> Any>()

    fun <T : Any> single(type: KClass<T>, create: () -> T) {
        // The lazy delegate runs create on the first get and returns that same instance
        // afterwards.
        val instance by lazy(create)
        definitions[type to null] = { instance }
    }

    fun <T : Any> factory(type: KClass<T>, create: (parameters: Any?) -> T) {
        definitions[type to null] = create
    }

    fun rootScope(): DependencyContainer = this

    /**
     * A missing definition throws IllegalStateException.
     */
    fun get(type: KClass<*>, qualifier: Qualifier?, parameters: Any?): Any =
        (definitions[type to qualifier] ?: error("No definition of $type ($qualifier)")).invoke(parameters)
}
