/*
 * Adds a list check for equal sizes and an equals-based match at every index.
 */
package app.util

/** elementwise로 두개의 원소리스트가 같은가를 돌려준다. */
fun List<*>.areListsElementwiseEqual(other: List<*>): Boolean{
    return if(this.size == other.size){
        val areEntriesTheSame = this.mapIndexed { index, x ->
            x == other[index]
        }
        areEntriesTheSame.all{ it }
    }else{
        false
    }
}
