package com.dalnolio.truedx.android.ui.updatefirmware

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

object RealFilePathUtil {

    /**
     * A file Uri gives its own path. A content Uri gives the provider's file path when it has one;
     * otherwise its content is copied into the cache under its display name and that copy's path
     * is returned. Null when nothing can be read.
     */
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path
        }

        var name = uri.lastPathSegment
        context.contentResolver.query(uri, null, null, null, null)?.use {
            if (it.moveToFirst()) {
                val dataColumn = it.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (dataColumn >= 0 && it.getString(dataColumn) != null) {
                    return it.getString(dataColumn)
                }
                val displayNameColumn = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (displayNameColumn >= 0) {
                    name = it.getString(displayNameColumn)
                }
            }
        }

        val file = File(context.cacheDir, File(name ?: return null).name)
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { file.outputStream().use { output -> it.copyTo(output) } }
        return file.path
    }
}
