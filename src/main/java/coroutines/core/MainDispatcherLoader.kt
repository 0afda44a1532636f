/*
 * Chooses the Main coroutine dispatcher once, when the object is first used: the factory with the
 * highest loadPriority creates it from the full factory list. A failure while building the list
 * becomes a ServiceConfigurationError, and no factory or a null dispatcher ends in
 * IllegalStateException.
 */
package coroutines.core

import dispatch.DispatcherFactory
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher
import java.util.Arrays
import java.util.ServiceConfigurationError

@OptIn(InternalCoroutinesApi::class)
internal object MainDispatcherLoader {
    @JvmField val mainDispatcher: MainCoroutineDispatcher = loadMainDispatcher()

    private fun loadMainDispatcher(): MainCoroutineDispatcher {
        val factories = try {
            Arrays.asList(DispatcherFactory()).iterator()
        } catch (e: Throwable) {
            throw ServiceConfigurationError(e.message, e)
        }.asSequence().toList()

        val factory = factories.maxByOrNull { it.loadPriority }
        if (factory != null) {
            val dispatcher = try {
                factory.createDispatcher(factories)
            } catch (e: Throwable) {
                // hintOnError runs before the exception is rethrown, so the caller still sees the
                // creation failure itself.
                factory.hintOnError()
                throw e
            }
            if (dispatcher != null) return dispatcher
        }
        throw IllegalStateException("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'")
    }
}
