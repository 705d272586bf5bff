/*
 * Gives Gson the full generic type of a page of post briefs.
 */
package cn.quarovex.ly.ui.community

import com.google.gson.reflect.TypeToken

private class UserPostsPageToken : TypeToken<CommunityApi.PageResponse<CommunityApi.PostBrief>>()
