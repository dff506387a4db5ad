/*
 * Stand-in for Media3's DefaultExtractorsFactory (androidx.media3.extractor), the container parsers
 * a progressive source reads with. The stand-in source parses nothing.
 */
package extractor;

public final class ExtractorSet {
    public ExtractorSet() {}
}
