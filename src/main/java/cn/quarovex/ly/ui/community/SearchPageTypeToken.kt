/*
 * Carries the PostBrief page type so Gson yields typed items rather than generic maps.
 */
package cn.quarovex.ly.ui.community

import com.google.gson.reflect.TypeToken

class SearchPageTypeToken : TypeToken<CommunityApi.PageResponse<CommunityApi.PostBrief>>()
