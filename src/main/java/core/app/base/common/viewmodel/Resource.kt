package core.app.base.common.viewmodel

/**
 * The outcome of a view model's request: its data, or the exception that stopped it.
 */
sealed class Resource<out T> {
    data class Success<out T>(val data: T) : Resource<T>()
    /**
     * Nothing lets one Error stand for a Resource of any type. Only an Exception is carried, not
     * any Throwable.
     */
    data class Error(val exception: Exception) : Resource<Nothing>()
}
