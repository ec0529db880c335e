/*
 * Bundles the state for one C++ binary: the project, the config, the package set chosen by isTest,
 * the binary and its compile task. It also derives a task name and a settings file path from them.
 * create returns null when the chosen package set is empty or the binary has no compile task, so
 * callers can skip that binary.
 */
package sybelix.gradle.cpp.conan

import java.io.File
import org.gradle.api.Project
import org.gradle.language.cpp.CppBinary
import org.gradle.language.cpp.tasks.CppCompile
import org.gradle.nativeplatform.toolchain.NativeToolChain
import org.gradle.nativeplatform.toolchain.VisualCpp

internal class Context private constructor(
    val project: Project,
    val config: Config,
    val packages: Collection<Config.Package>,
    val isTest: Boolean,
    val binary: CppBinary,
    val compileTask: CppCompile
) {
    val toolChain: NativeToolChain = binary.toolChain
    val isDebug = !binary.isOptimized
    /**
     * The Debug suffix applies only to unoptimized Visual C++ binaries, so an unoptimized GCC
     * binary still gets the plain name.
     */
    val isDebugTask = isDebug && toolChain is VisualCpp
    /**
     * It must stay below isDebugTask, because property initializers run in declaration order. An
     * unoptimized Visual C++ test binary gives "conanDebugTest".
     */
    val taskName = name()
    val conanDir = File(project.layout.buildDirectory.get().asFile, BASE_NAME)
    /**
     * For example, the file is "conanDebugTest.json" inside the conan folder of the build
     * directory.
     */
    val settings = File(conanDir, "$taskName$JSON_SUFFIX")
    val configRevision: Int
        get() = config.revision(packages)

    private fun name(): String {
        var name = BASE_NAME

        if (isDebugTask)
            name += DEBUG_SUFFIX

        if (isTest)
            name += TEST_SUFFIX

        return name
    }

    companion object {
        private const val BASE_NAME = "conan"
        private const val DEBUG_SUFFIX = "Debug"
        private const val TEST_SUFFIX = "Test"
        private const val JSON_SUFFIX = ".json"

        fun create(project: Project, config: Config, binary: CppBinary, isTest: Boolean): Context? {
            val packages = if (isTest) config.testPackages else config.packages

            if (packages.isEmpty())
                return null

            val compileTask = binary.compileTask.orNull ?: return null
            return Context(project, config, packages, isTest, binary, compileTask)
        }
    }
}
