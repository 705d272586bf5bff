/*
 * Preserves the CommentItem page type so Gson builds typed comment items rather than generic maps.
 */
package cn.quarovex.ly.ui.community

import com.google.gson.reflect.TypeToken

class MyCommentsPageTypeToken : TypeToken<CommunityApi.PageResponse<CommunityApi.CommentItem>>()
