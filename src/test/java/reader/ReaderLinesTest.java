package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/** ReaderLines iterates a reader's lines; its iterators share the one reader. */
public class ReaderLinesTest {
    @Test
    public void iteratesLinesAndIteratorsShareTheReader() {
        List<String> lines = new ArrayList<>();
        new ReaderLines(new BufferedReader(new StringReader("a\r\nb\n\nc"))).iterator().forEachRemaining(lines::add);
        assertEquals(Arrays.asList("a", "b", "", "c"), lines);

        ReaderLines shared = new ReaderLines(new BufferedReader(new StringReader("1\n2\n3\n")));
        Iterator<String> first = shared.iterator();
        Iterator<String> second = shared.iterator();
        assertEquals("1", first.next());
        assertEquals("2", second.next());
        assertEquals("3", first.next());
        assertFalse(second.hasNext());
        assertFalse(first.hasNext());
    }

    @Test
    public void readFailureIsThrownUnwrapped() throws IOException {
        BufferedReader closed = new BufferedReader(new StringReader("x"));
        closed.close();
        assertThrows(IOException.class, () -> new ReaderLines(closed).iterator().hasNext());
    }
}
