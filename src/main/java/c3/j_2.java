/*
 * Abstract e subtype exposing a Number through b() and a String through c().
 */
package c3;

public abstract class j_2 extends e {
   public abstract Number b();

   public abstract String c();
}
