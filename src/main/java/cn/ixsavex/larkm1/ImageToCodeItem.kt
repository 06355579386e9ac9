/*
 * Mutable point with float x, y and a short value s.
 */
package cn.ixsavex.larkm1

class ImageToCodeItem(var x: Float, var y: Float, var s: Short) {

}
