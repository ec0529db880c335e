/*
 * Drives the plugin through real build scripts: each test writes package files under the temp dir,
 * configures a project with one of Gradle's C++ plugins, runs the TaskConan tasks by hand, then
 * checks what reached the compile and link tasks. Package include and lib dirs are expected to
 * appear verbatim in the flags, so storePackage's paths serve as the expected values.
 */
package sybelix.gradle.cpp.conan

import java.io.File
import org.gradle.api.Project
import org.gradle.language.cpp.CppBinary
import org.gradle.language.cpp.CppExecutable
import org.gradle.language.cpp.CppSharedLibrary
import org.gradle.language.cpp.CppStaticLibrary
import org.gradle.nativeplatform.test.cpp.CppTestExecutable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * Each job of the plugin through a build script, as Gradle joins it, with stubs/conan on PATH.
 */
class PluginTest {
    @TempDir
    lateinit var dir: File

    // Adds NAME/VERSION to the test's own store, with an include and a lib dir
    private fun storePackage(ref: String, cppInfo: String = "{}") = File(dir, "conan-home/p/$ref").apply {
        File(this, "include").mkdirs()
        File(this, "lib").mkdirs()
        File(this, "cpp_info.json").writeText(cppInfo)
    }

    private fun configure(plugin: String, script: String): Project {
        // The C++ plugin is applied before this one and the test's script comes last, so the
        // script can use the conan block.
        File(dir, "build.gradle").writeText("apply plugin: '$plugin'\napply plugin: 'sybelix.gradle.cpp.conan'\n$script")
        // Every TaskConan gets CONAN_HOME set to the store that storePackage fills inside the temp
        // dir.
        return GradleSteps.configure(dir).also { project ->
            project.tasks.withType(TaskConan::class.java).forEach { it.environment("CONAN_HOME", File(dir, "conan-home")) }
        }
    }

    private fun binaries(project: Project) = project.components.withType(CppBinary::class.java)

    @Test
    fun applicationGetsPackage() {
        val pkg = storePackage("zlib/1.3", """{"libs": ["z"], "defines": ["ZLIB_V=13"], "cxxflags": ["-pthread"]}""")
        File(pkg, "lib/libz.so.1").createNewFile()
        val project = configure("cpp-application", "conan { requires('zlib').version('1.3') }")
        val apps = binaries(project).withType(CppExecutable::class.java)
        // cpp-application creates a debug and a release executable by default, and each compile
        // task must depend on the conan task.
        assertEquals(2, apps.size)
        apps.forEach { assertTrue(project.tasks.getByName("conan") in it.compileTask.get().dependsOn) }

        GradleSteps.runConanTasks(project)
        assertTrue(File(dir, "build/conan/conan.json").isFile)
        apps.forEach {
            val compile = it.compileTask.get()
            assertTrue(File(pkg, "include") in compile.includes.files)
            // The define ZLIB_V=13 is split at the equals sign into a macro name and its value.
            assertEquals(mapOf("ZLIB_V" to "13"), compile.macros)
            assertEquals(listOf("-pthread"), compile.compilerArgs.get())
            // Link flags name the package lib dir and library z, and the file libz.so.1 in that
            // dir becomes a runtime library.
            assertEquals(listOf("-L${File(pkg, "lib")}", "-lz"), it.linkTask.get().linkerArgs.get())
            assertEquals(setOf(File(pkg, "lib/libz.so.1")), it.runtimeLibraries.files)
        }
    }

    @Test
    fun unitTestGetsTestPackage() {
        val pkg = storePackage("gtest/1.14", """{"libs": ["gtest"]}""")
        val project = configure("cpp-unit-test", "conan { testRequires('gtest').version('1.14') }")
        // With only a test requirement no conan task exists, and conanTest alone is registered.
        assertNull(project.tasks.findByName("conan"))

        assertEquals(listOf("conanTest"), GradleSteps.runConanTasks(project).map { it.name })
        val test = binaries(project).withType(CppTestExecutable::class.java).single()
        assertEquals(listOf("-L${File(pkg, "lib")}", "-lgtest"), test.linkTask.get().linkerArgs.get())
    }

    @Test
    fun sharedAndStaticLibraries() {
        val pkg = storePackage("zlib/1.3", """{"libs": ["z"]}""")
        val project = configure("cpp-library",
            "library { linkage = [Linkage.SHARED, Linkage.STATIC] }\nconan { requires('zlib').version('1.3') }")

        GradleSteps.runConanTasks(project)
        // Only the shared variant is checked for link flags; Gradle archives a static library
        // instead of linking it, so only its includes are checked.
        val shared = binaries(project).withType(CppSharedLibrary::class.java).first()
        assertEquals(listOf("-L${File(pkg, "lib")}", "-lz"), shared.linkTask.get().linkerArgs.get())
        val static = binaries(project).withType(CppStaticLibrary::class.java).first()
        assertTrue(File(pkg, "include") in static.compileTask.get().includes.files)
    }

    @Test
    fun installCommand() {
        storePackage("zlib/1.3")
        val project = configure("cpp-application", """
            tasks.withType(CppCompile).configureEach { compilerArgs.add('-std=c++17') }
            conan {
                requires('zlib').version('1.3').shared(true).option(new kotlin.Pair('fPIC', 'FALSE'))
                build = 'never'
                remote = 'local'
                offline = true
            }""")

        val task = GradleSteps.runConanTasks(project).single()
        assertEquals(listOf("install", "--requires", "zlib/1.3", "--options", "zlib/*:shared=True",
            "--options", "zlib/*:fPIC=False", "--build", "never", "--remote", "local", "--no-remote",
            "--settings", "compiler=gcc", "--settings", "compiler.cppstd=17", "--settings", "build_type=Release",
            "--format", "json", "-of", File(dir, "build/conan").toString()), task.args)
    }

    @Test
    fun failures() {
        // A package without a version fails during configuration, and the message may sit anywhere
        // in the cause chain, so the whole chain is searched.
        val noVersion = assertThrows<Exception> { configure("cpp-application", "conan { requires('zlib') }") }
        assertTrue(generateSequence<Throwable>(noVersion) { it.cause }.any { it.message == "Package 'zlib' should have version" })

        val project = configure("cpp-application", "conan { requires('zlib').version('9') }")
        // Version 9 is absent from the store, so running the task fails with the plugin's generic
        // error.
        val missing = assertThrows<Exception> { GradleSteps.runConanTasks(project) }
        assertEquals("ERROR: conan return error, please check your configuration.", missing.message)
    }
}
