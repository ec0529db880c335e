/*
 * Checks that FileCache reuses a loaded value until the file's modification time changes, and
 * evicts the least accessed entry when full.
 */
package sybelix.gradle.cpp.conan

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FileCacheTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun reusedUntilFileChanges() {
        var reads = 0
        val cache = FileCache(0) { reads++; it.readText() }
        val file = File(dir, "f").apply { writeText("1") }
        assertEquals("1", cache.get(file))
        assertEquals("1", cache.get(file))
        assertEquals(1, reads)

        file.writeText("2")
        // Moving the time two seconds ahead makes the change visible even where file times are
        // coarse.
        file.setLastModified(file.lastModified() + 2000)
        assertEquals("2", cache.get(file))
        assertEquals(2, reads)
    }

    @Test
    fun leastAccessedEvictedAtCapacity() {
        val reads = mutableListOf<String>()
        val cache = FileCache(2) { reads += it.name }
        val (a, b, c) = listOf("a", "b", "c").map { File(dir, it).apply { createNewFile() } }
        // a is loaded then hit, b is loaded, c finds two entries and evicts b (one access against
        // a's two), a hits, and b is loaded again.
        listOf(a, a, b, c, a, b).forEach { cache.get(it) }
        assertEquals(listOf("a", "b", "c", "b"), reads)
    }
}
