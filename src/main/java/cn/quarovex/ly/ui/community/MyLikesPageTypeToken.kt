/*
 * Records the PostBrief page type in its superclass so Gson can read it.
 */
package cn.quarovex.ly.ui.community

import com.google.gson.reflect.TypeToken

class MyLikesPageTypeToken : TypeToken<CommunityApi.PageResponse<CommunityApi.PostBrief>>()
