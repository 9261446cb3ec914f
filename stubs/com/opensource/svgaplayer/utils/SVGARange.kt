// Stand-in for the SVGA player's frame range (see ../SVGAImageView.kt).
package com.opensource.svgaplayer.utils

class SVGARange(val location: Int, val length: Int)
