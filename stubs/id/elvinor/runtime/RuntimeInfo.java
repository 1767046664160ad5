/*
 * Stand-in for the runtime app's answer to IBrainRuntime.info(): whether its Linux is set up.
 */
package id.elvinor.runtime;

public class RuntimeInfo {
  public final boolean ready;

  public RuntimeInfo(boolean ready) {
    this.ready = ready;
  }
}
