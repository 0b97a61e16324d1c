/*
 * Stand-in for the news site www.newsfeed.example, which can't be had here: an HTTPS server on
 * 127.0.0.1:443 that serves the site API FinHOT calls (../shared/DESIGN.md's Site API) from a JSON
 * data file, stubs/site.json unless the system property site.data names another, and the images
 * beside it (img/). The tests map the host to this machine and trust the certificate in
 * stubs/newsfeed.p12 through surefire's argLine, so the app's code is not changed to reach it.
 */
package website.finhub.finhot

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object Site {
    /** Every request's path and query with the status it got, in the order they came. */
    val requests = CopyOnWriteArrayList<String>()
    /** The max-age the answers carry, in seconds. */
    @Volatile var maxAge = 60
    /** While above 0, the site is overloaded: every API call gets 503 with this Retry-After. */
    @Volatile var busySeconds = 0
    private val file = File(System.getProperty("site.data", "stubs/site.json"))
    private val data by lazy { Json.parseToJsonElement(file.readText()).jsonObject }
    private val pageSize by lazy { data["pageSize"]!!.jsonPrimitive.int }
    private val collections = mapOf("dailies" to "daily", "weeklies" to "weekly", "monthlies" to "monthly")
    private val periods = mapOf("daily" to "date", "weekly" to "week", "monthly" to "month")
    private var started = false

    private class Failure(val status: Int, val code: String) : Exception(code)

    /** Starts the server once for this JVM: port 443 binds only once. */
    @Synchronized fun start() {
        if (started) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance(File(System.getProperty("javax.net.ssl.trustStore")), password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange -> exchange.use { answer(it) } }
            start()
        }
        started = true
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        if (path.startsWith("img/")) {
            val image = File(file.parentFile, path).takeIf { it.isFile }?.readBytes()
            exchange.responseHeaders["Content-Type"] = "image/png"
            return send(exchange, if (image == null) 404 else 200, image ?: ByteArray(0))
        }
        val query = exchange.requestURI.rawQuery?.split('&')
            ?.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }.orEmpty()
        exchange.responseHeaders["Content-Type"] = "application/json"
        val answer = try {
            if (busySeconds > 0) {
                exchange.responseHeaders["Retry-After"] = "$busySeconds"
                throw Failure(503, "busy")
            }
            route(path.split('/'), query)
        } catch (failure: Failure) {
            return send(exchange, failure.status, """{"code":"${failure.code}"}""".toByteArray())
        }
        val body = answer.toString().toByteArray()
        val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(body).take(8).joinToString("") { "%02x".format(it) } + "\""
        exchange.responseHeaders["Cache-Control"] = "max-age=$maxAge"
        exchange.responseHeaders["ETag"] = etag
        if (exchange.requestHeaders.getFirst("If-None-Match") == etag) send(exchange, 304, ByteArray(0))
        else send(exchange, 200, body)
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        requests += "${exchange.requestURI} $status"
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    private fun route(parts: List<String>, query: Map<String, String>): JsonElement {
        val (api, version) = parts.take(2) + listOf("", "")
        val rest = parts.drop(2)
        return when {
            api != "api" -> throw Failure(404, "not_found")
            version == "v1" && rest == listOf("items") -> feed(query)
            version == "v1" && rest.size == 2 && rest[0] == "items" -> versioned(item(rest[1]))
            version == "v1" && rest == listOf("hot") -> versioned(obj("items" to JsonArray(data.ids("hot").mapIndexed(::hotTopic))))
            version == "v1" && rest.size == 1 && rest[0] in collections -> {
                val kind = collections.getValue(rest[0])
                val issues = reports(kind).map { obj(periods.getValue(kind) to it[periods.getValue(kind)], "leadTitle" to (it["lead"] as? JsonObject)?.get("title"), "headline" to it["headline"]) }
                versioned(obj("items" to JsonArray(issues)))
            }
            version == "v1" && rest.size == 2 && rest[0] in periods ->
                versioned(obj("report" to (reports(rest[0]).find { it.text(periods.getValue(rest[0])) == rest[1] } ?: throw Failure(404, "not_found"))))
            version == "v1" && rest.size == 2 && rest[0] == "stories" -> versioned(obj("story" to story(rest[1])))
            version == "site" && rest == listOf("topics") -> obj("topics" to JsonArray(data.objects("topics").map { JsonObject(it - "items" + ("total" to JsonPrimitive(it.ids("items").size))) }))
            version == "site" && rest.size == 2 && rest[0] == "topics" -> topicPage(rest[1], query["page"]?.toIntOrNull() ?: 1)
            version == "site" && rest.size == 2 && rest[0] == "charts" -> data["charts"]!!.jsonObject[rest[1]] ?: throw Failure(404, "not_found")
            else -> throw Failure(404, "not_found")
        }
    }

    /** The feed: filtered by mode, category and q, newest first, paged from the item after the cursor. */
    private fun feed(query: Map<String, String>): JsonElement {
        val search = query["q"]?.lowercase()
        val matching = data.objects("items").filter { item ->
            (query["mode"] == "all" || item["selected"]?.jsonPrimitive?.booleanOrNull == true) &&
                (query["category"] == null || item.text("category") == query["category"]) &&
                (search == null || listOf("title", "summary").any { item.text(it)?.lowercase()?.contains(search) == true })
        }.sortedByDescending { it.text("publishedAt") }
        val start = query["cursor"]?.let { cursor ->
            matching.indexOfFirst { it.text("id") == cursor }.takeIf { it >= 0 }?.plus(1) ?: throw Failure(400, "invalid_cursor")
        } ?: 0
        val size = minOf(query["limit"]?.toIntOrNull() ?: pageSize, pageSize)
        val page = matching.drop(start).take(size)
        val more = start + size < matching.size
        return versioned(obj(
            "items" to JsonArray(page.map { JsonObject(it - "body") }),
            "page" to obj("nextCursor" to if (more) page.last()["id"] else null, "hasMore" to JsonPrimitive(more)),
        ))
    }

    private fun topicPage(slug: String, page: Int): JsonElement {
        val ids = data.objects("topics").find { it.text("slug") == slug }?.ids("items") ?: throw Failure(404, "not_found")
        val pageCount = maxOf(1, (ids.size + pageSize - 1) / pageSize)
        if (page !in 1..pageCount) throw Failure(404, "not_found")
        val items = ids.drop((page - 1) * pageSize).take(pageSize).map { JsonObject(item(it) - "body") }
        return obj("items" to JsonArray(items), "page" to JsonPrimitive(page), "pageCount" to JsonPrimitive(pageCount))
    }

    private fun story(id: String): JsonObject {
        val story = data["stories"]!!.jsonObject[id]?.jsonObject ?: throw Failure(404, "not_found")
        val reports = story.ids("items").map(::item)
        return JsonObject(story - "items" + mapOf(
            "sourceCount" to JsonPrimitive(reports.map { it["source"] }.distinct().size),
            "reportCount" to JsonPrimitive(reports.size),
            "reports" to JsonArray(reports.map { JsonObject(it.filterKeys { key -> key in listOf("id", "title", "source", "publishedAt") }) }),
        ))
    }

    private fun hotTopic(index: Int, id: String): JsonElement {
        val story = story(id)
        return obj("rank" to JsonPrimitive(index + 1), "id" to JsonPrimitive(id), "title" to story["title"], "sourceCount" to story["sourceCount"], "links" to obj("story" to JsonPrimitive(id)))
    }

    private fun item(id: String) = data.objects("items").find { it.text("id") == id } ?: throw Failure(404, "not_found")
    private fun reports(kind: String) = data["reports"]!!.jsonObject.objects(kind)
    private fun versioned(body: JsonObject) = JsonObject(mapOf("schemaVersion" to JsonPrimitive(1)) + body)
    private fun obj(vararg pairs: Pair<String, JsonElement?>) = JsonObject(pairs.toMap().mapValues { it.value ?: JsonNull })
    private fun JsonObject.objects(key: String) = this[key]?.jsonArray?.map { it.jsonObject }.orEmpty()
    private fun JsonObject.ids(key: String) = this[key]!!.jsonArray.map { it.jsonPrimitive.content }
    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull
}
