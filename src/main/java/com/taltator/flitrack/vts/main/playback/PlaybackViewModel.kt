/*
 * Loads and saves the user's playback customization through the remote service and publishes each
 * outcome as a Resource on LiveData. Both calls run in viewModelScope and adapt the service's
 * continuation-style methods into coroutine calls. A load posts the raw JSON object to
 * settingResult. Before a save, the caller must fill settingsJson and settingItem: the save writes
 * settingItem's values into a copy of settingsJson and posts the outcome to saveResult.
 */
package com.taltator.flitrack.vts.main.playback

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.taltator.flitrack.vts.models.PlaybackSettingItem
import app.media.picker.RequestViewModel
import app.remote.api.ApiResponse
import core.app.base.common.viewmodel.Resource
import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class PlaybackViewModel : RequestViewModel() {
    val settingResult = MutableLiveData<Resource<JsonObject>>()
    val saveResult = MutableLiveData<Resource<Any>>()
    /**
     * Holds the values being edited. When it is null, a save sends an empty string as
     * customization_details.
     */
    val settingItem = MutableLiveData<PlaybackSettingItem?>()

    /**
     * This must hold JSON object text before a save with a non-null settingItem. If parsing fails,
     * the exception reaches the catch in saveUserPlayBackSetting and is posted as an Error.
     */
    var settingsJson:String = ""

    fun getUserPlaybackSettingData() {
        viewModelScope.launch {
            try {
                // ApiService declares the suspend call in its Java form (with the continuation).
                val response = suspendCoroutineUninterceptedOrReturn<ApiResponse<JsonObject>> { continuation ->
                    service.getUserCustomization(
                    buildRequest(
                        "user_id" to session.userId,
                        "project_id" to session.projectId,
                        "customization_for" to "playback"
                    ), continuation
                )
                }

                 val data = response.data
                // Success needs both the success flag and non-null data. A successful response
                // with no data is reported as an Error that carries response.message.
                if (response.isSuccess && data != null) {
                    settingResult.value = Resource.Success(data)
                } else {
                    settingResult.value = Resource.Error(
                        IllegalStateException(response.message)
                    )
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception from the service call becomes an Error on settingResult instead of
                // ending the coroutine with a failure.
                settingResult.value = Resource.Error(e)
            }
        }
    }


    fun saveUserPlayBackSetting() {
        viewModelScope.launch {
            try {
                // settingsJsonOf runs inside this block, so its exceptions are also caught below.
                val response = suspendCoroutineUninterceptedOrReturn<ApiResponse<JsonObject>> { continuation ->
                    service.saveUserCustomization(
                  buildRequest(
                        "user_id" to session.userId,
                        "project_id" to session.projectId,
                        "customization_details" to settingsJsonOf(),
                        "customization_for" to "playback"
                    ), continuation
                )
                }

                // Unlike a load, a save does not require data, and the whole ApiResponse is posted
                // as the success value.
                if (response.isSuccess) {
                    saveResult.value = Resource.Success(response)
                } else {
                    saveResult.value = Resource.Error(
                        IllegalStateException(response.message)
                    )
                }

            } catch (e: Exception) {
                e.printStackTrace()
                saveResult.value = Resource.Error(e)
            }
        }
    }

    // Writes the current setting values into the keys that the loaded settings JSON already has.
    private fun settingsJsonOf
                (
     ): String {
        val item = settingItem.value ?: return ""
        val jsonObject = JSONObject(settingsJson)

        // A dependent key is written only when its flag key exists. For example, JSON with
        // "stoppage" but no "show_stoppage" keeps its old stoppage value.
        if (jsonObject.has("show_stoppage")) {
            jsonObject.put("show_stoppage", item.showStoppage)
            if (jsonObject.has("stoppage")) {
                jsonObject.put("stoppage", item.stoppage)
            }
        }

        // Speed and speed_type follow the same rule and are updated only under an existing
        // apply_speed.
        if (jsonObject.has("apply_speed")) {
            jsonObject.put("apply_speed", item.applySpeed)
            if (jsonObject.has("speed")) {
                jsonObject.put("speed", item.speed)
            }
            if (jsonObject.has("speed_type")) {
                jsonObject.put("speed_type", item.speedType)
            }
        }

        if (jsonObject.has("show_alert")) {
            jsonObject.put("show_alert", item.showAlert)

        }

        if (jsonObject.has("show_idle")) {
            jsonObject.put("show_idle", item.showIdle)
            if (jsonObject.has("idle")) {
                jsonObject.put("idle", item.idle)
            }
        }

        if (jsonObject.has("show_inactive")) {
            jsonObject.put("show_inactive", item.showInactive)

        }

        if (jsonObject.has("show_route")) {
            jsonObject.put("show_route", item.showRoute)

        }


        if (jsonObject.has("show_datapoints")) {
            jsonObject.put("show_datapoints", item.showdatapoints)
        }

        // Keys not handled above pass through unchanged, so the saved JSON keeps the shape of the
        // loaded settings.
        return jsonObject.toString()
    }


}
