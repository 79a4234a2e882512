/*
 * Stand-in for the app's backend web service (applicant_webservice/...), which can't be had here.
 * It answers the endpoints that the app calls, as POST over HTTP on a loopback port, from its own
 * data in stubs/data.json; what requests change lives in memory while it runs.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class Backend(dataFile: File = File("stubs/data.json")) {

    val data: JsonObject = JsonParser().parse(dataFile.readText()).asJsonObject
    /** Uploaded audit photos by instalment id. */
    val photos = HashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): Backend {
        server.createContext("/applicant_webservice/") { exchange ->
            val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
            val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
            val fields = if (type.startsWith("multipart/")) multipart(body, type.substringAfter("boundary="))
                else body.split("&").filter { it.contains("=") }.associate {
                    URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
                }
            val answer = synchronized(this) { answer(exchange.requestURI.path.substringAfterLast("/"), fields) }
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (answer.size() == 0) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    fun rows(name: String): List<JsonObject> = data.getAsJsonArray(name).map { it.asJsonObject }

    private fun JsonObject.str(key: String) = get(key)?.asString ?: ""

    private fun reply(error: Int, message: String, key: String? = null, list: List<JsonObject> = listOf()) =
        JsonObject().apply {
            addProperty("error", error)
            addProperty("message", message)
            if (key != null) add(key, JsonArray().also { array -> list.forEach { array.add(it) } })
        }

    /** Text parts as ISO-8859-1 strings, byte for byte; the file part under "file". */
    private fun multipart(body: String, boundary: String): Map<String, String> =
        body.split("--$boundary").filter { it.contains("\r\n\r\n") }.associate { part ->
            val head = part.substringBefore("\r\n\r\n")
            Regex("name=\"([^\"]*)\"").find(head)!!.groupValues[1] to
                part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }

    private fun answer(endpoint: String, form: Map<String, String>): JsonObject = when (endpoint) {
        "login_check" -> {
            val registration = rows("registrations").find {
                it.str("r_number") == form["registration_number"] && it.str("r_password") == form["registration_password"]
            }
            if (registration == null) reply(1, "Invalid registration number or password")
            else reply(0, "Login successful", "registration",
                listOf(registration.deepCopy().apply { remove("r_password") }))
        }
        "totalRegistration" -> JsonObject().apply {
            val registrations = rows("registrations")
            val omds = rows("omds")
            addProperty("totalReg", registrations.size.toString())
            addProperty("approveReg", registrations.count { it.str("r_competent_approve") == "1" }.toString())
            addProperty("totalOmd", omds.size.toString())
            addProperty("approveOmd", omds.count { it.str("omd_competent_status") == "1" }.toString())
        }
        "getOmdDetails" -> {
            val omds = rows("omds").filter { it.str("r_id") == form["r_id"] }
            if (omds.isEmpty()) reply(1, "No OMD application found")
            else reply(0, "OMD applications", "omd_application", omds)
        }
        "view_emi" -> {
            val emis = rows("emis").filter { it.str("omd_id") == form["omd_id"] }.map {
                it.deepCopy().apply {
                    addProperty("total_amount", (it.str("oae_amount").toInt() + it.str("oae_penalty").toInt()).toString())
                }
            }
            if (emis.isEmpty()) reply(1, "No EMI found") else reply(0, "EMI records", "emi_record", emis)
        }
        "put_location" -> {
            val omd = rows("omds").find { it.str("omd_id") == form["omd_id"] }
            if (omd == null) reply(1, "Unknown OMD")
            else {
                omd.addProperty("omd_latitude", form["latitude"])
                omd.addProperty("omd_longitude", form["longitude"])
                omd.addProperty("omd_app_address", form["address"])
                reply(0, "Location saved")
            }
        }
        "verifyQrCode" ->
            if (rows("omds").any { it.str("omd_unique") == form["qrCode"] }) reply(0, "QR code verified")
            else reply(1, "QR code does not match any OMD")
        "selfAudit" -> {
            val emi = rows("emis").find { it.str("oae_id") == form["emiId"] }
            val photo = form["file"]?.toByteArray(Charsets.ISO_8859_1)
            if (emi == null || photo == null || photo.isEmpty()) reply(1, "Self audit not saved")
            else {
                photos[emi.str("oae_id")] = photo
                emi.addProperty("is_self_audit", "1")
                reply(0, "Self audit submitted")
            }
        }
        else -> JsonObject()
    }
}
