/*
 * Concrete unchecked exception whose constructors pass their arguments unchanged to i_2.
 */
package c3;

public final class f_2 extends i_2 {
   public f_2(String message) {
      super(message);
   }

   public f_2(String message, Throwable cause) {
      super(message, cause);
   }

   public f_2(Throwable cause) {
      super(cause);
   }
}
