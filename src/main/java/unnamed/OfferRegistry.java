package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Offers received by push: id → the push data. */
public final class OfferRegistry {
   public static final Object lock = new Object();
   public static final HashMap<Integer, Map<String, String>> offers = new HashMap<>();
}
