/*
 * Stand-in for the runtime app's id.elvinor.runtime.SessionConfig parcelable: the size a new
 * session's pseudo-terminal starts at.
 */
package id.elvinor.runtime;

public class SessionConfig {
  public int cols;
  public int rows;
}
