/*
 * Abstract RuntimeException base whose constructors forward message and cause unchanged, so
 * subclasses stay unchecked.
 */
package c3;

public abstract class i_2 extends RuntimeException {
   public i_2(String message) {
      super(message);
   }

   public i_2(String message, Throwable cause) {
      super(message, cause);
   }

   public i_2(Throwable cause) {
      super(cause);
   }
}
