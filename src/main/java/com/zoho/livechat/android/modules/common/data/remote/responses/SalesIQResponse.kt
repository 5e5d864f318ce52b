package com.zoho.livechat.android.modules.common.data.remote.responses

import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * The answer of one server call: [data] on success, [error] otherwise.
 */
data class SalesIQResponse<T>(
    val isSuccess: Boolean,
    val data: T? = null,
    val error: Error? = null,
) {

    /**
     * The same response carrying other data, e.g. `copy(data = Unit)` when the caller drops the payload.
     */
    @JvmName("copyWithData")
    fun <R> copy(isSuccess: Boolean = this.isSuccess, data: R?, error: Error? = this.error): SalesIQResponse<R> =
        SalesIQResponse(isSuccess, data, error)

    /**
     * A failed call: the server's error answer when there is one, and the throwable that tells of it.
     */
    data class Error(
        val errorResponse: ErrorResponse? = null,
        val cause: Throwable? = errorResponse?.error?.let { Throwable(it.message) },
    ) {
        /** The server's error code; null when the call failed before the server answered. */
        val code: Int? get() = errorResponse?.error?.code

        /** The server's error body: `{"error": {"code": ..., "message": ...}}`. */
        data class ErrorResponse(val error: Error?) {
            /**
             * The code is the server's, or the HTTP status when the body carried no error.
             */
            data class Error(val code: Int, val message: String)
        }
    }
}

/**
 * Maps the response to the domain result: its data on success, otherwise a failure with the error's cause.
 */
@Suppress("UNCHECKED_CAST")
fun <T> SalesIQResponse<T>.toSalesIQResult(): SalesIQResult<T> =
    if (isSuccess) {
        // The cast is unchecked, so a null payload on success passes through as null data.
        SalesIQResult.success(data as T)
    } else {
        // An error's cause is given explicitly or built from the server's message. The fallback
        // covers a failure with no error at all.
        SalesIQResult.failure(error?.cause ?: Throwable("Request failed without an error"))
    }
