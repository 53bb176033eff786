package unnamed;

import java.util.LinkedHashMap;

/** Map whose isMutable flag says whether it may be changed in place. */
public class FlagMap extends LinkedHashMap<Object, Object> {
   public boolean isMutable = true;

   /** A mutable copy of this map. */
   public FlagMap copy() {
      FlagMap copy = new FlagMap();
      copy.putAll(this);
      return copy;
   }

   public void ensureMutable() {
      if (!this.isMutable) {
         throw new UnsupportedOperationException("FlagMap is not mutable");
      }
   }
}
