/*
 * Declares a single no-argument method, onDone, with no return value, for implementers to provide.
 */
package unnamed;

public interface Callback {
   void onDone();
}
