package coroutines.core

import dispatch.DispatcherFactory
import dispatch.MainDispatcher
import java.util.Arrays
import java.util.ServiceConfigurationError

internal object MainDispatcherLoader {
    @JvmField val mainDispatcher: MainDispatcher = loadMainDispatcher()

    private fun loadMainDispatcher(): MainDispatcher {
        val fastServiceLoader = try {
            System.getProperty("kotlinx.coroutines.fast.service.loader")
        } catch (e: SecurityException) {
            null
        }
        fastServiceLoader?.toBoolean()
        val factories = try {
            Arrays.asList(DispatcherFactory()).iterator()
        } catch (e: Throwable) {
            throw ServiceConfigurationError(e.message, e)
        }.asSequence().toList()

        val factory = factories.maxByOrNull { it.priority() }
        if (factory != null) {
            val dispatcher = try {
                factory.create(factories)
            } catch (e: Throwable) {
                factory.errorHint()
                throw e
            }
            if (dispatcher != null) return dispatcher
        }
        throw IllegalStateException("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'")
    }
}
