/*
 * Factory interface that returns a k_2 adapter for a Q_2 context and an i3.a_2 type.
 */
package c3;

import c0.Q_2;

public interface l {
   k_2 a(Q_2 context, i3.a_2 type);
}
