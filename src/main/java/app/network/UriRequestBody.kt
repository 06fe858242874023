package app.network

import android.content.ContentResolver
import android.net.Uri
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.Okio

class UriRequestBody(
        val contentResolver: ContentResolver,
        val fileUri: Uri
) : RequestBody() {

    override fun contentType(): MediaType? {
        return MediaType.parse("multipart/form-data")
    }

    override fun writeTo(sink: BufferedSink) {
        // openInputStream may return null, and the !! then throws NullPointerException while the
        // body is being written.
        // Closing the source also closes the opened stream.
        Okio.source(contentResolver.openInputStream(fileUri)!!).use { source -> sink.writeAll(source) }
    }
}
