/*
 * Keeps the generic page-of-comments type at runtime for Gson, despite type erasure.
 */
package cn.quarovex.ly.ui.community

import com.google.gson.reflect.TypeToken

class CommentPageTypeToken : TypeToken<CommunityApi.PageResponse<CommunityApi.CommentItem>>()
