/*
 * Checks that Settings collects dirs, libs, flags, macros and runtime libraries from a Conan
 * graph, and that a save and reload gives back an equal object.
 */
package sybelix.gradle.cpp.conan

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SettingsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun fromConanGraphAndBack() {
        listOf("include", "lib", "bin").forEach { File(dir, it).mkdir() }
        val libs = listOf("lib/libz.so", "lib/libz.so.1", "bin/Z.DLL").map { File(dir, it).apply { createNewFile() } }
        File(dir, "lib/libz.a").createNewFile()
        // Of the three include dirs only the existing absolute one is kept, the blank lib name is
        // dropped, and node 2's component adds m and C.
        val graph = """{"graph": {"nodes": {
            "1": {"cpp_info": {"root": {"includedirs": ["$dir/include", "include", "$dir/missing"], "libdirs": ["$dir/lib"],
                "bindirs": ["$dir/bin"], "libs": ["z", " "], "defines": ["A=1", "B"], "cxxflags": ["-pthread"]}}},
            "2": {"cpp_info": {"components": {"c": {"libs": ["m"], "defines": ["C = 2"]}}}}}}}"""

        val settings = Settings.import(ObjectMapper().readTree(graph))
        assertEquals(setOf(File(dir, "include")), settings.includeDirs)
        assertEquals(setOf(File(dir, "lib")), settings.libDirs)
        assertEquals(setOf("z", "m"), settings.libs)
        assertEquals(setOf("-pthread"), settings.cxxFlags)
        // B without a value maps to null, and the spaces around C = 2 are trimmed.
        assertEquals(mapOf("A" to "1", "B" to null, "C" to "2"), settings.macros)
        // libz.a is not a runtime library, while both .so files in lib and the DLL in bin are.
        assertEquals(libs.toSet(), settings.runtimeLibs)

        val file = File(dir, "conan.json").also { settings.saveToFile(it) }
        assertEquals(settings, Settings.fromFile(file))
    }
}
