/*
 * Renders the four settings as GCC-style flags and reads back only the language standard. The
 * standard becomes one token such as "-std=c++17". Each include directory becomes two tokens, "-I"
 * and the path. Library directories and libraries become single tokens such as "-L/usr/lib" and
 * "-lz". parse trims each argument and ignores those that do not start with "-".
 */
package sybelix.gradle.cpp.conan

import sybelix.gradle.cpp.conan.Arguments.Companion.ARG_COMPILER_INCLUDE_DIRS
import sybelix.gradle.cpp.conan.Arguments.Companion.ARG_COMPILER_STANDARD
import sybelix.gradle.cpp.conan.Arguments.Companion.ARG_LINKER_LIBS
import sybelix.gradle.cpp.conan.Arguments.Companion.ARG_LINKER_LIB_DIRS

class GccCompatibleArguments : ArgumentsImpl(
        mapOf(
                ARG_COMPILER_STANDARD to { values, args -> args += "$ARG_KEY$ARG_STD${values.first()}" },
                ARG_COMPILER_INCLUDE_DIRS to { values, args ->
                    for (value in values) {
                        // For example, ["/a", "/b"] appends "-I", "/a", "-I", "/b".
                        args += ARG_KEY + ARG_INCLUDE_DIR
                        args += value.toString()
                    }
                },
                ARG_LINKER_LIB_DIRS to { values, args -> values.forEach { value -> args += "${ARG_KEY}$ARG_LIB_PATH$value" } },
                ARG_LINKER_LIBS to { values, args -> values.forEach { value -> args += "${ARG_KEY}$ARG_LIB$value" } }
        )
) {
    override val name: String = "gcc"

    override fun parse(args: Collection<String>): Map<String, Collection<Any>> {
        val res = mutableMapOf<String, Collection<Any>>()

        for (arg in args) {
            val argValue = arg.trim()
            // Arguments without the leading dash, such as file names, are skipped.
            val switch = trimPrefix(argValue, ARG_KEY) ?: continue

            trimPrefix(switch, ARG_STD)?.let {
                // Only the standard is parsed back. "-std=c++17" gives 17, and a later occurrence
                // overwrites an earlier one. A non-numeric suffix such as "2a" is skipped.
                it.trim().toIntOrNull()?.let { std -> res[ARG_COMPILER_STANDARD] = listOf(std) }
            }
        }

        return res
    }

    private companion object {
        const val ARG_KEY = "-"

        const val ARG_STD = "std=c++"

        const val ARG_INCLUDE_DIR = "I"
        const val ARG_LIB_PATH = "L"
        const val ARG_LIB = "l"
    }
}
