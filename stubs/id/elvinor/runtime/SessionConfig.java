/* Stands in for the runtime's session request: the terminal size a new session starts at. */
package id.elvinor.runtime;

public class SessionConfig {
    public int cols;
    public int rows;
}
