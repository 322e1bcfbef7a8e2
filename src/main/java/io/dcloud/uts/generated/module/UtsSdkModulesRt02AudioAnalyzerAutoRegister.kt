/*
 * Registers the rt02AudioAnalyzer module's UTS methods through its UniUTSMethodRegister when
 * asked, and registers no components.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry
import uts.sdk.modules.rt02AudioAnalyzer.UniUTSMethodRegister

internal object UtsSdkModulesRt02AudioAnalyzerAutoRegister : UTSAutoRegisterEntry {
    override fun registerMethods() {
        UniUTSMethodRegister.registerUTSMethod()
    }

    override fun registerComponents() {
    }
}
