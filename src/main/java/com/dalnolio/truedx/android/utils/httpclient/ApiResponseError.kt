package com.dalnolio.truedx.android.utils.httpclient

import com.android.volley.VolleyError

/**
 * What Volley reported: the HTTP status (0 when no response came) and the error's message.
 */
data class ApiResponseError(val statusCode: Int, val message: String?) {
    constructor(error: VolleyError) : this(error.networkResponse?.statusCode ?: 0, error.message)
}
