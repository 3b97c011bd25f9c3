/*
 * Keeps integers in an array-backed binary heap with the largest value at index 0. add sifts a new
 * value up past smaller parents. poll takes the top, moves the last element to the root and sifts
 * it down past larger children. Together they make peek and poll see each top value once.
 */
package app.util.heap

class IntMinHeap(
        val items: MutableList<Int> = mutableListOf()
) {
    /**
     * A value equal to the root or to the last slot is skipped; other duplicates are stored and
     * later dropped by poll.
     */
    fun add(value: Int) {
        if (items.isNotEmpty()) {
            if (items[0] == value) return
            if (items[items.size - 1] == value) return
        }

        var currentIndex = items.size

        items.add(value)

        while (currentIndex > 0) {
            // The parent of slot i is (i+1)/2-1; for i=4 that gives 5/2-1=1, and for i=6 it gives
            // 3-1=2.
            val parentIndex = ((currentIndex + 1) ushr 1) - 1
            val parentValue = items[parentIndex]

            if (value <= parentValue) break

            items[currentIndex] = parentValue
            currentIndex = parentIndex
        }

        items[currentIndex] = value

    }

    fun poll(): Int {
        if (items.size <= 0) {
            error("Set is empty")
        }

        val peekValue = items[0]

        // Repeats while the new root still equals the removed value, so every stored copy goes in
        // one call, since the largest remaining value always surfaces at index 0.
        while (items.isNotEmpty() && items[0] == peekValue) {
            items[0] = items.last()
            items.removeAt(items.size - 1)

            val length = items.size
            // Slots below half have at least a left child; size 5 gives half 2, since slot 2's
            // left child would be slot 5, out of range.
            val half = items.size ushr 1

            var index = 0
            while (index < half) {
                val value = items[index]
                val leftIndex = 2 * (index + 1) - 1
                val leftValue = items[leftIndex]
                val rightIndex = 2 * (index + 1)

                if (rightIndex < length) {
                    val rightValue = items[rightIndex]

                    // The right child wins only if strictly larger; on a tie the left branch is
                    // taken.
                    if (rightValue > leftValue) {
                        if (rightValue > value) {
                            items[index] = rightValue
                            items[rightIndex] = value
                            index = rightIndex
                        } else {
                            break
                        }
                        continue
                    }
                }

                if (leftValue > value) {
                    items[index] = leftValue
                    items[leftIndex] = value
                    index = leftIndex
                } else {
                    break
                }
            }
        }

        return peekValue
    }

    fun hasItems(): Boolean {
        return items.isNotEmpty()
    }

    fun peek(): Int {
        return items.first()
    }
}
