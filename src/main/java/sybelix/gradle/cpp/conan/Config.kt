/*
 * Holds the dependency settings: a build policy defaulting to "missing", a remote, an offline
 * flag, and separate package sets for main and test builds. requires and testRequires register a
 * package by name and return the stored instance, which is then configured through the chained
 * version, option and shared calls. revision combines these settings with a given package
 * collection into one hash, so a change to any of them gives a different value. Package inputs are
 * normalized: versions and option keys are trimmed and must not be blank, and "true" or "false" in
 * any case is stored as "True" or "False".
 */
package sybelix.gradle.cpp.conan

import java.util.Objects

open class Config {
    var build = DEFAULT_BUILD_VALUE

    var remote = ""

    var offline = false

    private val _packages = mutableSetOf<Package>()

    private val _testPackages = mutableSetOf<Package>()

    fun requires(name: String): Package {
        val pkg = Package(name).also {
            _packages += it
        }

        // A package equal to one already stored is not added, so the stored one is returned.
        return _packages.first { it == pkg }
    }

    fun testRequires(name: String): Package {
        val pkg = Package(name).also {
            _testPackages += it
        }

        // A package equal to one already stored is not added, so the stored one is returned.
        return _testPackages.first { it == pkg }
    }

    // Hash of the settings that affect the resolved dependencies
    internal fun revision(packages: Collection<Package>) = Objects.hash(build, remote, offline, packages)

    /**
     * Exposes the stored set itself, typed read-only.
     */
    internal val packages: Collection<Package>
        get() = _packages

    internal val testPackages: Collection<Package>
        get() = _testPackages

    /**
     * As a data class, its equality and hash cover name, version and options, not just the name.
     */
    data class Package(val name: String, var version: String = "", val options: MutableMap<String, String> = mutableMapOf()) {
        /**
         * The trimmed value is assigned before the blank check, so "  " sets an empty version and
         * then throws.
         */
        fun version(value: String) = apply {
            version = value.trim()

            if (version.isBlank())
                throw IllegalArgumentException("Version shouldn't be empty (package $name)")
        }

        fun option(value: Pair<String, String>) = apply {
            val key = value.first.trim()

            if (key.isBlank())
                throw IllegalArgumentException("Option name shouldn't be empty (package $name)")

            // For example, (" fPIC ", " TRUE ") stores "fPIC" -> "True".
            options[key] = normalizeBoolean(value.second.trim())
        }

        fun shared(enabled: Boolean) = apply {
            options[OPT_SHARED] = if (enabled) TRUE else FALSE
        }

        /**
         * Only exact case-insensitive matches are converted; "yes" or "1" are kept as given.
         */
        private fun normalizeBoolean(value: String) =
            when (value.lowercase()) {
                "true" -> TRUE
                "false" -> FALSE
                else -> value
            }
    }

    companion object {
        const val NAME = "conan"

        private const val DEFAULT_BUILD_VALUE = "missing"
        private const val OPT_SHARED = "shared"

        private const val TRUE = "True"
        private const val FALSE = "False"
    }
}
