package support

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.StringIterator

/**
 * Adapts a Kotlin iterator to the core's iterators: kind 0 gives a NetworkInterfaceIterator,
 * kind 1 a StringIterator.
 */
@Suppress("UNCHECKED_CAST")
fun <T> StringIteratorAdapter(iterator: Iterator<*>, kind: Int): T = when (kind) {
    0 -> object : NetworkInterfaceIterator {
        override fun hasNext() = iterator.hasNext()
        override fun next() = iterator.next() as NetworkInterface
    }
    else -> object : StringIterator {
        override fun hasNext() = iterator.hasNext()
        override fun next() = iterator.next().toString()
    }
} as T
