/*
 * Holds the full screen size and the status and navigation bar heights, all starting at zero.
 */
package jp.tellevan.varietystatusviewer.entities

class DisplayInfo {
    var fullWidth: Int = 0
    var fullHeight: Int = 0
    var statusBarHeight: Int = 0
    var navigationBarHeight: Int = 0
}
