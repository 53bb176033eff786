/*
 * Merges one FlagMap into another, copying the target first when it isn't mutable, so callers must
 * use the returned map; an empty source returns the target unchanged.
 */
package unnamed;

public final class MapUtils {
   public static FlagMap mergeMaps(Object target, Object source) {
      FlagMap merged = (FlagMap)target;
      FlagMap other = (FlagMap)source;
      if (!other.isEmpty()) {
         if (!merged.isMutable) {
            merged = merged.copy();
         }

         merged.ensureMutable();
         if (!other.isEmpty()) {
            merged.putAll(other);
         }
      }

      return merged;
   }
}
