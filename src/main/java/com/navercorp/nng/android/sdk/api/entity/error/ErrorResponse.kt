/*
 * Error body read by Gson, which accepts either errorCode or code and either errorMessage or
 * message keys; contents stays an untyped value.
 */
package com.navercorp.nng.android.sdk.api.entity.error

import com.google.gson.annotations.SerializedName

data class ErrorResponse(
    @SerializedName(value = "errorCode", alternate = ["code"])
    val errorCode: Int,

    @SerializedName(value = "errorMessage", alternate = ["message"])
    val errorMessage: String,

    val contents: Any?
)
