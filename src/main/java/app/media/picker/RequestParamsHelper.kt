/*
 * Turns key/value pairs into a Gson JsonObject for request bodies. Numbers and booleans are kept
 * as JSON primitives, and existing JSON elements are nested as they are. Any other value is stored
 * as its toString() text.
 */
package app.media.picker

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Class to initialize helpers when working with request params.
 */
open class RequestParamsHelper {
    /**
     * Builder used to generate JSON
     * body for API calls
     */
    companion object JsonParamsBuilder {
        /**
         * Build body request parameters
         */
        fun build(vararg params: Pair<String, Any>): JsonObject {
            val jsonBody = JsonObject()
            for (item in params) {
                val data = item.second.toString()
                // Each value is rendered to text first and then parsed back by its runtime type,
                // so Pair("id", 5) yields the number 5 rather than "5". A repeated key replaces
                // the earlier entry.
                when (item.second) {
                    is Int -> jsonBody.addProperty(item.first, data.toInt())
                    is Long -> jsonBody.addProperty(item.first, data.toLong())
                    is Float -> jsonBody.addProperty(item.first, data.toFloat())
                    is Double -> jsonBody.addProperty(item.first, data.toDouble())
                    is Boolean -> jsonBody.addProperty(item.first, data.toBoolean())
                    is JsonArray -> jsonBody.add(item.first, item.second as JsonArray)
                    is JsonElement -> jsonBody.add(item.first, item.second as JsonElement)
                    else -> jsonBody.addProperty(item.first, data)
                }
            }
            return jsonBody
        }

    }
}
