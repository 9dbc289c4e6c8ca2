/*
 * Copies one bundled asset into the app's internal files directory under the same name, streaming
 * it in 1 KB chunks and logging I/O errors instead of throwing them.
 */
package com.brabevel

import android.content.Context
import com.brabevel.core.nativecore.wrappers.Plog
import java.io.FileOutputStream
import java.io.IOException
import kotlin.jvm.JvmStatic

internal object AssetExtractor {

    @JvmStatic
    fun copyAssetFile(applicationContext: Context, filename: String) {
        val assetManager = applicationContext.assets
        // The target keeps the asset's name, and FileOutputStream truncates any existing file at
        // that path.
        val path = applicationContext.filesDir.absolutePath + "/" + filename

        try {
            assetManager.open(filename).use { `in` ->
                FileOutputStream(path).use { out ->
                    Plog.v("Extracting $filename from assets to $path")
                    val buffer = ByteArray(1024)
                    var read = `in`.read(buffer)
                    while (read != -1) {
                        out.write(buffer, 0, read)
                        read = `in`.read(buffer)
                    }
                }
            }
        } catch (e: IOException) {
            // The error is swallowed, so callers get no signal, and a failure partway through the
            // copy can leave a partial file behind.
            Plog.e("copyAssetFile - \n" + e.message)
        }
    }

}
