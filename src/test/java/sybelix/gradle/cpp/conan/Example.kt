package sybelix.gradle.cpp.conan

import java.io.File
import kotlin.system.exitProcess
import org.gradle.language.cpp.CppBinary
import org.gradle.language.nativeplatform.ComponentWithExecutable
import org.gradle.language.nativeplatform.ComponentWithSharedLibrary

/**
 * Runs the build in the directory given (default example/) as Gradle would, then prints each
 * TaskConan's settings file and what the plugin applied to each C++ binary.
 */
fun main(args: Array<String>) {
    // Gradle's worker threads would keep the JVM alive, so the exit is explicit.
    exitProcess(try {
        val project = GradleSteps.configure(File(args.firstOrNull() ?: "example"))
        GradleSteps.runConanTasks(project).forEach { println("${it.name}: ${it.output}") }
        project.components.withType(CppBinary::class.java).forEach { binary ->
            val compile = binary.compileTask.get()
            val link = when (binary) {
                is ComponentWithExecutable -> binary.linkTask.get()
                is ComponentWithSharedLibrary -> binary.linkTask.get()
                else -> null
            }
            println("${binary.name}: includes=${compile.includes.files} macros=${compile.macros} " +
                "compilerArgs=${compile.compilerArgs.get()} linkerArgs=${link?.linkerArgs?.get() ?: emptyList<String>()} " +
                "runtimeLibraries=${binary.runtimeLibraries.files}")
        }
        0
    } catch (e: Throwable) {
        generateSequence(e) { it.cause }.forEach { System.err.println(it.message) }
        1
    })
}
