/*
 * Factory interface that returns a k_2 adapter for a Gson context and a TypeToken type.
 */
package c3;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public interface l {
   k_2 a(Gson context, TypeToken<?> type);
}
