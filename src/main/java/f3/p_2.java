/*
 * Holds the shared element writer.
 */
package f3;

public final class p_2 {
   public static final m_2 a = new m_2();
}
