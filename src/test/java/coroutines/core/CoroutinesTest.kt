package coroutines.core

import android.os.Looper
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import runtime.HeapNode
import runtime.NodeQueue

@RunWith(RobolectricTestRunner::class)
class CoroutinesTest {
    private class Node(val v: Int) : HeapNode, Comparable<Node> {
        override var index = -1
        override fun setHeap(queue: NodeQueue?) {}
        override fun compareTo(other: Node) = v.compareTo(other.v)
    }

    @Test
    fun contextFoldCountsFindsFirstAndPassesThrough() {
        val e1 = ThreadLocal<String>().asContextElement("x")
        val e2 = ThreadLocal<String>().asContextElement("y")
        val eins = CoroutineName("n") + e1
        assertEquals(0, CoroutineName("n").fold(0, ContextFold.COUNTER))
        assertSame(e1, eins.fold(0, ContextFold.COUNTER))
        assertEquals(2, (eins + e2).fold(0, ContextFold.COUNTER))
        assertSame(e1, (eins + e2).fold(null, ContextFold.FIRST_FINDER))
        val s = PassThroughState()
        assertSame(s, (eins + e2).fold(s, ContextFold.PASS_THROUGH))
        assertEquals("WM-WorkConstraintsTrack", work.constraints.TAG)
    }

    @Test
    fun heapGivesNodesInOrderAfterMiddleRemovals() {
        val h = ThreadSafeHeap<Node>()
        val v = listOf(0, 10, 1, 11, 12, 2, 3, 13, 14, 15, 16, 4)
        v.forEach { h.push(Node(it)) }
        val weg = listOf(9, 1).map { h.removeAtImpl(it) }
        assertEquals(listOf(15, 4), weg.map { it.v })
        weg.forEach { assertEquals(-1, it.index) }
        assertEquals(v.sorted() - setOf(15, 4), List(10) { h.removeAtImpl(0).v })
    }

    @Test
    fun resumeOnCancelRunsHandlerAndReportsItsFailure() {
        var dapat: Throwable? = null
        val ctx = CoroutineExceptionHandler { _, t -> dapat = t }
        var dilihat: Any? = null
        ResumeOnCancel({ dilihat = it }, "s", ctx)(RuntimeException())
        assertEquals("s", dilihat)
        assertNull(dapat)
        val boom = IllegalStateException()
        ResumeOnCancel({ throw boom }, "s", ctx)(RuntimeException())
        assertSame(boom, dapat!!.cause)
    }

    @Test
    fun mainDispatcherRunsOnMainLooper() {
        var looper: Looper? = null
        CoroutineScope(MainDispatcherLoader.mainDispatcher).launch { looper = Looper.myLooper() }
        assertNull(looper)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Looper.getMainLooper(), looper)
    }
}
