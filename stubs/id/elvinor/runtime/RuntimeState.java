/* Stands in for the runtime's info() answer: whether its Linux environment is set up. */
package id.elvinor.runtime;

public class RuntimeState {
    public boolean ready;
}
