/*
 * Abstract e subtype that also implements raw Iterable and declares no members.
 */
package c3;

public abstract class d_2 extends e implements Iterable {
}
