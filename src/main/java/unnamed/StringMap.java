/*
 * A HashMap from String to String, built with a given initial capacity.
 */
package unnamed;

import java.util.HashMap;

public final class StringMap extends HashMap<String, String> {
   public StringMap(int initialCapacity) {
      super(initialCapacity);
   }
}
