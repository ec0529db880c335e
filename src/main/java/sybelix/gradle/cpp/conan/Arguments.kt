/*
 * Maps named compiler and linker settings to a toolchain's command-line strings, and parses such
 * strings back into named values. The ARG_ constants are the names that add accepts and parse
 * returns. create chooses the implementation from the Gradle toolchain type.
 */
package sybelix.gradle.cpp.conan

import org.gradle.nativeplatform.toolchain.GccCompatibleToolChain
import org.gradle.nativeplatform.toolchain.NativeToolChain
import org.gradle.nativeplatform.toolchain.VisualCpp

interface Arguments {
    val name: String
    val supported: Collection<String>
    val args: Collection<String>

    override fun toString(): String

    /**
     * The vararg form wraps the values in a list and forwards them to the collection overload.
     */
    fun add(name: String, vararg values: Any) = add(name, values.asList())

    fun add(name: String, values: Collection<Any>)

    fun parse(args: Collection<String>): Map<String, Collection<Any>>

    companion object {
        const val DEFAULT_DELIMITER = " "
        const val ARG_COMPILER_INCLUDE_DIRS = "compiler_include_dirs"
        const val ARG_COMPILER_STANDARD = "compiler_standard"
        const val ARG_LINKER_LIB_DIRS = "linker_lib_dirs"
        const val ARG_LINKER_LIBS = "linker_libs"

        fun create(toolchain: NativeToolChain): Arguments {
            // VisualCpp is checked before GccCompatibleToolChain, and any other toolchain type
            // throws IllegalArgumentException.
            return if (toolchain is VisualCpp) {
                MsvcArguments()
            } else if (toolchain is GccCompatibleToolChain) {
                GccCompatibleArguments()
            } else {
                throw IllegalArgumentException("Toolchain is not supported")
            }
        }
    }
}
