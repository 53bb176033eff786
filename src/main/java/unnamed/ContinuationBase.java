/*
 * Abstract base keeping an int kind and a ParentContext; subclasses give a name and a failure
 * looked up through a StateTable.
 */
package unnamed;

public abstract class ContinuationBase {
   public final int kind;
   public final ParentContext context;

   protected ContinuationBase(int kind, ParentContext context) {
      this.kind = kind;
      this.context = context;
   }

   public abstract String getName();

   public abstract Throwable getFailure(StateTable parent);
}
