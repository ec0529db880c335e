/*
 * Checks that package versions and option names and values are trimmed, and that blank ones are
 * rejected.
 */
package sybelix.gradle.cpp.conan

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConfigTest {
    @Test
    fun packageTrimsAndSpellsBooleans() {
        val pkg = Config().requires("zlib").version(" 1.3 ")
            .option(" shared " to " TRUE ").option("fPIC" to "false").option("mode" to " Fast ")
        assertEquals("1.3", pkg.version)
        // TRUE and false are matched regardless of case and spelled True and False, while Fast is
        // only trimmed.
        assertEquals(mapOf("shared" to "True", "fPIC" to "False", "mode" to "Fast"), pkg.options)
    }

    @Test
    fun packageRejectsBlankNames() {
        val pkg = Config().requires("zlib")
        assertThrows<IllegalArgumentException> { pkg.version("  ") }
        assertThrows<IllegalArgumentException> { pkg.option(" " to "x") }
    }
}
