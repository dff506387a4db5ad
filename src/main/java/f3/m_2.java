/*
 * Writes a c3.e value: null or g_2 as null, a j_2 as its number (its string when it has none),
 * a d_2 as an array of its elements; any other value cannot be written.
 */
package f3;

import c3.d_2;
import c3.g_2;
import c3.j_2;
import c3.k_2;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class m_2 extends k_2 {
   @Override
   public final void a(JsonWriter writer, Object value) throws IOException {
      if (value == null || value instanceof g_2) {
         writer.nullValue();
      } else if (value instanceof j_2 primitive) {
         if (primitive.b() != null) {
            writer.value(primitive.b());
         } else {
            writer.value(primitive.c());
         }
      } else if (value instanceof d_2 array) {
         writer.beginArray();
         for (Object element : array) {
            this.a(writer, element);
         }
         writer.endArray();
      } else {
         throw new IllegalArgumentException("Couldn't write " + value.getClass());
      }
   }
}
