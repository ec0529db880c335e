/*
 * Keeps every generated argument in one ordered list, and hands each add to the handler registered
 * under that name. The handler map's keys are the supported names.
 */
package sybelix.gradle.cpp.conan

abstract class ArgumentsImpl(private val handlers: Map<String, (values: Collection<Any>, args: MutableCollection<String>) -> Unit>) : Arguments {
    private val _args = mutableListOf<String>()

    override val supported: Collection<String>
        get() = handlers.keys

    override val args: Collection<String>
        get() = _args

    override fun toString(): String = args.joinToString(Arguments.DEFAULT_DELIMITER)

    override fun add(name: String, values: Collection<Any>) {
        val handler = handlers[name]
        // An unknown name throws IllegalArgumentException before anything is appended.
        require(handler != null)
        handler.invoke(values, _args)
    }

    /**
     * Returns the rest of the string, or null when the prefix is absent; for example, ("-Ifoo",
     * "-") gives "Ifoo".
     */
    protected fun trimPrefix(value: String, prefix: String) = if (value.startsWith(prefix)) value.substring(prefix.length) else null
}
