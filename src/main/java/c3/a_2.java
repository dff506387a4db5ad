/*
 * Serializes a Number through a JsonWriter, with the kind fixed at construction choosing double
 * or float output. A null value goes to writer.nullValue() and is never converted.
 */
package c3;

import c0.Q_2;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/** Writes numbers as doubles (kind 0) or as floats (any other kind). */
public final class a_2 extends k_2 {
   public final int a;

   public a_2(int kind) {
      this.a = kind;
   }

   @Override
   public final void a(JsonWriter writer, Object value) throws IOException {
      switch (this.a) {
         case 0:
            Number doubleNumber = (Number)value;
            if (doubleNumber == null) {
               writer.nullValue();
            } else {
               double doubleValue = doubleNumber.doubleValue();
               Q_2.a(doubleValue);
               writer.value(doubleValue);
            }
            break;
         default:
            Number number = (Number)value;
            if (number == null) {
               writer.nullValue();
            } else {
               float floatValue = number.floatValue();
               Q_2.a(floatValue);
               // A Float passes through unchanged, but any other Number is replaced by its rounded
               // float, so a Double 0.1 reaches writer.value as 0.1f.
               if (!(number instanceof Float)) {
                  number = floatValue;
               }

               writer.value(number);
            }
      }

   }
}
