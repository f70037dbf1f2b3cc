/*
 * Keeps each value in its own file under a directory that PermanentStore resolves, with the file
 * name built from the key by nomenclature. A value is serialized to a string and written with a
 * length prefix. Reads run on the parallel scope, and a file that throws IOException is deleted. A
 * write sends bytes through a ByteChannel: the producer runs on the parallel scope and the file
 * write on the serial scope. Removal and clear also run on the serial scope.
 */
package com.vallenex.m11.client.sdk.storage

import android.util.Log
import com.vallenex.m11.client.sdk.Const
import com.vallenex.m11.client.sdk.Logger
import com.vallenex.m11.client.sdk.Serializer
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.discard
import io.ktor.utils.io.readFully
import io.ktor.utils.io.readInt
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writeInt
import io.ktor.utils.io.core.toByteArray
import java.io.IOException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class FileStorage(
	private val storageDirectory: String,
	val isCache: Boolean,
	val nomenclature: (String) -> String
): Storage {
	/**
	 * Gives null when PermanentStore is unavailable, or the path can't be resolved or created.
	 */
	private suspend fun directoryPath(): String? {
		return if (PermanentStore.available) {
			PermanentStore.resolvePath(storageDirectory, isCache)?.let { ensureDirectory(it) }
		} else {
			null
		}
	}

	override suspend fun getItem(key: String): Any? {
		var result: Any? = null
		// result stays null if the file is missing or the read failed.
		reader(key) { channel ->
			result = Serializer.deserialize(channel.readString())
			// Drops any bytes left after the length-prefixed string.
			channel.discard()
		}
		return result
	}

	override suspend fun setItem(key: String, value: Any?) {
		writer(key) { channel ->
			channel.writeString(Serializer.serialize(value))
			// Closing marks the end of the stream that is copied to the file.
			channel.flushAndClose()
		}
	}

	override suspend fun removeItem(key: String) {
		val path = filePath(key)
		// Runs on the serial scope so it is ordered after any write already queued there.
		withContext(SDKStorage.serialScope.coroutineContext) {
			PermanentStore.removeItemAtPath(path)
		}
	}

	override fun clear() {
		SDKStorage.serialScope.launch {
			directoryPath()?.let { PermanentStore.removeItemAtPath(it) }
		}
	}

	internal suspend fun reader(fileKey: String, consumer: suspend (ByteReadChannel) -> Unit) {
		val path = filePath(fileKey)
		if (PermanentStore.fileExistsAt(path)) {
			withContext(SDKStorage.parallelScope.coroutineContext) {
				try {
					PermanentStore.withOpenReadChannel(path, consumer)
				} catch (e: IOException) {
					val message = "Storage.reader failed"
					Log.e("M11_SDK", message, e)
					if (Const.LOG_ALL_TO_FILE) {
						Logger.logToFile { message + "\n" + Log.getStackTraceString(e) }
					}
					// an unreadable file is dropped
					PermanentStore.removeItemAtPath(path)
				}
			}
		}
	}

	internal suspend fun writer(fileKey: String, producer: suspend (ByteWriteChannel) -> Unit) {
		val path = filePath(fileKey)
		// Keeps the trailing slash, so "/d/a.collection" becomes "/d/".
		val directoryPath = path.replaceAfterLast("/", "", "")
		ensureDirectory(directoryPath) ?: run {
			val message = "Storage.writer failed to create directory: $directoryPath!"
			Log.w("M11_SDK", message)
			if (Const.LOG_ALL_TO_FILE) {
				Logger.logToFile { message }
			}
			return
		}
		val channel = ByteChannel()
		// Both coroutines are launched without waiting, so setItem returns before the file is
		// written.
		SDKStorage.parallelScope.launch { producer(channel) }
		SDKStorage.serialScope.launch {
			with(PermanentStore) { channel.writeToFile(path) }
		}
	}

	protected open suspend fun onFileStorageCreated() { }

	private suspend fun ensureDirectory(path: String): String? {
		return if (!PermanentStore.fileExistsAt(path)) {
			if (PermanentStore.mkdirs(path)) {
				// The hook runs only when this call created the directory, not when it already
				// existed.
				onFileStorageCreated()
				path
			} else {
				val message = "Storage.Failed to create directory at path: $path"
				Log.w("M11_SDK", message)
				if (Const.LOG_ALL_TO_FILE) {
					Logger.logToFile { message }
				}
				null
			}
		} else {
			path
		}
	}

	/**
	 * With collectionNomenclature, key "user" maps to "<dir>/user.collection". Without a
	 * directory, it calls throwInit.
	 */
	private suspend fun filePath(key: String) = directoryPath()?.let { it + "/" + nomenclature.invoke(key) } ?: SDKStorage.throwInit()

	companion object {
		internal val collectionNomenclature: (String) -> String = { "$it.collection" }

		// length-prefixed string: an Int byte count followed by the bytes
		internal suspend fun ByteReadChannel.readString(): String {
			val bytes = readInt()
			return ByteArray(bytes).also { readFully(it) }.decodeToString()
		}

		internal suspend fun ByteWriteChannel.writeString(string: String) {
			string.toByteArray().let {
				writeInt(it.size)
				writeFully(it)
			}
		}

		// Builds a percentage label. For example, 50.asCompressionRatioTo(200) gives "25%
		// (50/200)", and 200.asCompressionRatioTo(50, true) computes 50/200 as 25 and gives
		// "ratio: 75% (200 -> 50)". A zero divisor becomes NaN, which toInt turns into 0.
		internal fun Number?.asCompressionRatioTo(other: Number?, isEncode: Boolean? = null): String {
			if (this == null || other == null) return ""
			val a = toDouble()
			val b = other.toDouble()
			val (aa, bb) = when (isEncode) {
				true -> b to a
				else -> a to b
			}
			val result = aa / (if (bb == .0) Double.NaN else bb) * 100.0
			val resultInt = result.toInt()
			val comparison = isEncode?.let { "ratio: ${100 - resultInt}% ($this -> $other)" } ?: "$resultInt% ($this/$other)"
			return comparison
		}
	}
}
