package app.media.picker

import androidx.lifecycle.ViewModel
import app.remote.api.ApiClient
import app.remote.api.ApiService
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
        // The session defaults go in first, so a param with the same key, such as "user_id",
        // replaces the session value.
        val jsonBody = JsonObject()
        jsonBody.addProperty("user_id", session.userId)
        jsonBody.addProperty("project_id", session.projectId)
        jsonBody.addProperty("SubAction", session.subAction)
        for ((key, value) in RequestParamsHelper.build(*params).entrySet()) {
            jsonBody.add(key, value)
        }
        return jsonBody
    }

}
