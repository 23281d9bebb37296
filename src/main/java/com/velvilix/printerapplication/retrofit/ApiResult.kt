package com.velvilix.printerapplication.retrofit

sealed class ApiResult<out T> {
    data class Success<out T>(val value: T) : ApiResult<T>()
    /**
     * With Nothing as T and out variance, one Failure fits any ApiResult<T>.
     */
    data class Failure(val error: Exception) : ApiResult<Nothing>()
}

/** Runs the call, turning any failure (no server, an HTTP error, an unreadable body) into [ApiResult.Failure]. */
suspend fun <T> safeApiCall(apiCall: suspend () -> T): ApiResult<T> =
    try {
        ApiResult.Success(apiCall())
    } catch (e: Exception) {
        ApiResult.Failure(e)
    }
