/*
 * Gives Gson the full List<AnnouncementDto> type so JSON arrays deserialize into announcement
 * lists.
 */
package cn.quarovex.ly.util

import com.google.gson.reflect.TypeToken

/**
 * Subclassing keeps the generic argument available at runtime despite type erasure.
 */
class AnnouncementsTypeToken : TypeToken<List<AnnouncementDto>>()
