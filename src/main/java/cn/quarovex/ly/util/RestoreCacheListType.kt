package cn.quarovex.ly.util

import com.google.gson.reflect.TypeToken

/**
 * The subclass keeps List<AnnouncementDto> past erasure, so Gson builds typed elements.
 */
class `LicenseManager$restoreCache$listType$1` : TypeToken<List<AnnouncementDto>>()
