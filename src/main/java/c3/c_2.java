/*
 * Forwards every write to the adapter in public field a, which is filled in after construction;
 * calling a before that throws IllegalStateException.
 */
package c3;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class c_2 extends k_2 {
   public k_2 a;

   @Override
   public final void a(JsonWriter writer, Object value) throws IOException {
      k_2 delegate = this.a;
      if (delegate == null) {
         throw new IllegalStateException("Adapter for type with cyclic dependency has been used before dependency has been resolved");
      } else {
         delegate.a(writer, value);
      }
   }
}
