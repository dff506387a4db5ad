/*
 * The finite-number check run before a floating-point value is written as JSON.
 */
package c0;

public final class Q_2 {
   /** Throws IllegalArgumentException for NaN or an infinity (a float widens to the same value). */
   public static void a(double value) {
      if (Double.isNaN(value) || Double.isInfinite(value)) {
         throw new IllegalArgumentException(
               value + " is not a valid double value as per JSON specification.");
      }
   }
}
