package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Map;

import org.junit.Test;

public class GeneralCodeTest {
    private static FlagMap map(boolean mutable, Object... keysAndValues) {
        FlagMap map = new FlagMap();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        map.isMutable = mutable;
        return map;
    }

    @Test
    public void mergeMapsCopiesImmutableTargetAndMergesMutableInPlace() {
        FlagMap immutable = map(false, "a", 1);
        FlagMap merged = MapUtils.mergeMaps(immutable, map(false, "b", 2));
        assertNotSame(immutable, merged);
        assertEquals(Map.of("a", 1, "b", 2), merged);
        assertEquals(Map.of("a", 1), immutable);

        FlagMap mutable = map(true, "a", 1);
        assertSame(mutable, MapUtils.mergeMaps(mutable, map(false, "a", 3)));
        assertEquals(Map.of("a", 3), mutable);

        assertSame(immutable, MapUtils.mergeMaps(immutable, map(true)));
    }

    @Test
    public void getFailurePrefersHolderThenBoxThenDefault() {
        Throwable fallback = new IllegalStateException("default");
        StateTable parent = new StateTable(fallback);
        ContinuationKey key = new ContinuationKey();
        ContinuationAwaiter awaiter = new ContinuationAwaiter(new ParentContext(), key);
        assertEquals("AwaitContinuation", awaiter.getName());

        Throwable held = new RuntimeException("held");
        StateTable.states.put(key, new ExceptionHolder(held));
        assertSame(held, awaiter.getFailure(parent));
        StateTable.states.put(key, new ExceptionHolder(null));
        assertSame(fallback, awaiter.getFailure(parent));
        Throwable boxed = new RuntimeException("boxed");
        StateTable.states.put(key, new FailureBox(boxed));
        assertSame(boxed, awaiter.getFailure(parent));
        StateTable.states.put(key, "done");
        assertSame(fallback, awaiter.getFailure(parent));
    }
}
