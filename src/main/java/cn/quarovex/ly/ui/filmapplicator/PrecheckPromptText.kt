/*
 * Shows a single text line with the pending avatar count placed between two fixed text pieces.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PrecheckPromptText(
  private val pendingAvatarReviewCount: Int,
) {
  @Composable
  operator fun invoke() {
    // Concatenation prints the Int in decimal, so a count of 3 appears as "3" between the two
    // pieces.
    Text(
      text =
        "\u5f53\u524d\u8fd8\u6709 " +
          pendingAvatarReviewCount +
          " \u5f20\u5934\u50cf\u6ca1\u6709\u53ef\u7528\u7684\u4eba\u8138\u4fdd\u62a4\u6570\u636e\u3002\u5df2\u9884\u68c0\u4f46\u672a\u786e\u8ba4\u7684\u7ed3\u679c\u4f1a\u76f4\u63a5\u7528\u4e8e\u751f\u6210\uff1b\u624b\u52a8\u6d82\u62b9\u8fc7\u7684\u5934\u50cf\u4f1a\u4f18\u5148\u4f7f\u7528\u624b\u52a8\u6807\u8bb0\u3002"
    )
  }
}
