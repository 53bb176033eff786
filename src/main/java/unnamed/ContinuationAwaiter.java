/*
 * Resolves the failure of a continuation identified by a key, by looking up the state stored for
 * that key in the shared StateTable map and falling back to the parent's default failure.
 */
package unnamed;

public final class ContinuationAwaiter extends ContinuationBase {
   public final ContinuationKey continuation;

   public ContinuationAwaiter(ParentContext context, ContinuationKey continuation) {
      super(1, context);
      this.continuation = continuation;
   }

   @Override
   public final String getName() {
      return "AwaitContinuation";
   }

   @Override
   public final Throwable getFailure(StateTable parent) {
      Object state = StateTable.states.get(this.continuation);
      Throwable failure;
      // An ExceptionHolder with a non-null throwable wins; otherwise a FailureBox's throwable is
      // used, else the parent default.
      if (!(state instanceof ExceptionHolder) || (failure = ((ExceptionHolder)state).getThrowable()) == null) {
         failure = state instanceof FailureBox ? ((FailureBox)state).throwable : parent.getDefaultFailure();
      }

      return failure;
   }
}
