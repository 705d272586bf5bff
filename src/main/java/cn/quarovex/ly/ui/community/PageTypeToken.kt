package cn.quarovex.ly.ui.community

import com.google.gson.reflect.TypeToken

/** 通用分页 TypeToken（parsePage 使用）。 */
class PageTypeToken : TypeToken<CommunityApi.PageResponse<Any?>>()
