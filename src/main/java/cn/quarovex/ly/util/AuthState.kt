/*
 * Immutable login snapshot whose defaults mean logged out, with no tokens or user.
 */
package cn.quarovex.ly.util

data class AuthState(
    val isLoggedIn: Boolean = false,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val user: UserProfile? = null
)
