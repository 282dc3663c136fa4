/*
 * Raised when a contract has no registration or its instance fails the contract cast.
 */
package nl.dallemex.inject.exception

class TypeNotResolvedException : Exception {

    constructor(type: Class<*>) : super("Could not resolve $type.") {
        this.type = type
    }

    constructor(type: Class<*>, innerException: Exception) : super("Could not resolve $type.", innerException) {
        this.type = type
    }

    var type: Class<*>
}
