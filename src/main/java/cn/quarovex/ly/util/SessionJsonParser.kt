package cn.quarovex.ly.util

import com.google.gson.Gson

/** The Gson that reads and writes the stored session payload. */
object SessionJsonParser {
    val gson = Gson()
}
