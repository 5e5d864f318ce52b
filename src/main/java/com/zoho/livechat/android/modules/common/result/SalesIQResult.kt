package com.zoho.livechat.android.modules.common.result

/**
 * The outcome of a use case or data source call: [data] on success, [error] on failure.
 */
class SalesIQResult<out T> private constructor(
    val data: T?,
    val error: Throwable?,
    val isSuccess: Boolean,
) {

    /** The data mapped by [transform] on success; the same failure otherwise. */
    @Suppress("UNCHECKED_CAST")
    inline fun <R> map(transform: (T) -> R): SalesIQResult<R> =
        if (isSuccess) success(transform(data as T)) else failure(error ?: Throwable("Failure without a cause"))

    override fun toString(): String = if (isSuccess) "Success($data)" else "Failure($error)"

    companion object {
        /**
         * Success may carry null when T is nullable.
         */
        @JvmStatic
        fun <T> success(value: T): SalesIQResult<T> = SalesIQResult(value, null, true)

        /**
         * Failure always requires a throwable, so error is non-null whenever isSuccess is false.
         */
        @JvmStatic
        fun <T> failure(t: Throwable): SalesIQResult<T> = SalesIQResult(null, t, false)
    }
}
