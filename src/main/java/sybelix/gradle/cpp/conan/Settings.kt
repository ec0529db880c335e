/*
 * Gathers C++ build settings from a JSON tree and applies them to a Gradle C++ binary's compile
 * task, link task and runtime libraries configuration. The private JsonNode constructor walks
 * every array in the tree, sorts each one into a set by its key name, splits defines into macro
 * name and value, and then scans directories for shared library files. fromFile instead binds the
 * whole file straight onto the data class fields through Jackson, behind a FileCache, and
 * saveToFile writes those same fields back out.
 */
package sybelix.gradle.cpp.conan

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.json.JsonReadFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.io.FilenameFilter
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.internal.artifacts.configurations.DefaultConfiguration
import org.gradle.internal.Factory
import org.gradle.language.cpp.CppBinary
import org.gradle.language.nativeplatform.ComponentWithExecutable
import org.gradle.language.nativeplatform.ComponentWithSharedLibrary
import org.gradle.nativeplatform.tasks.AbstractLinkTask

data class Settings(val includeDirs: MutableSet<File> = mutableSetOf(), val macros: MutableMap<String, String?> = mutableMapOf(), val cxxFlags: MutableSet<String> = mutableSetOf(), val libDirs: MutableSet<File> = mutableSetOf(), val libs: MutableSet<String> = mutableSetOf(), val runtimeLibs: MutableSet<File> = mutableSetOf() ) {
    /**
     * Keys are matched at any depth, so arrays with the same key in different nested objects merge
     * into one set, and arrays under any other key are ignored.
     */
    private constructor(config: JsonNode) : this() {
        val defines = mutableSetOf<String>()
        val binDirs = mutableSetOf<File>()
        walkRoot(config) { name, node ->
            when(name){
                NODE_INCLUDE_DIRS -> processDirs(node, includeDirs)
                NODE_DEFINES -> processValues(node, defines)
                NODE_CXX_FLAGS -> processValues(node, cxxFlags)
                NODE_LIB_DIRS -> processDirs(node, libDirs)
                NODE_LIBS -> processValues(node, libs)
                NODE_BIN_DIRS -> processDirs(node, binDirs)
            }
        }
        // Defines pass through a set first, so exact duplicates collapse; if two defines give the
        // same name, the later one in insertion order overwrites the earlier macro value.
        defines.forEach { define ->
            processDefine(define).let {
                macros[it.first] = it.second
            }
        }
        // bindirs are only scanned here and never stored; runtimeLibs is a set, so a library found
        // under both a bin dir and a lib dir is kept once.
        runtimeLibraries(binDirs, runtimeLibs)
        runtimeLibraries(libDirs, runtimeLibs)
    }

    companion object {
        private const val NODE_INCLUDE_DIRS = "includedirs"
        private const val NODE_DEFINES  = "defines"
        private const val NODE_CXX_FLAGS  = "cxxflags"
        private const val NODE_LIB_DIRS  = "libdirs"
        private const val NODE_LIBS  = "libs"
        private const val NODE_BIN_DIRS = "bindirs"

        private const val DEFINE_SEPARATOR = '='
        private const val CACHE_CAPACITY = 128

        fun fromFile(file: File): Settings{
            return cache.get(file)
        }

        fun import(node: JsonNode) : Settings{
            return Settings(node)
        }

        private val cache = FileCache(CACHE_CAPACITY) { file ->
            with(JsonFactory()){
                // Trailing commas in the JSON file are accepted, for example [ "a", ].
                configure(JsonReadFeature.ALLOW_TRAILING_COMMA.mappedFeature(), true)
                ObjectMapper(this).readValue(file, Settings::class.java)
            }
        }
    }

    /**
     * If the compile task is not present, the compile settings are skipped without error.
     */
    fun applyToBinary(project: Project, binary: CppBinary) = with(binary){
        binary.compileTask.orNull?.let {
            this@Settings.includeDirs.forEach { dir ->
                it.includes(dir)
            }
            it.macros.putAll(this@Settings.macros)
            it.compilerArgs.addAll(this@Settings.cxxFlags)
        }
        getLinkTask(binary)?.let {
            val linkerArgs = Arguments.create(binary.toolChain)
            linkerArgs.add(Arguments.ARG_LINKER_LIB_DIRS, this@Settings.libDirs)
            linkerArgs.add(Arguments.ARG_LINKER_LIBS, this@Settings.libs)
            it.linkerArgs.addAll(linkerArgs.args)

        }
        if(this@Settings.runtimeLibs.isNotEmpty()){
            when (val rtCfg = this.runtimeLibraries){
                is DefaultConfiguration -> {
                    // Gradle rejects dependency changes on a configuration that has left the
                    // UNRESOLVED state, so its resolution state is reset through this internal API
                    // before the runtime libraries are added.
                    if(rtCfg.state != Configuration.State.UNRESOLVED){
                        rtCfg.callAndResetResolutionState(Factory<Unit> { })
                    }
                    project.dependencies.add(rtCfg.name, project.files(this@Settings.runtimeLibs))
                }
                else -> {
                    // For any other configuration type, only a warning is printed and the runtime
                    // libraries are not added.
                    System.err.println("WARNING: Failed to setup runtime dependencies.")
                }
            }
        }
    }

    fun saveToFile(file: File){
        ObjectMapper().writer().withDefaultPrettyPrinter().writeValue(file, this)
    }

    private fun walkRoot(node: JsonNode, action: (String, JsonNode) -> Unit) {
        // Only the root's fields are walked, so a root that is itself an array yields nothing.
        node.fields().forEach {
            walk(it.key, it.value, action)
        }
    }

    // Recurses into objects and hands every array node to the action
    private fun walk(name: String, node: JsonNode, action: (String, JsonNode) -> Unit) {
        // Scalars are ignored, and arrays are not entered, so objects nested inside an array are
        // never visited.
        when {
            node.isArray -> {
                action(name, node)
            }
            node.isObject -> {
                node.fields().forEach {
                    walk(it.key, it.value, action)
                }
            }
        }
    }

    /**
     * Only non-blank scalars that name an absolute path to an existing directory are kept;
     * relative paths, plain files and missing directories are dropped silently.
     */
    private fun processDirs(node: JsonNode, dest: MutableCollection<File>){
        node.elements().forEach {
            if(it.isValueNode){
                if(!it.asText().isNullOrBlank()){
                    File(it.asText()).let { file ->
                        if(!dest.contains(file) && file.isAbsolute && file.isDirectory){
                            dest.add(file)
                        }
                    }
                }
            }
        }
    }

    /**
     * Nested arrays, objects and blank strings are skipped; numbers and booleans are kept as their
     * text form.
     */
    private fun processValues(node: JsonNode, dest: MutableCollection<String>){
        node.elements().forEach {
            if(it.isValueNode){
                if(!it.asText().isNullOrBlank()){
                    dest.add(it.asText())
                }
            }
        }
    }

    /**
     * Example: " X = 1" gives ("X", "1"), while "BAR" gives ("BAR", null) untrimmed; "A=B=C"
     * splits into three parts, so the whole string becomes the name with a null value.
     */
    private fun processDefine(define: String) : Pair<String, String?> {
        with(define.split(DEFINE_SEPARATOR)){
            if(size == 2){
                return Pair(first().trim(), last().trim())
            }
            return Pair(define, null)
        }
    }

    /**
     * Only the top level of each directory is listed; listFiles returns null for a missing or
     * unreadable directory, which is then skipped.
     */
    private fun runtimeLibraries(dirs: Collection<File>, runtimeLibs: MutableCollection<File>){
        dirs.forEach {dir ->
            dir.listFiles(object : FilenameFilter {
                override fun accept(dir: File?, name: String): Boolean {
                    // Case-insensitive, so libz.so.1, FOO.DLL and bar.so all match.
                    val trimmed = name.trim().lowercase()
                    return when {
                        trimmed.endsWith(".so") -> true
                        trimmed.endsWith(".dll") -> true
                        trimmed.contains(".so.") -> true
                        else -> false
                    }
                }
            })?.let {
                runtimeLibs.addAll(it)
            }
        }
    }

    /**
     * Only executables and shared libraries yield a link task, so any other binary kind gets no
     * linker arguments.
     */
    private fun getLinkTask(binary: CppBinary): AbstractLinkTask? {
        when(binary){
            is ComponentWithExecutable -> {
                return binary.linkTask.orNull
            }
            is ComponentWithSharedLibrary -> {
                return binary.linkTask.orNull
            }
            else -> {
                return null
            }
        }

    }

}
