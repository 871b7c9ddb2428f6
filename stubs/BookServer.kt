// Stand-in for the book server, which can't be had here; built with the tests only.
// A plain HTTP file server on 127.0.0.1 and a free port: GET of any path answers 200 with the
// bytes of that file under root, or 404.
package com.allarel.android

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class BookServer(private val root: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path)
            val body = if (file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
