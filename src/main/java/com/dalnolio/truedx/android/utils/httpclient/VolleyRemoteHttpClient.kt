package com.dalnolio.truedx.android.utils.httpclient

import android.content.Context
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

/**
 * GET requests through one Volley queue; answers reach the listener on the main thread.
 */
class VolleyRemoteHttpClient private constructor(context: Context) {
    private val mQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    fun get(url: String, listener: ApiResponseListener<String>) {
        mQueue.add(StringRequest(Request.Method.GET, url,
            { listener.onSuccess(it) }, { listener.onError(ApiResponseError(it)) }))
    }

    fun getBytes(url: String, listener: ApiResponseListener<ByteArray>) {
        mQueue.add(object : Request<ByteArray>(Method.GET, url, { listener.onError(ApiResponseError(it)) }) {
            override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> =
                Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))

            override fun deliverResponse(response: ByteArray) = listener.onSuccess(response)
        })
    }

    companion object {
        private var mInstance: VolleyRemoteHttpClient? = null

        fun createInstance(context: Context) {
            mInstance = VolleyRemoteHttpClient(context)
        }

        fun getInstance(): VolleyRemoteHttpClient = mInstance!!
    }
}
