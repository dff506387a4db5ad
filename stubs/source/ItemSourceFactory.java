/*
 * Stand-in for Media3's DefaultMediaSourceFactory (androidx.media3.exoplayer.source): makes a
 * StreamSource for a media item, loading through the given data source factory and handing load
 * errors to the load-error policy set last (Media3's default policy until then).
 */
package source;

import datasource.SourceFactory;

import extractor.ExtractorSet;

import mediaitem.MediaEntry;

import upstream.DefaultLoadErrorPolicy;

public final class ItemSourceFactory {
    private final SourceFactory sourceFactory;
    private DefaultLoadErrorPolicy loadErrorPolicy = new DefaultLoadErrorPolicy();

    public ItemSourceFactory(SourceFactory sourceFactory, ExtractorSet extractors) {
        this.sourceFactory = sourceFactory;
    }

    public ItemSourceFactory setLoadErrorPolicy(DefaultLoadErrorPolicy loadErrorPolicy) {
        this.loadErrorPolicy = loadErrorPolicy;
        return this;
    }

    public StreamSource createMediaSource(MediaEntry mediaItem) {
        return new StreamSource(mediaItem.playback.uri, sourceFactory, loadErrorPolicy);
    }
}
