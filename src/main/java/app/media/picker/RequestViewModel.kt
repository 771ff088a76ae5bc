package app.media.picker

import androidx.lifecycle.ViewModel
import app.remote.api.ApiClient
import app.remote.api.ApiService
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.taltator.flitrack.vts.extra.AppPreferences
import com.taltator.flitrack.vts.extra.VTSApplication

/**
 * Base viewModel class used for initializing API requests to back-end
 */
open class RequestViewModel : ViewModel() {

    /**
     * Get application session storage
     */
    val session: AppPreferences
        get() = AppPreferences.getInstance(VTSApplication.instance)

    /**
     * Get the service used for API calls
     */
    val service: ApiService
        get() = ApiClient.getApiService(VTSApplication.instance)

    /**
     * Build provided params combine default params
     */
    fun buildRequest(vararg params: Pair<String, Any>): JsonObject {
        val jsonBody = JsonObject()
        jsonBody.addProperty("user_id", session.userId)
        jsonBody.addProperty("project_id", session.projectId)
        jsonBody.addProperty("SubAction", session.subAction)
        for (item in params) {
            val data = item.second.toString()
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
