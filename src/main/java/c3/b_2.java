/*
 * Wraps another k_2 and adapts atomic containers to it. Each stored long is read with get and
 * handed to the delegate as a boxed Long, so the delegate never sees the atomic type itself.
 */
package c3;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Writes an AtomicLong (kind 0), an AtomicLongArray (kind 1) or a nullable
 * value (any other kind) through the adapter in {@link #b}.
 */
public final class b_2 extends k_2 {
   public final int a;
   public final k_2 b;

   public b_2(k_2 delegate, int kind) {
      this.a = kind;
      this.b = delegate;
   }

   @Override
   public final void a(JsonWriter writer, Object value) throws IOException {
      switch (this.a) {
         case 0:
            Long single = ((AtomicLong)value).get();
            this.b.a(writer, single);
            break;
         case 1:
            AtomicLongArray array = (AtomicLongArray)value;
            writer.beginArray();
            int i = 0;

            // Elements are read one at a time between beginArray() and endArray(), so an empty one
            // produces only those two calls.
            for(int length = array.length(); i < length; ++i) {
               Long element = array.get(i);
               this.b.a(writer, element);
            }

            writer.endArray();
            break;
         default:
            if (value == null) {
               writer.nullValue();
            } else {
               this.b.a(writer, value);
            }
      }

   }
}
