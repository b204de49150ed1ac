/*
 * Declares one boolean query, showsThrobber, for implementing objects to answer.
 */
package unnamed;

public interface Stateful {
    boolean showsThrobber();
}
