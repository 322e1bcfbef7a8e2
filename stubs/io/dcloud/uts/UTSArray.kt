// Stand-in for the host runtime (io.dcloud.uts): written from the modules' calls, not the host's code.
package io.dcloud.uts

/** A JavaScript array: a list indexed by any Number. */
open class UTSArray<E> : ArrayList<E>() {
    val length: Number
        get() = size

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }

    /** Removes and returns the first item, or null when there is none. */
    fun shift(): E? = if (isEmpty()) null else removeAt(0)

    operator fun get(index: Number): E = get(index.toInt())

    operator fun set(index: Number, value: E): E = set(index.toInt(), value)
}

/** A JavaScript Map, keeping insertion order. */
open class Map<K, V> {
    private val entries = LinkedHashMap<K, V>()

    val size: Int
        get() = entries.size

    fun has(key: K): Boolean = entries.containsKey(key)

    fun get(key: K): V? = entries[key]

    fun set(key: K, value: V): Map<K, V> {
        entries[key] = value
        return this
    }

    fun delete(key: K): Boolean {
        val had = entries.containsKey(key)
        entries.remove(key)
        return had
    }
}
