/*
 * Stand-in for Guava's ImmutableList as Media3 uses it (its empty list), where a media item takes
 * its list of subtitle settings.
 */
package collect;

public final class FixedList<E> {
    public static final FixedList<Object> EMPTY = new FixedList<>();

    private FixedList() {}
}
