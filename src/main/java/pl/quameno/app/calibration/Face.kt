package pl.quameno.app.calibration

/** One of the six axis-aligned orientations of the phone. */
enum class Face(val axis: Int, val sign: Int) {
    /**
     * axis indexes x, y, z as 0, 1, 2, and sign selects the direction along it.
     */
    X_POSITIVE(axis = 0, sign = 1),
    X_NEGATIVE(axis = 0, sign = -1),
    Y_POSITIVE(axis = 1, sign = 1),
    Y_NEGATIVE(axis = 1, sign = -1),
    Z_POSITIVE(axis = 2, sign = 1),
    Z_NEGATIVE(axis = 2, sign = -1),
}
