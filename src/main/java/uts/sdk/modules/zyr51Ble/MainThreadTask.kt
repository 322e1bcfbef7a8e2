/*
 * Wraps a Kotlin lambda as a Runnable so it can be posted to a Handler.
 */
package uts.sdk.modules.zyr51Ble

open class MainThreadTask(
  private var action: () -> Unit,
) : Runnable
{
    override fun run() {
        action.invoke()
    }
}
