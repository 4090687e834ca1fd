package com.dalnolio.truedx.android.utils.httpclient

interface ApiResponseListener<T> {
    fun onSuccess(response: T)
    fun onError(error: ApiResponseError)
}
