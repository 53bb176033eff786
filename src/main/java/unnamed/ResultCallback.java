package unnamed;

/** Handed in by the app. */
public interface ResultCallback {
   void success(Object result);
}
