/*
 * Checks the JSON text produced through the adapter classes of package c3. write renders a value
 * through an adapter into a Gson JsonWriter, and primitive builds a j_2 from a number and a text.
 * The tests cover the text of arrays and primitives, chaining through a delegate and its unset
 * case, precision, non-finite values, nulls and empty arrays.
 */
package c3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import org.junit.Test;

public class JsonWriteTest {
   private static String write(k_2 adapter, Object value) throws IOException {
      StringWriter out = new StringWriter();
      adapter.a(new JsonWriter(out), value);
      return out.toString();
   }

   /**
    * The anonymous j_2 answers b() with the number and c() with the text; each test leaves one of
    * the two null.
    */
   private static j_2 primitive(Number number, String text) {
      return new j_2() {
         public Number b() { return number; }
         public String c() { return text; }
      };
   }

   @Test
   public void valueRendersAsLenientJson() {
      e array = new d_2() {
         public Iterator iterator() {
            return Arrays.asList(primitive(2.5, null), g_2.j, primitive(null, "a\"b")).iterator();
         }
      };
      // The text form is lenient: NaN is written bare, which strict JSON would refuse, and the
      // quote inside a"b is escaped.
      assertEquals("[2.5,null,\"a\\\"b\"]", array.toString());
      assertEquals("NaN", primitive(Double.NaN, null).toString());
   }

   @Test
   public void adaptersChainThroughDelegates() throws IOException {
      c_2 future = new c_2();
      // The test expects an unset c_2 to throw IllegalStateException until its field a is
      // assigned.
      assertThrows(IllegalStateException.class, () -> write(future, 1));
      future.a = new b_2(new a_2(0), 1);
      assertEquals("[1.0,-2.0]", write(future, new AtomicLongArray(new long[] {1, -2})));
      assertEquals("7.0", write(new b_2(new a_2(0), 0), new AtomicLong(7)));
   }

   @Test
   public void floatKindRoundsOtherNumbersAndRejectsNonFinite() throws IOException {
      // With argument 1 the test expects float precision, so 0.123456789 becomes 0.12345679 and
      // 1e40, beyond the float range, is refused. With argument 0 the full double text is kept,
      // but NaN is refused.
      assertEquals("0.12345679", write(new a_2(1), 0.123456789));
      assertEquals("0.123456789", write(new a_2(0), 0.123456789));
      assertThrows(IllegalArgumentException.class, () -> write(new a_2(1), 1e40));
      assertThrows(IllegalArgumentException.class, () -> write(new a_2(0), Double.NaN));
   }

   @Test
   public void nullsAreWrittenAsNullWithoutReachingTheDelegate() throws IOException {
      assertEquals("null", write(new a_2(0), null));
      assertEquals("null", write(new a_2(1), null));
      // An unset c_2 throws when reached.
      assertEquals("null", write(new b_2(new c_2(), 2), null));
      assertEquals("3.0", write(new b_2(new a_2(1), 2), 3));
   }

   @Test
   public void emptyAtomicArrayIsAnEmptyJsonArray() throws IOException {
      // The empty array writes [] without reaching the unset c_2.
      assertEquals("[]", write(new b_2(new c_2(), 1), new AtomicLongArray(0)));
   }
}
