// Stand-in for the host runtime (io.dcloud.uts): written from the modules' calls, not the host's code.
package io.dcloud.uts.autoregister

/** A generated entry that the host finds and calls once, so the module registers itself. */
interface UTSAutoRegisterEntry {
    fun registerMethods()

    fun registerComponents()
}
