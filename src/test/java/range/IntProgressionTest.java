package range;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

/** IntRange/IntProgression round last to the step and iterate up to it. */
public class IntProgressionTest {
    private static List<Integer> values(IntProgression progression) {
        List<Integer> values = new ArrayList<>();
        progression.forEach(values::add);
        return values;
    }

    @Test
    public void lastIsRoundedToTheStepBothWays() {
        IntRange up = new IntRange(1, 9, 3);
        assertEquals(7, up.last);
        assertEquals(Arrays.asList(1, 4, 7), values(up));
        IntRange down = new IntRange(10, 2, -3);
        assertEquals(4, down.last);
        assertEquals(Arrays.asList(10, 7, 4), values(down));
        assertEquals(Arrays.asList(-7, -4), values(new IntRange(-7, -2, 3)));
        // Ends at the top of int without wrapping round.
        assertEquals(Arrays.asList(Integer.MAX_VALUE - 1, Integer.MAX_VALUE), values(new IntRange(Integer.MAX_VALUE - 1, Integer.MAX_VALUE, 1)));
        assertEquals(Arrays.asList(Integer.MIN_VALUE + 2, Integer.MIN_VALUE), values(new IntRange(Integer.MIN_VALUE + 2, Integer.MIN_VALUE, -2)));
    }

    @Test
    public void emptyRangesIterateNothingAndBadStepsAreRefused() {
        assertEquals(Arrays.asList(), values(new IntRange(1, 0, 1)));
        assertEquals(Arrays.asList(), values(new IntRange(0, 1, -1)));
        assertThrows(NoSuchElementException.class, () -> new IntRange(1, 0, 1).iterator().next());
        assertThrows(IllegalArgumentException.class, () -> new IntRange(1, 9, 0));
        assertThrows(IllegalArgumentException.class, () -> new IntRange(1, 9, Integer.MIN_VALUE));
    }
}
