/*
 * Holds a font's display name, its file name and its sample text as mutable strings.
 */
package jp.tellevan.varietystatusviewer.entities

class FontItemEntity(
    var fontDisplayName: String,
    var fontFileName: String,
    var sampleText: String
)
