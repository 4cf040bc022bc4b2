package app.range

open class IntProgression (
    /**
     * The first element in the progression.
     */
    val first:Int,
    endInclusive: Int,
    /**
    * The step of the progression.
    */
    val step:Int
) : Iterable<Int> {
    init {
        // A zero step would never advance.
        if (step == 0) throw IllegalArgumentException("Step must be non-zero.")
        // toString negates step, and -Int.MIN_VALUE overflows back to itself.
        if (step == Int.MIN_VALUE) throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
    }
    /**
     * The last element in the progression.
     */
    val last = getProgressionLastElement(first, endInclusive, step)

    override fun iterator(): IntIterator = IntProgressionIterator(first, last, step)

    /**
     * Checks if the progression is empty.
     *
     * Progression with a positive step is empty if its first element is greater than the last element.
     * Progression with a negative step is empty if its first element is less than the last element.
     */
    open fun isEmpty(): Boolean = if (step > 0) first > last else first < last

    /**
     * All empty progressions are equal whatever their first, last or step.
     */
    override fun equals(other: Any?): Boolean =
        other is IntProgression && (this.isEmpty() && other.isEmpty() ||
                this.first == other.first && this.last == other.last && this.step == other.step)

    /**
     * Empty progressions hash to -1 to stay consistent with equals. For first 1, last 3, step 1
     * the hash is (1*31+3)*31+1 = 1055.
     */
    override fun hashCode(): Int =
        if (isEmpty()) -1 else ((first * 31 + last) * 31 + step)

    /**
     * A negative step prints as, for example, "5 downTo 1 step 2".
     */
    override fun toString(): String = if (step > 0) "$first..$last step $step" else "$first downTo $last step ${-step}"

    companion object {
        /**
         * Creates a progression from [rangeStart] toward [rangeEnd] with the given [step].
         */
        fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression = IntProgression(rangeStart, rangeEnd, step)
    }
}
