package unnamed

/**
 * A cell a request body writes its result into, read by the method that ran it.
 */
class ValueHolder(var value: Any? = null)
