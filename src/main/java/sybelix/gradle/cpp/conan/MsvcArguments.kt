/*
 * Renders generic compiler and linker argument groups as MSVC flags through a table of lambdas
 * handed to ArgumentsImpl, and parse reads such flags back. The rendering lambdas and parse share
 * the companion's prefix and suffix constants.
 */
package sybelix.gradle.cpp.conan

import sybelix.gradle.cpp.conan.Arguments.Companion.ARG_COMPILER_INCLUDE_DIRS
import sybelix.gradle.cpp.conan.Arguments.Companion.ARG_COMPILER_STANDARD
import sybelix.gradle.cpp.conan.Arguments.Companion.ARG_LINKER_LIBS
import sybelix.gradle.cpp.conan.Arguments.Companion.ARG_LINKER_LIB_DIRS

/**
 * Each map entry receives the collected values and the output list; the standard entry uses only
 * the first value, so [17] gives "/std:c++17".
 */
class MsvcArguments : ArgumentsImpl(mapOf(
    ARG_COMPILER_STANDARD to { values, args -> args.add("/std:c++${values.first()}")},
    ARG_COMPILER_INCLUDE_DIRS to { values, args -> values.forEach { args.add("/I$it") } },
    ARG_LINKER_LIB_DIRS to { values, args -> values.forEach { args.add("/LIBPATH:$it") } },
    ARG_LINKER_LIBS to { values, args ->
        values.forEach {
            // A name such as " zlib " becomes "zlib.lib", while "zlib.LIB" is kept as is because
            // the suffix check ignores case.
            var name = it.toString().trim()
            if (!name.lowercase().endsWith(LIB_SUFFIX))
                name += LIB_SUFFIX
            args.add(name)
        }
    })
){
    private companion object {
        @Deprecated("")
        const val ARG_KEY = "/"

        @Deprecated("")
        const val ARG_KEY2 = "-"

        @Deprecated("")
        const val ARG_STD = "std:c++"

        @Deprecated("")
        const val ARG_INCLUDE_DIR = "I"

        @Deprecated("")
        const val ARG_LIB_PATH = "LIBPATH:"

        @Deprecated("")
        const val LIB_SUFFIX = ".lib"
    }

    override val name: String = "msvc"

    //TODO:correct parsing of values
    override fun parse(args: Collection<String>): Map<String, Collection<Any>> =
        linkedMapOf<String, Collection<Any>>().run {
            for (arg in args){
                val argValue = arg.trim()
                // For "/std:c++17" or "-std:c++17" the switch is "std:c++17"; an argument with
                // neither prefix is skipped.
                val switch = trimPrefix(argValue, ARG_KEY) ?: trimPrefix(argValue, ARG_KEY2) ?: continue
                trimPrefix(switch, ARG_STD)?.let{
                    // A later /std flag replaces an earlier one. A non-numeric value such as
                    // "latest" is skipped.
                    it.trim().toIntOrNull()?.let { std -> put(ARG_COMPILER_STANDARD, listOf(std)) }
                }
            }
            // Only ARG_COMPILER_STANDARD can appear in the returned map.
            this
        }
}
