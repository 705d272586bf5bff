/*
 * A Gson type token for List<? extends SavedAppTheme>, so the list's element type is still known
 * at runtime despite generic erasure.
 */
package cn.quarovex.ly.ui.theme;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class SavedAppThemesTypeToken extends TypeToken<List<? extends SavedAppTheme>> {
}
