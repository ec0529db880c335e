/*
 * Runs `conan install` as a Gradle Exec task for the packages and options held in a Context, then
 * converts conan's JSON output into a Settings file. The constructor validates the packages, picks
 * an Arguments parser for the toolchain and registers the first binary; more binaries are added
 * with +=. exec builds the command line, captures stdout, checks the exit value itself, parses the
 * JSON and saves it to output. configure reads that output file and applies it to every registered
 * binary. The C++ standard is taken from the first binary's compiler args and is used both in the
 * cache key and on the command line.
 */
package sybelix.gradle.cpp.conan

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.json.JsonReadFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayOutputStream
import java.io.File
import javax.inject.Inject
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Exec
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.language.cpp.CppBinary

@CacheableTask
@Suppress("LeakingThis")
abstract class TaskConan @Inject internal constructor(
    private val context: Context
) : Exec() {
    @Input
    fun getRevision(): String {
        // Either change invalidates the cached output, e.g. revision 5 and standard 17 give "5/17".
        return "${context.configRevision}/${getCppStandard()}"
    }

    /**
     * Points at context.settings; declaring it as the output lets Gradle restore it from the cache
     * instead of rerunning conan.
     */
    @OutputFile
    val output: File

    /**
     * Starts with context.binary from the constructor; getCppStandard reads only the first entry.
     */
    private val binaries: MutableList<CppBinary> = ArrayList()
    private val argParser: Arguments

    /**
     * Construction throws IllegalStateException if there are no packages or any package version is
     * blank.
     */
    init {
        // validate packages
        check(context.packages.isNotEmpty())
        context.packages.forEach { pkg ->
            check(pkg.version.isNotBlank()) { "Package '${pkg.name}' should have version" }
        }
        // The parser's name becomes conan's compiler setting in prepareArgs.
        this.argParser = Arguments.create(context.toolChain)
        this.output = context.settings
        binaries.add(context.binary)
    }

    /**
     * Duplicates are not filtered out, so a binary added twice has the settings applied twice.
     */
    operator fun plusAssign(binary: CppBinary) {
        binaries.add(binary)
    }

    fun configure() {
        if(binaries.isNotEmpty()) {
            val settings = Settings.fromFile(output)
            binaries.forEach {
                settings.applyToBinary(project, it)
            }
        }
    }

    override fun exec() {
        executable = CONAN_EXEC
        args = prepareArgs(context)
        // The buffer grows past 4096 bytes as needed; all of conan's stdout must be kept so it can
        // be parsed as JSON.
        val buffer = ByteArrayOutputStream( BUF_SIZE)
        standardOutput = buffer
        // Stops Exec from throwing on a non-zero exit, so the check below can give its own
        // message.
        isIgnoreExitValue = true

        try {
            // Creates the parent directory before saveToFile writes output.
            output.parentFile.mkdirs()
            super.exec()
        } catch(ex: Throwable) {
            System.err.println("ERROR: Failed to execute ${executable}.\nPlease install conan in your system with PATH update.")
            throw ex
        }

        // If no execution result is present, the exit-code check is skipped.
        executionResult.orNull?.run {
            check(exitValue == 0)  {
                "ERROR: conan return error, please check your configuration."
            }
        }

        Settings
            .import(parseConfig(buffer.toByteArray()))
            .saveToFile(output)
    }

    private fun prepareArgs(context: Context): List<String> {
        val args = ArrayList<String>()
        args.add(ARG_CMD_INSTALL)
        // add all dependencies
        context.packages.forEach { pkg ->
            args.add(ARG_REQUIRES)
            // A package named foo with version 1.2 gives "--requires foo/1.2".
            args.add("${pkg.name}/${pkg.version}")
            pkg.options.forEach { (key, value) ->
                args.add(ARG_OPTIONS)
                args.add("${pkg.name}/*:${key}=${value}")
            }
        }

        val config = context.config

        // build option
        if(config.build.isNotBlank()) {
            args.add(ARG_BUILD)
            args.add(config.build.trim())
        }

        // remote option
        if(config.remote.isNotBlank()) {
            args.add(ARG_REMOTE)
            args.add(config.remote.trim())
        }

        // no-remote option
        if(config.offline) {
            args.add(ARG_NO_REMOTE)
        }

        // set compiler
        args.add(ARG_SETTINGS)
        args.add("${ARG_COMPILER}=${argParser.name}")

        // cpp std version
        getCppStandard().let {
            // 0 means no standard was found, so compiler.cppstd is left out.
            if(it > 0) {
                args.add(ARG_SETTINGS)
                args.add("${ARG_CPP_STD}=${it}")
            }
        }

        // set build_type
        args.add(ARG_SETTINGS)
        context.isDebugTask.also { debug ->
            if(debug) {
                args.add("${ARG_BUILD_TYPE}=${BUILD_TYPE_DEBUG}")
                // When no build policy is configured, Debug runs add "--build missing" so conan
                // builds any missing packages.
                if (config.build.isBlank()) {
                    args.add(ARG_BUILD)
                    args.add(BUILD_MISSING)
                }
            } else {
                args.add("${ARG_BUILD_TYPE}=${BUILD_TYPE_RELEASE}")
            }
        }

        // notify conan that json output required
        args.add(ARG_FORMAT)
        args.add(FORMAT_JSON)

        // configuration output dir
        args.add(ARG_OUTPUT_DIR)
        args.add(context.conanDir.toString())

        return args
    }

    private fun parseConfig(buffer: ByteArray): JsonNode {
        val factory = JsonFactory()
        // Lets conan output with trailing commas parse without an error.
        factory.configure(JsonReadFeature.ALLOW_TRAILING_COMMA.mappedFeature(), true)

        return ObjectMapper(factory).readTree(buffer)
    }

    private fun getCppStandard(): Int {
        // Parses the first binary's compiler args, takes the first value under the standard key,
        // or 0 if there is none, and casts it to Int. For example, [17] gives 17. This resolves
        // the compile task provider.
        return if(binaries.isEmpty()) 0 else argParser
            .parse(binaries.first().compileTask.get().compilerArgs.get())[Arguments.ARG_COMPILER_STANDARD].
                let { standard -> standard?.first() ?: 0 } as Int
    }

    private companion object {
        // output buffer size and command line arguments
        const val BUF_SIZE = 4096
        const val CONAN_EXEC = "conan"
        const val ARG_CMD_INSTALL = "install"
        const val ARG_REQUIRES = "--requires"
        const val ARG_BUILD = "--build"
        const val ARG_OPTIONS = "--options"
        const val ARG_REMOTE = "--remote"
        const val ARG_NO_REMOTE = "--no-remote"

        const val ARG_SETTINGS = "--settings"
        const val ARG_COMPILER = "compiler"
        const val ARG_CPP_STD = "compiler.cppstd"

        // build types
        const val ARG_BUILD_TYPE = "build_type"
        const val BUILD_TYPE_DEBUG = "Debug"
        const val BUILD_TYPE_RELEASE = "Release"
        const val BUILD_MISSING = "missing"

        // output
        const val ARG_OUTPUT_DIR = "-of"
        const val ARG_FORMAT = "--format"
        const val FORMAT_JSON = "json"
    }
}
