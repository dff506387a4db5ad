/*
 * Abstract e subtype that adds no members of its own.
 */
package c3;

public abstract class h_2 extends e {

}
