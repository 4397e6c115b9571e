package streamsupport

/** Markers that stand in for values a cell cannot hold. */
object Tokens {
    /** Stands for null. */
    val NULL = Any()
}
