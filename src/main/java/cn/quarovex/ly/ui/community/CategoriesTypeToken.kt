/*
 * Captures the full generic map type so Gson can parse string-keyed lists of category nodes.
 */
package cn.quarovex.ly.ui.community

import com.google.gson.reflect.TypeToken

class CategoriesTypeToken : TypeToken<Map<String, List<CommunityApi.CategoryNode>>>()
