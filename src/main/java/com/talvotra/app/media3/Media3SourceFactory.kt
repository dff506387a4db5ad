/*
 * Builds a playable StreamSource for a single URL in one stateless call. It configures an HTTP
 * source factory with timeouts, redirect flags and the caller's headers. For non-HTTP(S) URLs it
 * wraps that factory in a ContextSourceFactory. It then describes the URL as a MediaEntry, adding
 * the HLS MIME type when the path ends in `.m3u8` or `.m3u`. Finally it creates the source through
 * an ItemSourceFactory whose load errors go to a RefusalAwareLoadErrorPolicy bound to the caller's
 * OpenState. Each call builds fresh factories, so nothing carries over between sources.
 */
package com.talvotra.app.media3

import android.content.Context
import android.net.Uri

import com.google.common.collect.ImmutableList
import datasource.HttpSourceFactory
import datasource.SourceFactory
import extractor.ExtractorSet
import mediaitem.ClipSettings
import mediaitem.ClipSettingsBuilder
import mediaitem.DrmSettingsBuilder
import mediaitem.LiveSettings
import mediaitem.LiveSettingsBuilder
import mediaitem.MediaEntry
import mediaitem.MediaInfo
import mediaitem.PlaybackSettings
import mediaitem.RequestInfo
import source.ItemSourceFactory
import source.StreamSource
import upstream.ContextSourceFactory
import upstream.RequestHeaders

import java.util.Collections
import java.util.Locale

/**
 * Resolves a stream URL to a configured Media3 media source, applying the
 * caller's request headers and connect/read timeouts.
 */
internal object Media3SourceFactory {

    /**
     * Defaults used when build is called without explicit timeouts: 10 s to connect, 20 s per
     * read.
     */
    const val CONNECT_TIMEOUT_MS = 10_000
    const val READ_TIMEOUT_MS = 20_000

    /**
     * Build the media source for [url].
     *
     * @param headers request headers for the HTTP factory; a `User-Agent`
     *   entry (any case) fills the user-agent slot, the rest become default
     *   request properties.
     * @param openState handed to the [RefusalAwareLoadErrorPolicy] of the
     *   returned source.
     */
    fun build(
        context: Context,
        url: String,
        headers: Map<String, String>,
        openState: OpenState,
        networkTimeoutMs: Int = CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = READ_TIMEOUT_MS,
    ): StreamSource {
        val httpFactory = HttpSourceFactory().also {
            it.connectTimeoutMs = networkTimeoutMs
            it.readTimeoutMs = readTimeoutMs
            it.allowCrossProtocolRedirects = true
            it.keepPostFor302Redirects = true
        }

        // The User-Agent goes into the factory's user-agent slot and is kept
        // out of the default request properties; everything else is sent as a
        // default request header.
        headers.entries.firstOrNull { it.key.equals("User-Agent", ignoreCase = true) }
            ?.let { httpFactory.userAgent = it.value }
        // Example: {"user-agent": "X", "Referer": "r"} sets userAgent to X and leaves defaults as
        // {Referer: r}. Every case variant of User-Agent is dropped here. If several variants
        // exist, the first in map order wins the slot.
        val defaults = headers.filterKeys { !it.equals("User-Agent", ignoreCase = true) }
        // With no other headers, the factory's request properties are left as they were.
        if (defaults.isNotEmpty()) {
            // Clearing snapshot and replacing all properties happen under the object's monitor, so
            // code that also synchronizes on it sees the three steps together.
            with(httpFactory.requestProperties as RequestHeaders) {
                synchronized(this) {
                    snapshot = null
                    properties.clear()
                    properties.putAll(defaults)
                }
            }
        }

        // Non-HTTP URLs go through the context-aware factory, which wraps the
        // configured HTTP factory; HTTP(S) URLs use the HTTP factory directly.
        val loadableUpstream = !isHttpUri(url)
        val sourceFactory: SourceFactory = if (loadableUpstream) {
            ContextSourceFactory(context, httpFactory)
        } else {
            httpFactory
        }

        val clipping = ClipSettingsBuilder()
        DrmSettingsBuilder()
        val live = LiveSettingsBuilder()
        val uri = Uri.parse(url)
        val mimeType = if (looksLikeHls(url)) "application/x-mpegURL" else null
        val playback = if (uri != null) {
            PlaybackSettings(uri, mimeType, null, Collections.emptyList(), ImmutableList.of<Any>(), -9_223_372_036_854_775_807L)
        } else {
            null
        }
        val mediaItem = MediaEntry("", ClipSettings(clipping), playback, LiveSettings(live), MediaInfo.EMPTY, RequestInfo.EMPTY)

        val mediaSourceFactory = ItemSourceFactory(sourceFactory, ExtractorSet())
        // The policy must be set before createMediaSource so the returned source carries it.
        mediaSourceFactory.setLoadErrorPolicy(RefusalAwareLoadErrorPolicy(openState))
        val source: StreamSource = mediaSourceFactory.createMediaSource(mediaItem)

        return source
    }

    /** True when [url] uses the `http` or `https` scheme. */
    fun isHttpUri(url: String): Boolean {
        // Locale.ROOT keeps lowercasing independent of the device locale, so a scheme always
        // compares the same way.
        val lower = url.lowercase(Locale.ROOT)
        return lower.startsWith("http://") || lower.startsWith("https://")
    }

    /**
     * `true` when the path of [url] ends in `.m3u8` or `.m3u`, matched
     * case-insensitively with any query string trimmed.
     */
    fun looksLikeHls(url: String): Boolean {
        // Strip `?query` so a signed playlist URL still matches.
        var path = url
        val q = path.indexOf('?')
        if (q != -1) path = path.substring(0, q)
        val lower = path.lowercase(Locale.ROOT)
        return lower.endsWith(".m3u8") || lower.endsWith(".m3u")
    }
}
