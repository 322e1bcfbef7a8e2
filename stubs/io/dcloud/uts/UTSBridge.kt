// Stand-in for the host runtime (io.dcloud.uts): written from the modules' calls, not the host's code.
package io.dcloud.uts

/** Where modules register their methods by name, and where the host calls them by methodId. */
object UTSBridge {
    private val modules = HashMap<String, (Number, Array<Any?>) -> Any?>()

    fun registerUTSMethod(moduleName: String, method: (methodId: Number, args: Array<Any?>) -> Any?) {
        modules[moduleName] = method
    }

    /** The host's call into a registered module. */
    fun callMethod(moduleName: String, methodId: Number, vararg args: Any?): Any? {
        val method = modules[moduleName] ?: throw UTSError("module " + moduleName + " not registered")
        return method(methodId, arrayOf(*args))
    }
}
