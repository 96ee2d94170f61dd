package hydraulic.types.progress

/** A snapshot of how far a long-running operation has got. [expectedTotal] is null while unknown. */
interface Progress {
    val message: String
    val completed: Long
    val expectedTotal: Long?
    val units: Units

    /**
     * ProgressReport defaults to ITEMS; byte streams report BYTES.
     */
    enum class Units { ITEMS, BYTES }
}
