/*
 * Client of the push server. The server's base URL comes from the system property
 * push.server.url; bindCid posts the client id as a form and reads the server's JSON reply.
 */
package com.renvovan.service.push.server

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

data class BindCidResult(val message: String)

class PushServerApi private constructor() {

    /** Throws IOException when the server can't be reached or doesn't answer 200. */
    fun bindCid(cid: String): BindCidResult {
        val baseUrl = System.getProperty(BASE_URL_PROPERTY)
            ?: throw IOException("$BASE_URL_PROPERTY is not set")
        val connection = URL("$baseUrl/push/bindCid").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write("cid=${URLEncoder.encode(cid, "UTF-8")}".toByteArray()) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("bindCid answered ${connection.responseCode}")
            }
            val reply = connection.inputStream.bufferedReader().use { it.readText() }
            return BindCidResult(JSONObject(reply).getString("message"))
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val BASE_URL_PROPERTY = "push.server.url"

        val instance = PushServerApi()
    }
}
