/*
 * Stands in for the game SDK's HTTP request: a URL and an optional body, built with a Builder and
 * sent with HttpURLConnection. A request with a body is a POST.
 */
package games.my.mrgs.internal.api

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

enum class MediaType(val value: String) {
    APPLICATION_JSON("application/json; charset=utf-8")
}

class HttpRequest private constructor(val url: String, val body: Body?) {

    class Body private constructor(val mediaType: MediaType, val content: String) {
        companion object {
            @JvmStatic
            fun create(mediaType: MediaType, content: String) = Body(mediaType, content)
        }
    }

    class Builder {
        private var url = ""
        private var body: Body? = null

        fun url(url: String) = apply { this.url = url }

        fun post(body: Body) = apply { this.body = body }

        fun build() = HttpRequest(url, body)
    }

    /**
     * Blocks until the answer arrives and returns its body; a status other than 2xx throws
     * IOException, as does a URL that can't be reached.
     */
    @Throws(IOException::class)
    fun execute(): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            body?.let {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", it.mediaType.value)
                connection.outputStream.use { out -> out.write(it.content.toByteArray()) }
            }
            if (connection.responseCode !in 200..299) {
                throw IOException("$url answered HTTP ${connection.responseCode}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
