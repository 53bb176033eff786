/*
 * Wraps one Throwable in a public final field set at construction.
 */
package unnamed;

public class FailureBox {
   public final Throwable throwable;

   public FailureBox(Throwable throwable) {
      this.throwable = throwable;
   }
}
