/*
 * The empty companion of GoogleCastOptionsProvider.
 */
package googlecast;

public final class Companion {
}
