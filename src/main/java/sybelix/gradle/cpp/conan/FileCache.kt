/*
 * Memoizes a value computed from a file and reuses it while the file's last-modified time is
 * unchanged. Map reads and writes are locked, but obtain runs outside the lock. When the map holds
 * capacity entries, the least accessed ones are evicted before an insert, and a capacity of zero
 * or less means no limit.
 */
package sybelix.gradle.cpp.conan

import java.io.File

class FileCache<T>(val capacity: Int, private val obtain: (file: File) -> T) {
    private class Entry<T>(val value: T, val lastModified: Long) {
        var accessCount = 0
    }

    private val cache = mutableMapOf<File, Entry<T>>()

    fun get(file: File): T {
        val entry = synchronized(cache) { cache[file] }

        // A changed timestamp recomputes the value and replaces the old entry.
        return if (entry != null && entry.lastModified == file.lastModified()) {
            synchronized(cache) { entry.accessCount++ }
            entry.value
        } else {
            request(file)
        }
    }

    private fun request(file: File): T {
        val entry = Entry(obtain(file), file.lastModified())

        synchronized(cache) {
            optimize()
            cache[file] = entry
        }

        return entry.value
    }

    // Evicts the least accessed entries until there is room for a new one
    private fun optimize() {
        while (capacity > 0 && cache.size >= capacity) {
            // On equal counts the earlier entry is kept as the candidate, so ties evict the entry
            // met first in the map's insertion order.
            val least = cache.entries.reduce { a, b -> if (a.value.accessCount > b.value.accessCount) b else a }
            cache.remove(least.key)
        }
    }
}
