/*
 * A mutable pair of width and height, both held as floats.
 */
package rs.lib.mp.pixi

class Dimension(var width: Float, var height: Float)
