/*
 * Checks how each tool-chain flavour turns the four supported keys into flags, rejects an unknown
 * key or tool chain, and reads the C++ standard back from flags.
 */
package sybelix.gradle.cpp.conan

import org.gradle.nativeplatform.toolchain.NativeToolChain
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import sybelix.gradle.cpp.conan.Arguments.Companion.ARG_COMPILER_INCLUDE_DIRS
import sybelix.gradle.cpp.conan.Arguments.Companion.ARG_COMPILER_STANDARD
import sybelix.gradle.cpp.conan.Arguments.Companion.ARG_LINKER_LIBS
import sybelix.gradle.cpp.conan.Arguments.Companion.ARG_LINKER_LIB_DIRS

class ArgumentsTest {
    /**
     * Adds one value per key in a fixed order, and both asserted lists follow that order.
     */
    private fun Arguments.addAll(libs: Array<String>) = apply {
        add(ARG_COMPILER_STANDARD, 17)
        add(ARG_COMPILER_INCLUDE_DIRS, "/i")
        add(ARG_LINKER_LIB_DIRS, "/l")
        add(ARG_LINKER_LIBS, *libs)
    }

    @Test
    fun flagsOfEachKey() {
        assertEquals(listOf("-std=c++17", "-I", "/i", "-L/l", "-lz"), GccCompatibleArguments().addAll(arrayOf("z")).args)
        // MSVC appends .lib to a bare name but leaves Z.LIB as given, while GCC splits -I from its
        // path yet joins -L to it.
        assertEquals(listOf("/std:c++17", "/I/i", "/LIBPATH:/l", "z.lib", "Z.LIB"),
            MsvcArguments().addAll(arrayOf("z", "Z.LIB")).args)
    }

    @Test
    fun unsupportedKeyAndToolChainRejected() {
        assertThrows<IllegalArgumentException> { GccCompatibleArguments().add("linker_flags", "-s") }
        val other = object : NativeToolChain {
            override fun getName() = "other"
            override fun getDisplayName() = "other"
        }
        assertThrows<IllegalArgumentException> { Arguments.create(other) }
    }

    @Test
    fun standardParsedBackLastWins() {
        val expected = mapOf(ARG_COMPILER_STANDARD to listOf(20))
        // The single expected 20 shows that the padded entry is read, that c++2b and c++latest do
        // not replace it, and that earlier values are not kept beside it.
        assertEquals(expected, GccCompatibleArguments().parse(listOf("-std=c++17", "-O2", "std=c++14", " -std=c++20 ", "-std=c++2b")))
        assertEquals(expected, MsvcArguments().parse(listOf("/std:c++17", "/O2", "std:c++14", "-std:c++20", "/std:c++latest")))
    }
}
