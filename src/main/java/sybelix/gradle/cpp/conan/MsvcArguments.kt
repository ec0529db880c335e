package sybelix.gradle.cpp.conan

/**
 * Maps option keys to MSVC flags, e.g. "compiler_standard" [17] gives "/std:c++17".
 */
class MsvcArguments : ArgumentsImpl(mapOf(
    "compiler_standard" to { a, b -> b.add("/std:c++${a.first()}")},
    "compiler_include_dirs" to { a, b -> a.forEach { b.add("/I$it") } },
    "linker_lib_dirs" to { a, b -> a.forEach { b.add("/LIBPATH:$it") } },
    "linker_libs" to { a, b ->
        a.forEach {
            var name = it.toString().trim()
            // The suffix check ignores case: "zlib" becomes "zlib.lib", "Z.LIB" stays as is.
            if (!name.lowercase().endsWith(LIB_SUFFIX))
                name += LIB_SUFFIX
            b.add(name)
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
                val a = arg.trim()
                // Only arguments starting with "/" or "-" are read; all others are skipped.
                val stdArg = trimPrefix(a, ARG_KEY) ?: trimPrefix(a, ARG_KEY2) ?: continue
                trimPrefix(stdArg, ARG_STD)?.let{
                    // A later /std flag replaces an earlier one. A non-numeric value such as
                    // "latest" is skipped.
                    it.trim().toIntOrNull()?.let { std -> put("compiler_standard", listOf(std)) }
                }
            }
            this
        }
}
