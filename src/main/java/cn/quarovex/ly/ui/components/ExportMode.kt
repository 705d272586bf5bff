package cn.quarovex.ly.ui.components

/** The tools' one export mode, under the name some screens import. */
typealias ExportMode = export.ExportMode
