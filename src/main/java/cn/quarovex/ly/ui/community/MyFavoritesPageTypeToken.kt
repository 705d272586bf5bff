/*
 * Subclassing keeps the PostBrief page type available to Gson at runtime.
 */
package cn.quarovex.ly.ui.community

import com.google.gson.reflect.TypeToken

class MyFavoritesPageTypeToken : TypeToken<CommunityApi.PageResponse<CommunityApi.PostBrief>>()
