/*
 * Wraps one Throwable, readable as a public final field or through getThrowable().
 */
package unnamed;

public class ExceptionHolder {
   public final Throwable throwable;

   public ExceptionHolder(Throwable throwable) {
      this.throwable = throwable;
   }

   public Throwable getThrowable() {
      return this.throwable;
   }
}
