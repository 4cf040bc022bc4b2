/*
 * A progression with step 1 that also acts as a ClosedRange, whose start and endInclusive are its
 * first and last. Equality ignores step, every empty range equals every other, and empty ranges
 * hash to -1. EMPTY is 1..0.
 */
package app.range

class IntRange (start: Int, endInclusive: Int):
    IntProgression(start, endInclusive, 1), ClosedRange<Int>
{
    override val start: Int
        get() = first
    override val endInclusive: Int
        get() = last

    override fun equals(other: Any?): Boolean =
        other is IntRange && (this.isEmpty() && other.isEmpty() ||
                this.first == other.first && this.last == other.last)

    override fun hashCode(): Int =
        if (isEmpty()) -1 else (31 * first + last)

    override fun isEmpty(): Boolean =  first > last

    override fun contains(value: Int): Boolean = first <= value && value <= last

    override fun toString(): String = "$first..$last"

    companion object {
        /** An empty range of values of type Int. */
        val EMPTY: IntRange = IntRange(1, 0)
    }
}
