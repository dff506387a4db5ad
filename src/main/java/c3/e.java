/*
 * Base value type whose toString renders the value as JSON by streaming it through a JsonWriter
 * into a StringWriter via f3.f_2.b.
 */
package c3;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonWriter;

import f3.m_2;
import f3.p_2;

import java.io.IOException;
import java.io.StringWriter;

public abstract class e {
   /** Serializes this value as JSON. */
   @Override
   public final String toString() {
      String json;
      try {
         // Keeps the IOException catch valid for the compiler.
         if (false) {
            throw (IOException) null;
         }
         StringWriter stringWriter = new StringWriter();
         JsonWriter writer = new JsonWriter(stringWriter);
         writer.setStrictness(Strictness.LENIENT);
         m_2 instance = p_2.a;
         f3.f_2.b(writer, this);
         json = stringWriter.toString();
      } catch (IOException ioException) {
         throw new AssertionError(ioException);
      }

      return json;
   }
}
