/*
 * Stateless value with the shared instance j; every g_2 equals every other g_2, and all of them
 * hash to the class object's hash.
 */
package c3;

public final class g_2 extends e {
   public static final g_2 j = new g_2();

   @Override
   public final boolean equals(Object other) {
      boolean same;
      if (other instanceof g_2) {
         same = true;
      } else {
         same = false;
      }

      return same;
   }

   @Override
   public final int hashCode() {
      return g_2.class.hashCode();
   }
}
