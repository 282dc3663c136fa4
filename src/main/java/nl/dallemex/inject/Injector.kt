/*
 * Acts as a global container that maps contract classes to implementation classes and, on
 * resolution, builds each implementation once by reflection and caches it per contract.
 * Constructor parameters are resolved recursively by their types, so each parameter type must
 * itself be registered. Registrations must come before resolution; reset clears both the mappings
 * and the cached instances.
 */
package nl.dallemex.inject

import nl.dallemex.inject.exception.ConstructorException
import nl.dallemex.inject.exception.TypeNotResolvedException
import java.util.concurrent.ConcurrentHashMap

object Injector {

    private val _types = ConcurrentHashMap<Class<out Any>, Class<out Any>>()
    private val _instances = ConcurrentHashMap<Class<out Any>, Any>()

    private inline fun <reified Contract: Any, reified Implementation: Any> register() {
        register(Contract::class.java, Implementation::class.java)
    }

    fun register(contract: Class<out Any>, implementation: Class<out Any>) {
        // Re-registering a contract does not evict an instance already cached for it, which
        // resolveType keeps returning.
        _types[contract] = implementation
    }

    fun register(types: Map<Class<out Any>, Class<out Any>>) {
        types.forEach { (contract, implementation) -> register(contract, implementation) }
    }

    fun <T: Any> resolve(contract: Class<T>): T {
        try {
            // An implementation that is not a subtype of the contract fails here and is rethrown
            // as TypeNotResolvedException.
            return contract.cast(resolveType(contract))
        }
        catch (e: ClassCastException) {
            throw TypeNotResolvedException(contract, e)
        }
    }

    private inline fun <reified T> resolve(): T {
        return resolveType(T::class.java) as T
    }

    /**
     * The monitor is reentrant, so recursive resolution on the same thread proceeds without
     * blocking.
     */
    @Synchronized
    fun resolveType(contract: Class<*>): Any {
        if (_instances.containsKey(contract)) {
            return _instances[contract]!!
        }

        if (!_types.containsKey(contract)) {
            throw TypeNotResolvedException(contract)
        }

        val implementation = _types[contract]!!

        if (implementation.constructors.isEmpty()) {
            throw ConstructorException()
        }

        // Only the first public constructor that reflection lists is used.
        val constructor = implementation.constructors[0]
        val constructorParams = constructor.parameterTypes

        if (constructorParams.isEmpty()) {
            val instance = constructor.newInstance()
            _instances[contract] = instance
            return instance
        }

        // Each constructor parameter is resolved recursively by its type
        val params = constructorParams.map { resolve(it) }
        // Example: A takes a B, and B maps to a no-arg BImpl. BImpl is built and cached under B
        // before A is built.
        val instance = constructor.newInstance(*params.toTypedArray())
        _instances[contract] = instance
        return instance
    }

    @Synchronized
    fun reset() {
        _types.clear()
        _instances.clear()
    }
}
