/*
 * Abstract adapter whose a method writes one value to a j3.a_2 writer.
 */
package c3;

import java.io.IOException;

public abstract class k_2 {
   public abstract void a(j3.a_2 writer, Object value) throws IOException;
}
