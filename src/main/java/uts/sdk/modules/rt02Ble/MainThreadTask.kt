/*
 * Turns a lambda into a Runnable so runOnMain can post it to the Handler.
 */
package uts.sdk.modules.rt02Ble

open class MainThreadTask(private var action: () -> Unit) : Runnable {
  override fun run() {
    action();
  }
}
