package unnamed;

import java.util.HashMap;
import java.util.Map;

/** State of each continuation, by key, and the failure given when a state holds none. */
public class StateTable {
   public static final Map<Object, Object> states = new HashMap<>();
   public final Throwable defaultFailure;

   public StateTable(Throwable defaultFailure) {
      this.defaultFailure = defaultFailure;
   }

   public Throwable getDefaultFailure() {
      return this.defaultFailure;
   }
}
