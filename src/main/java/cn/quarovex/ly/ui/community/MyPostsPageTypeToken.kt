/*
 * Supplies Gson with the parameterized PostBrief page type that this subclass captures.
 */
package cn.quarovex.ly.ui.community

import com.google.gson.reflect.TypeToken

class MyPostsPageTypeToken : TypeToken<CommunityApi.PageResponse<CommunityApi.PostBrief>>()
