package app.remote.api;

/**
 * A typed reply of the tracking server: its status word, message and data.
 */
public class ApiResponse<T> {
    private String status;
    public String message;
    private T data;

    public String getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        // Compared ignoring case, so "success" also counts; a null status is never success.
        return "SUCCESS".equalsIgnoreCase(status);
    }
}
