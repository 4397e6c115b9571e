/*
 * Grows an axis-aligned box so it covers points projected through a 4x4 column-major matrix,
 * dividing by w unless the matrix is affine.
 */
package merge

/** Widens [bounds] ([minX, maxX, minY, maxY]) to cover points transformed by the 4x4 column-major [matrix]. */
class BoundsAccumulator {
    var affine = false
    lateinit var matrix: DoubleArray
    lateinit var bounds: DoubleArray

    /**
     * Both matrix and bounds must be assigned first, and bounds needs four slots.
     */
    fun include(x: Double, y: Double) {
        // Indices 3, 7 and 15 give w. For example, the identity with 10.3 at index 12 maps (39.9,
        // 20) to (50.2, 20).
        val w = if (affine) 1.0 else matrix[3] * x + matrix[7] * y + matrix[15]
        val tx = (matrix[0] * x + matrix[4] * y + matrix[12]) / w
        val ty = (matrix[1] * x + matrix[5] * y + matrix[13]) / w
        bounds[0] = minOf(bounds[0], tx)
        bounds[1] = maxOf(bounds[1], tx)
        bounds[2] = minOf(bounds[2], ty)
        bounds[3] = maxOf(bounds[3], ty)
    }
}
