/*
 * Carries the session tokens and user profile, each mapped by Gson from its SerializedName key.
 */
package cn.quarovex.ly.util

import com.google.gson.annotations.SerializedName

data class SessionPayload(
    @SerializedName("accessToken") val accessToken: String?,
    @SerializedName("refreshToken") val refreshToken: String?,
    @SerializedName("user") val user: UserProfile?
)
