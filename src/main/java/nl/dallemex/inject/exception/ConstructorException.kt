/*
 * Raised by Injector when an implementation class has no public constructors.
 */
package nl.dallemex.inject.exception

class ConstructorException : Exception("Type contains no constructors.")
