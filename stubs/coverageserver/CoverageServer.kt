// Stand-in for the app's coverage server (its backend, which can't be had here): a small HTTP server on this
// machine that answers from a data file of samples and cities (stubs/coverage-data.txt). Replies are text, a
// record a line, fields split by ';', except tiles:
//   GET /operators?north=&east=&south=&west=&zoom=&types=&operators=   operators with samples inside the bounds
//   GET /cities                                                        name;latitude;longitude of every city
//   GET /tiles/{zoom}/{x}/{y}?operators=&types=                        a 256 px PNG of the matching samples
//                                                                      in that tile; 204 where none match
//   GET /config                                                        the remote config: fiveGEnabled;true
// An empty or 0 operators and empty types match every operator and network type; 2G/3G matches 2G and 3G.
package coverageserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.sin

class CoverageServer(port: Int, dataFile: File = File("stubs/coverage-data.txt")) {
    private class Sample(val latitude: Double, val longitude: Double, val operator: String, val type: String)

    private val records = dataFile.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split(';') }
    private val samples = records.filter { it[0] == "sample" }
        .map { Sample(it[1].toDouble(), it[2].toDouble(), "${it[3]};${it[4]}", it[5]) }
    private val colours = mapOf("2G" to Color(198, 40, 40, 160), "3G" to Color(239, 108, 0, 160),
        "4G" to Color(21, 101, 192, 160), "5G" to Color(46, 125, 50, 160))
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val types = query["types"].orEmpty().split(',', '/').filter { it.isNotEmpty() }
        val operators = query["operators"].orEmpty().split(',').filter { it.isNotEmpty() && it != "0" }
        val matching = samples.filter {
            (types.isEmpty() || it.type in types) && (operators.isEmpty() || it.operator.substringBefore(';') in operators)
        }
        when (path[0]) {
            "operators" -> {
                fun bound(name: String) = query.getValue(name).toDouble()
                reply(exchange, matching.filter {
                    it.latitude in bound("south")..bound("north") && it.longitude in bound("west")..bound("east")
                }.map { it.operator }.distinct())
            }
            "cities" -> reply(exchange, rows("city"))
            "config" -> reply(exchange, rows("config"))
            "tiles" -> {
                val png = tile(path[1].toInt(), path[2].toInt(), path[3].toInt(), matching)
                exchange.sendResponseHeaders(if (png == null) 204 else 200, png?.size?.toLong() ?: -1)
                png?.let { exchange.responseBody.write(it) }
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    /** The data file's records of [kind], without the kind. */
    private fun rows(kind: String) = records.filter { it[0] == kind }.map { it.drop(1).joinToString(";") }

    private fun reply(exchange: HttpExchange, lines: List<String>) {
        val body = lines.joinToString("\n").toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** Each sample is a dot of its network type's colour; null when no sample falls in the tile. */
    private fun tile(zoom: Int, x: Int, y: Int, matching: List<Sample>): ByteArray? {
        val worldSize = 256.0 * (1 shl zoom)
        val radius = 10
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        var drawn = false
        for (sample in matching) {
            val sinLatitude = sin(Math.toRadians(sample.latitude))
            val px = ((sample.longitude + 180) / 360 * worldSize - x * 256).toInt()
            val py = ((0.5 - ln((1 + sinLatitude) / (1 - sinLatitude)) / (4 * PI)) * worldSize - y * 256).toInt()
            if (px !in -radius..256 + radius || py !in -radius..256 + radius) continue
            graphics.color = colours.getValue(sample.type)
            graphics.fillOval(px - radius, py - radius, 2 * radius, 2 * radius)
            drawn = true
        }
        graphics.dispose()
        if (!drawn) return null
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
