package com.evtavan.headunitrevived.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Backups of the user's settings (the [Settings] preferences only: licence, customer and key data stay
 * out) as JSON: one entry per preference with its type, so an import restores each one as it was.
 */
object SettingsBackupManager {
    private const val FILE_NAME = "tm_auto_settings_backup.json"

    fun exportToDownloadsFile(context: Context): File =
        write(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FILE_NAME), context)

    /** The app's own folder, which needs no storage permission. */
    fun exportToLegacyFile(context: Context): File =
        write(File(context.getExternalFilesDir(null) ?: context.filesDir, FILE_NAME), context)

    fun exportToUri(context: Context, uri: Uri) {
        checkNotNull(context.contentResolver.openOutputStream(uri)) { "Cannot write $uri" }
            .use { it.write(export(context).toString(2).toByteArray()) }
    }

    /** True once every preference in the file has been restored. */
    fun importFromFile(context: Context, file: File): Boolean = import(context, file.readText())

    fun importFromUri(context: Context, uri: Uri): Boolean =
        context.contentResolver.openInputStream(uri)?.use { import(context, it.readBytes().decodeToString()) } ?: false

    /** Clears every setting, so each reads its default again. */
    fun resetFromContext(context: Context): Boolean = Settings(context).prefs.edit().clear().commit()

    private fun write(file: File, context: Context): File {
        file.parentFile?.mkdirs()
        file.writeText(export(context).toString(2))
        return file
    }

    private fun export(context: Context): JSONObject {
        val values = JSONObject()
        Settings(context).prefs.all.forEach { (key, value) ->
            val type = when (value) {
                is Boolean -> "boolean"
                is Int -> "int"
                is Long -> "long"
                is Float -> "float"
                is Set<*> -> "set"
                else -> "string"
            }
            values.put(key, JSONObject().put("type", type).put("value", if (value is Set<*>) JSONArray(value.toList()) else value))
        }
        return JSONObject().put("version", 1).put("settings", values)
    }

    private fun import(context: Context, text: String): Boolean = runCatching {
        val values = JSONObject(text).getJSONObject("settings")
        val editor = Settings(context).prefs.edit().clear()
        values.keys().forEach { key ->
            val entry = values.getJSONObject(key)
            when (entry.getString("type")) {
                "boolean" -> editor.putBoolean(key, entry.getBoolean("value"))
                "int" -> editor.putInt(key, entry.getInt("value"))
                "long" -> editor.putLong(key, entry.getLong("value"))
                "float" -> editor.putFloat(key, entry.getDouble("value").toFloat())
                "set" -> editor.putStringSet(key, entry.getJSONArray("value").let { array -> (0 until array.length()).map(array::getString).toSet() })
                else -> editor.putString(key, entry.getString("value"))
            }
        }
        editor.commit()
    }.onFailure { AppLog.w("Settings import failed: ${it.message}") }.getOrDefault(false)
}
