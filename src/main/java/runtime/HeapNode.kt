package runtime

/** The heap a [HeapNode] sits in. */
interface NodeQueue

/** A node of a heap: knows its place in the heap's array and the heap itself. */
interface HeapNode {
    var index: Int
    fun setHeap(queue: NodeQueue?)
}
