/*
 * Base value type whose toString renders the value as JSON by streaming it through a JsonWriter
 * into a StringWriter via f3.f_2.b.
 */
package c3;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;

public abstract class e {
   /** Serializes this value as JSON. */
   @Override
   public final String toString() {
      String json;
      try {
         StringWriter stringWriter = new StringWriter();
         JsonWriter writer = new JsonWriter(stringWriter);
         writer.setStrictness(Strictness.LENIENT);
         f3.f_2.b(writer, this);
         json = stringWriter.toString();
      } catch (IOException ioException) {
         throw new AssertionError(ioException);
      }

      return json;
   }
}
