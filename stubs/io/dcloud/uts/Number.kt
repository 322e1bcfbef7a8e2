// Stand-in for the host runtime (io.dcloud.uts): written from the modules' calls, not the host's code.
package io.dcloud.uts

// Numbers follow JavaScript: any Number mixes with any other, compares by value, and division is
// never integral. Integral operands keep an integral result while it fits in an Int.

private fun isIntegral(value: Number): Boolean = value is Int || value is Long || value is Short || value is Byte

private fun integral(value: Long): Number = if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value

operator fun Number.plus(other: Number): Number =
    if (isIntegral(this) && isIntegral(other)) integral(toLong() + other.toLong()) else toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number =
    if (isIntegral(this) && isIntegral(other)) integral(toLong() - other.toLong()) else toDouble() - other.toDouble()

operator fun Number.times(other: Number): Number =
    if (isIntegral(this) && isIntegral(other)) integral(toLong() * other.toLong()) else toDouble() * other.toDouble()

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = this + 1

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

/** JavaScript's number.toString(radix): an integral value prints without a fraction. */
fun Number.toString(radix: Int): String {
    val value = toDouble()
    if (value == kotlin.math.floor(value) && !value.isInfinite()) {
        return java.lang.Long.toString(value.toLong(), radix)
    }
    return value.toString()
}

@JvmName("toStringOf")
fun toString(number: Number, radix: Int): String = number.toString(radix)

/** JavaScript's Math; results are Numbers. */
object Math {
    val PI: Double = kotlin.math.PI

    fun abs(x: Number): Number = kotlin.math.abs(x.toDouble())
    fun ceil(x: Number): Number = kotlin.math.ceil(x.toDouble())
    fun cos(x: Number): Number = kotlin.math.cos(x.toDouble())
    fun sin(x: Number): Number = kotlin.math.sin(x.toDouble())
    fun log10(x: Number): Number = kotlin.math.log10(x.toDouble())
    fun pow(x: Number, y: Number): Number = java.lang.Math.pow(x.toDouble(), y.toDouble())
    fun sqrt(x: Number): Number = kotlin.math.sqrt(x.toDouble())

    /** Rounds half up, as JavaScript does: -2.5 gives -2. */
    fun round(x: Number): Number = kotlin.math.floor(x.toDouble() + 0.5)

    fun max(vararg values: Number): Number = values.fold(Double.NEGATIVE_INFINITY as Number) { a, b -> if (b > a) b else a }
    fun min(vararg values: Number): Number = values.fold(Double.POSITIVE_INFINITY as Number) { a, b -> if (b < a) b else a }
}
