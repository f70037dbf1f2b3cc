/*
 * Reads and writes gzip-compressed files under the app's files or cache directory, and sends
 * key-value calls to a SharedPreferencesStorage. initialize must run first: it records both
 * directories and sets up the preferences backing that available reports on. A write compresses a
 * channel into a temporary file and renames that file over the target.
 */
package com.vallenex.m11.client.sdk.storage

import android.content.Context
import android.util.Log
import com.vallenex.m11.client.sdk.Const
import com.vallenex.m11.client.sdk.DateUtils
import com.vallenex.m11.client.sdk.Logger
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.copyTo
import io.ktor.utils.io.jvm.javaio.toByteReadChannel
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers

object PermanentStore: Storage {
  private var filesDir: File? = null
  private var cacheDir: File? = null

  internal val storeDispatcher get() = Dispatchers.IO

  fun initialize(context: Context) {
    SharedPreferencesStorage.initialize(context)
    filesDir = context.filesDir
    cacheDir = context.cacheDir
  }

  internal fun resolvePath(relative: String, isCache: Boolean = false): String {
    // Before initialize, the directory is null and the call falls through to SDKStorage.throwInit.
    return selectDirectory(isCache)?.resolve(relative)?.absolutePath ?: SDKStorage.throwInit()
  }

  internal fun mkdirs(path: String): Boolean {
    with(File(path)) {
      // Returns true if anything already exists at the path, whether a file or a directory.
      return exists() || mkdirs()
    }
  }

  internal suspend fun withOpenReadChannel(path: String, consumer: suspend (ByteReadChannel) -> Unit) {
    with(File(path)) {
      // If the path is missing or is a directory, nothing happens and the consumer is never
      // called.
      if(!isFile) return@with
      // The stream closes when use ends, so the consumer must finish reading before it returns.
      BufferedInputStream(FileInputStream(this), 8*1024).use { input ->
        GZIPInputStream(input).toByteReadChannel().let { channel ->
          consumer(channel)
        }
      }
    }
  }

  // Writes through a temporary file, then replaces the target with it.
  internal suspend fun ByteReadChannel.writeToFile(path: String): Boolean {
    val targetFile = File(path)
    // The temporary name keeps the new file in the target's directory.
    val tempFile = File("${path}-${DateUtils.nowMillis}")

    try {
      tempFile.outputStream().let { GZIPOutputStream(it) }.use { fos ->
        copyTo(fos)
      }
      if(targetFile.exists()) {
        // The target is deleted before the rename, so if the rename fails, no file is left at the
        // path.
        targetFile.delete()
      }
      if(!tempFile.renameTo(targetFile)) {
        with("failed to rename the file (from: $tempFile) (to: $path) !".let { "Storage.$it" }) {
          Log.w("M11_SDK", this)
          if(Const.LOG_ALL_TO_FILE) {
            Logger.logToFile { this }
          }
        }
        tempFile.delete()
        return false
      }
      return true
    } catch (e: Exception) {
      with("Storage.Exception during saving data to a file: $path") {
        Log.e("M11_SDK", this, e)
        if(Const.LOG_ALL_TO_FILE) {
          Logger.logToFile { "$this\n${Log.getStackTraceString(e)}" }
        }
      }
      // Any exception while compressing or copying removes the temporary file, and the method
      // returns false.
      tempFile.delete()
    }
    return false
  }

  internal fun removeItemAtPath(path: String) {
    File(path).deleteRecursively()
  }

  internal fun fileExistsAt(path: String): Boolean = File(path).exists()

  internal fun fileSize(path: String): Long? = File(path).length()

  private fun selectDirectory(isCache: Boolean): File? =
    if (isCache) cacheDir else filesDir

  /**
   * Returns null when the path is not a directory or cannot be listed.
   */
  internal fun contentsOfDirectoryAtPath(path: String): List<String>? = File(path).list()?.toList()

  private val storage = SharedPreferencesStorage()

  override suspend fun getItem(key: String): Any? = storage.getItem(key)

  override suspend fun setItem(key: String, value: Any?) = storage.setItem(key, value)

  override suspend fun removeItem(key: String) = storage.removeItem(key)

  override fun clear() = storage.clear()

  val available: Boolean get() = SharedPreferencesStorage.sharedPreferences != null
}
