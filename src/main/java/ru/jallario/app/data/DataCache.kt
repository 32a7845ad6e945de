package ru.jallario.app.data

import android.content.Context
import java.io.File

/**
 * Offline cache of the last [Lot] list and [Lesson] catalog.
 *
 * Both are stored as plain JSON text files in the app's no-backup directory.
 * Read and write errors are swallowed; a failed read yields null.
 */
class DataCache(context: Context) {

    /**
     * The directory is created once here, and clear() keeps it, so later writes need no mkdirs.
     * noBackupFilesDir is excluded from Android auto backup.
     */
    private val dir: File = File(context.noBackupFilesDir, "cache").apply { mkdirs() }

    /** Последний сохранённый список лотов, либо null, если кэша нет или его не удалось прочитать. */
    fun readLots(): List<Lot>? = read(FILE_LOTS)
        ?.let { runCatching { appJson.decodeFromString(StateResponse.serializer(), it).lots }.getOrNull() }

    fun writeLots(lots: List<Lot>) {
        // Wrapped in StateResponse so that readLots can decode it with the same serializer.
        write(FILE_LOTS, appJson.encodeToString(StateResponse.serializer(), StateResponse(lots)))
    }

    /** Аналогично [readLots] — последний сохранённый список уроков. */
    fun readLessons(): List<Lesson>? = read(FILE_LESSONS)
        ?.let { runCatching { appJson.decodeFromString(LessonsResponse.serializer(), it).items }.getOrNull() }

    fun writeLessons(items: List<Lesson>) {
        write(FILE_LESSONS, appJson.encodeToString(LessonsResponse.serializer(), LessonsResponse(items)))
    }

    /** Deletes every file in the cache directory. */
    fun clear() {
        // listFiles() returns null if the directory is gone, which makes this a no-op.
        dir.listFiles()?.forEach { it.delete() }
    }

    private fun read(name: String): String? = runCatching {
        val file = File(dir, name)
        // A missing file gives null, the same as a read error.
        if (!file.exists()) null else file.readText()
    }.getOrNull()

    private fun write(name: String, text: String) {
        // Failures are dropped, so a cache write never throws to the caller.
        runCatching { File(dir, name).writeText(text) }
    }

    private companion object {
        const val FILE_LOTS = "lots.json"
        const val FILE_LESSONS = "lessons.json"
    }
}
