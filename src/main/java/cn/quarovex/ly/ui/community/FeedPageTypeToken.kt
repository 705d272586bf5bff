/*
 * Gives Gson the concrete type for a paged response of post briefs.
 */
package cn.quarovex.ly.ui.community

import com.google.gson.reflect.TypeToken

class FeedPageTypeToken : TypeToken<CommunityApi.PageResponse<CommunityApi.PostBrief>>()
