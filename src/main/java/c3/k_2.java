/*
 * Abstract adapter whose a method writes one value to a JsonWriter.
 */
package c3;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class k_2 {
   public abstract void a(JsonWriter writer, Object value) throws IOException;
}
