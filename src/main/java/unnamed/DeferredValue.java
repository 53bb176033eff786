/*
 * Holds volatile result and state fields, both starting at the shared UNINITIALIZED sentinel, plus
 * a lock object.
 */
package unnamed;

public class DeferredValue {
   public static final Object UNINITIALIZED = new Object();
   public final Object lock = new Object();
   public volatile Object result;
   public volatile Object state;

   public DeferredValue() {
      new DebugProbe();
      this.state = this.result = UNINITIALIZED;
   }
}
