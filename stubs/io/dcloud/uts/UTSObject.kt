// Stand-in for the host runtime (io.dcloud.uts): written from the modules' calls, not the host's code.
package io.dcloud.uts

/** Marks a property that is never null when the object is turned into JSON. */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

/** Base of the objects that the modules hand to the host. */
open class UTSObject

/** Options as the host hands them over: plain values, nested objects and UTSCallback functions. */
open class UTSJSONObject(vararg entries: Pair<String, Any?>) : UTSObject() {
    private val fields = linkedMapOf(*entries)

    operator fun get(key: String): Any? = fields[key]

    fun hasOwnProperty(key: String): Boolean = fields.containsKey(key)
}

/** A host function handed to a module; fnJS caches the module's Kotlin wrapper of it. */
open class UTSCallback(private val body: (Array<out Any?>) -> Unit) {
    var fnJS: Any? = null

    fun invoke(vararg args: Any?) {
        body(args)
    }
}

/** The error that a module throws back to the host. */
open class UTSError(message: String) : RuntimeException(message)

/** The modules' console: each line goes to the Android log under the tag "console". */
object console {
    fun log(vararg values: Any?) {
        android.util.Log.i("console", values.joinToString(" "))
    }
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}
