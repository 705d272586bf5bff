/*
 * Pairs a value string with a label for one blend-mode choice.
 */
package cn.quarovex.ly.ui.filmapplicator

data class BlendModeOption(val value: String, val label: String)
