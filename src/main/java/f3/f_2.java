/*
 * Streams a c3.e value to a JsonWriter through the shared element writer.
 */
package f3;

import c3.e;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class f_2 {
   public static void b(JsonWriter writer, e value) throws IOException {
      p_2.a.a(writer, value);
   }
}
