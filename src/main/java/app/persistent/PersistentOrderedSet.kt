/*
 * Keeps an insertion-ordered set over hashMap, which maps each element to a link entry, while
 * first and last hold the two ends. A change returns a new PersistentOrderedSet built on a derived
 * map instead of altering this one's val fields. Adding an element that is already present returns
 * this. Size and membership come straight from hashMap, and iteration starts at first.
 */
package app.persistent

import o0.h_2
import q0.d_2
import app.persistent.a_2
import s0.c_2

// Persistent Linked HashSet
class PersistentOrderedSet(
    private val first: Any?,
    private val last: Any?,
    private val hashMap: d_2<Any?, a_2>
): AbstractSet<Any?>(), h_2<Any?> {

  override fun add(key: Any?): h_2<Any?> {
    if (hashMap.containsKey(key)) {
      return this
    }
    if (isEmpty()) {
      return PersistentOrderedSet(key, key, hashMap.p(key, a_2()))
    }
    // In a non-empty set, last is always a key of hashMap, which the !! relies on.
    val lastNode = hashMap[last]!!
    return PersistentOrderedSet(
        first,
        key,
        hashMap
          .p(last, lastNode.e(key))
          .p(key, a_2(last))
        )
  }

  override fun remove(key: Any?): h_2<Any?> {
    val node = hashMap[key] ?: return this
    var new_map = hashMap.q(key)
    if (node.b()) {
      val previous = new_map[node.d()]!!
      new_map = new_map.p(node.d(), previous.e(node.c()))
    }
    if (node.a()) {
      val next = new_map[node.c()]!!
      new_map = new_map.p(node.c(), next.f(node.d()))
    }
    return PersistentOrderedSet(
        if (node.b()) first else node.c(),
        if (node.a()) last else node.d(),
        new_map
    )
  }

  override val size: Int
    get() = hashMap.size

  override fun contains(element: Any?): Boolean {
    return hashMap.containsKey(element)
  }

  override fun iterator(): Iterator<Any?> {
    return PersistentOrderedSetIterator(first, hashMap)
  }

  companion object {
    private val EMPTY = PersistentOrderedSet(c_2, c_2, d_2.d.a())

    fun empty(): h_2<Any?> {
      return EMPTY;
    }
  }

}
