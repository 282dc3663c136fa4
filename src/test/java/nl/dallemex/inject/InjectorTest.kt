/*
 * Exercises the shared Injector: contracts are bound to implementation classes one at a time or as
 * a map, and resolve builds an implementation by resolving each constructor parameter type the
 * same way. The tests check that one instance is kept per contract and that failures name the type
 * that could not be resolved.
 */
package nl.dallemex.inject

import nl.dallemex.inject.exception.ConstructorException
import nl.dallemex.inject.exception.TypeNotResolvedException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

interface Engine
interface Wheels
interface Car

class V8 : Engine
class Alloy : Wheels
class Sedan(val engine: Engine, val wheels: Wheels) : Car
/**
 * Its only constructor is private, so the injector cannot call it.
 */
class Hidden private constructor() : Engine
class Slow : Wheels {
    /**
     * The pause keeps two concurrent resolves of Wheels overlapping, so both would build their own
     * instance unless creation is guarded.
     */
    init { Thread.sleep(100) }
}

class InjectorTest {

    @BeforeEach
    fun reset() {
        // Registrations and instances live in shared Injector state, so each test starts empty.
        Injector.reset()
    }

    @Test
    fun resolvesConstructorParametersFromOneContractAndAMap() {
        Injector.register(Car::class.java, Sedan::class.java)
        Injector.register(mapOf(Engine::class.java to V8::class.java, Wheels::class.java to Alloy::class.java))

        val car = Injector.resolve(Car::class.java) as Sedan

        assertTrue(car.engine is V8)
        assertTrue(car.wheels is Alloy)
    }

    @Test
    fun keepsOneInstancePerContractUntilReset() {
        Injector.register(Engine::class.java, V8::class.java)
        val engine = Injector.resolve(Engine::class.java)
        assertSame(engine, Injector.resolve(Engine::class.java))

        // Rebinding after a resolve leaves the cached instance in place; constructing Hidden would
        // have thrown instead.
        Injector.register(Engine::class.java, Hidden::class.java)
        assertSame(engine, Injector.resolve(Engine::class.java))

        Injector.register(Wheels::class.java, Slow::class.java)
        val wheels = arrayOfNulls<Any>(2)
        (0..1).map { i -> Thread { wheels[i] = Injector.resolve(Wheels::class.java) }.apply { start() } }.forEach { it.join() }
        assertSame(wheels[0], wheels[1])

        Injector.reset()
        assertThrows<TypeNotResolvedException> { Injector.resolve(Engine::class.java) }
    }

    @Test
    fun failsOnUnknownTypesAndMissingConstructors() {
        assertEquals(Car::class.java, assertThrows<TypeNotResolvedException> { Injector.resolve(Car::class.java) }.type)

        Injector.register(Car::class.java, Sedan::class.java)
        Injector.register(Engine::class.java, Hidden::class.java)
        assertThrows<ConstructorException> { Injector.resolve(Car::class.java) }

        Injector.register(Engine::class.java, V8::class.java)
        // Engine now builds, so the failure moves to Sedan's next parameter and the exception
        // names Wheels, not Car.
        assertEquals(Wheels::class.java, assertThrows<TypeNotResolvedException> { Injector.resolve(Car::class.java) }.type)
    }

    @Test
    fun wrapsAnImplementationOfTheWrongType() {
        Injector.register(Engine::class.java, Alloy::class.java)

        val e = assertThrows<TypeNotResolvedException> { Injector.resolve(Engine::class.java) }

        assertEquals(Engine::class.java, e.type)
        assertTrue(e.cause is ClassCastException)

        Injector.register(mapOf(Car::class.java to Sedan::class.java, Wheels::class.java to Alloy::class.java))
        // Car and Wheels are valid, but Engine still maps to Alloy, so the nested failure names
        // Engine.
        assertEquals(Engine::class.java, assertThrows<TypeNotResolvedException> { Injector.resolve(Car::class.java) }.type)
    }
}
