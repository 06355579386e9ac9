/*
 * Mutable holder for one float and three int image-tuning values.
 */
package cn.ixsavex.larkm1

class ImageColorItem(var alpha: Float, var beta: Int,var clip: Int,var threshold: Int) {
}
