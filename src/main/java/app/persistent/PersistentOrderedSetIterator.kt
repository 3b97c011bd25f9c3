/*
 * Walks the set from a starting element and yields exactly map.size elements. Each step returns
 * next, looks up its entry and takes c() of that entry as the following element. A missing entry
 * throws ConcurrentModificationException, and remove is not supported.
 */
package app.persistent

import java.util.ConcurrentModificationException
import java.util.NoSuchElementException
import app.persistent.a_2

internal open class PersistentOrderedSetIterator(var next: Any?, private val map: Map<Any?, Any?>) : MutableIterator<Any?> {
  private var index: Int = 0

  private fun checkHasNext() {
    if (!hasNext()) {
      throw NoSuchElementException()
    }
  }

  override fun next(): Any? {
    checkHasNext();
    index++
    val curNext = next
    val links = map[curNext] ?: throw ConcurrentModificationException(
        "Hash code of an element (" + curNext +
            ") has changed after it was added to the persistent set."
    )
    next = (links as a_2).c()

    return curNext
  }

  override fun hasNext(): Boolean {
    return index < map.size
  }

  override fun remove() {
    throw UnsupportedOperationException("Operation is not supported for read-only collection")
  }
}
