/*
 * Keeps HeapNode elements in an array-backed binary min-heap, where slot i has children 2i+1 and
 * 2i+2 and each node records its own index and owning heap. push appends a node and sifts it up.
 * removeAtImpl fills the vacated slot with the last node, sifts that node up or down, then
 * detaches and returns the removed node. The size is read and written through an
 * AtomicIntegerFieldUpdater on the volatile _size, but the steps themselves take no lock.
 */
package coroutines.core

import runtime.HeapNode
import runtime.NodeQueue
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

internal open class ThreadSafeHeap<T> : NodeQueue where T: HeapNode, T: Comparable<T> {

    private val size: Int get() = sizeUpdater.get(this)
    @Volatile private var _size: Int = 0

    @JvmField
    var heap: Array<T?>? = null

    fun push(node: T) {
        node.setHeap(this)
        // realloc runs before the size increment, so slot size exists. Capacity starts at 4 and
        // doubles: the fifth push, at size 4, grows the array to 8.
        val heap = realloc()
        val size = sizeUpdater.get(this)
        sizeUpdater.set(this, size + 1)
        heap[size] = node
        node.index = size
        siftUpAt(size)
    }

    fun removeAtImpl(index: Int): T {
        val heap = heap!!
        sizeUpdater.set(this, size - 1)
        if (index < size) {
            // After the decrement, size is the last occupied slot. The removed node is swapped
            // there, and the former last node is sifted from index.
            swap(index, size)
            var pos = index
            // check if pos is already at root
            if (pos > 0) {
                val parent = (pos - 1) / 2
                if (heap[pos]!! < heap[parent]!!) {
                    swap(pos, parent)
                    pos = parent
                    siftUpAt(pos)
                    return heap[size]!!.also {
                        it.setHeap(null)
                        it.index = -1
                        heap[size] = null
                    }
                }
            }
            while (true) {
                val left = 2 * pos + 1
                if (left >= size) break
                val right = left + 1
                var min = left
                if (right < size && heap[right]!! < heap[left]!!) min = right
                // Stops once the node is no larger than its smaller child, so equal keys are not
                // swapped.
                if (heap[pos]!! <= heap[min]!!) break
                swap(pos, min)
                pos = min
            }
        }
        return heap[size]!!.also {
            it.setHeap(null)
            it.index = -1
            heap[size] = null
        }
    }

    private fun realloc() : Array<T?> {
        val heap = heap
        return when {
            heap == null -> {
                @Suppress("UNCHECKED_CAST")
                (arrayOfNulls<HeapNode>(4) as Array<T?>).also {
                    this.heap = it
                }
            }

            size >= heap.size -> heap.copyOf(2 * size).also { this.heap = it }

            else -> heap
        }
    }

    fun siftUpAt(index: Int) {
        val heap = heap!!
        var pos = index
        while (pos > 0) {
            val parent = (pos - 1) / 2
            if (heap[parent]!! <= heap[pos]!!) break
            swap(pos, parent)
            pos = parent
        }
    }

    fun swap(i: Int, j: Int) {
        val list = heap!!
        val tmp = list[i]!!
        list[i] = list[j]!!
        list[j] = tmp
        list[i]!!.index = i
        list[j]!!.index = j
    }

    internal companion object {
        @JvmField
        val sizeUpdater = AtomicIntegerFieldUpdater.newUpdater(
            ThreadSafeHeap::class.java,
            "_size"
        )
    }

}
