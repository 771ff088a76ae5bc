package app.remote.api;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The plain reply of the tracking server: a result word, its messages and the rows it sends.
 */
public class ApiResult {
    public String result;
    public String message;
    public String localizedMessage;
    public String language;
    public List<JsonObject> data;
    /** The result word of the calls that send it as "status", with their rows as "records". */
    public String status;
    public List<JsonObject> records;

    /**
     * Transient, so Gson neither reads nor writes it; only connectionError() sets it.
     */
    private transient boolean connectionError;

    public boolean isSuccess() {
        // Only result is checked here; a reply that carries its word in status is not judged by
        // this.
        return "SUCCESS".equalsIgnoreCase(result);
    }

    public boolean isConnectionError() {
        return connectionError;
    }

    /** The result that stands for a server that could not be reached. */
    public static ApiResult connectionError() {
        ApiResult apiResult = new ApiResult();
        apiResult.result = "ERROR";
        apiResult.connectionError = true;
        return apiResult;
    }
}
