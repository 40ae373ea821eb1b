/*
 * Implements ten Media3 callback and factory interfaces in one class; an int variant chosen at
 * construction decides which library routine answers in the methods that switch on it. Methods
 * that do not switch act the same for every instance: invoke sends onRenderedFirstFrame to a
 * Player.Listener, and the DRM, HLS chunk extractor, progressive extractor and loudness methods
 * each delegate to one fixed routine. The remaining HlsExtractorFactory and ExtractorsFactory
 * options are forwarded to helper classes along with this instance. A variant code therefore only
 * has effect through the interface whose method checks it.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.effect.GlShaderProgram;
import androidx.media3.effect.HardwareBufferFrame;
import androidx.media3.effect.PassthroughShaderProgram;
import androidx.media3.effect.SeparableConvolutionShaderProgram;
import androidx.media3.effect.SurfaceHolderHardwareBufferFrameQueue;
import androidx.media3.effect.SyncFenceCompat;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.hls.HlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor;
import androidx.media3.exoplayer.hls.MediaParserHlsMediaChunkExtractor;
import androidx.media3.exoplayer.mediacodec.LoudnessCodecController;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.MediaParserExtractorAdapter;
import androidx.media3.exoplayer.source.ProgressiveMediaExtractor;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.flv.FlvExtractor;
import androidx.media3.extractor.metadata.id3.Id3Decoder;
import androidx.media3.extractor.mkv.MatroskaExtractor;
import androidx.media3.extractor.mp3.Mp3Extractor;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.ogg.OggExtractor;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.ts.PsExtractor;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.wav.WavExtractor;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MediaDispatcher implements ExtractorsFactory, ExoMediaDrm.Provider, HardwareBufferFrame.ReleaseCallback, Id3Decoder.FramePredicate, LoudnessCodecController.LoudnessParameterUpdateListener, MediaCodecSelector, ProgressiveMediaExtractor.Factory, HlsExtractorFactory, GlShaderProgram.ErrorListener, ListenerSet.Event {
    /**
     * Codes tested in the switches are 0, 1, 6, 11, 13, 14, 16 and 20 for extractors, 4 for ID3, 7
     * for decoders, 15 for shader errors and 3 for frame release. Every switch has a default, so
     * any other value falls to it.
     */
    public final int variant;

    /**
     * Ignores variant; the argument must be a Player.Listener, or the cast throws
     * ClassCastException.
     */
    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        ((Player.Listener) listener).onRenderedFirstFrame();
    }

    public MediaDispatcher(int i) {
        this.variant = i;
    }

    @Override // androidx.media3.exoplayer.drm.ExoMediaDrm.Provider
    public ExoMediaDrm acquireExoMediaDrm(UUID uuid) {
        return FrameworkMediaDrm.b(uuid);
    }

    @Override // androidx.media3.exoplayer.hls.HlsExtractorFactory
    public HlsMediaChunkExtractor createExtractor(Uri uri, Format format, List muxedCaptionFormats, TimestampAdjuster timestampAdjuster, Map responseHeaders, ExtractorInput sniffingExtractorInput, PlayerId playerId) throws IOException {
        // All seven arguments pass through unchanged whatever the variant, so every instance used
        // as an HlsExtractorFactory creates chunk extractors the same way.
        return MediaParserHlsMediaChunkExtractor.a(uri, format, muxedCaptionFormats, timestampAdjuster, responseHeaders, sniffingExtractorInput, playerId);
    }

    @Override // androidx.media3.extractor.ExtractorsFactory
    public Extractor[] createExtractors() {
        // Each listed code calls the static method of one extractor class. Codes not listed,
        // including 4, 7 and 15 used by other methods, fall to WavExtractor.a.
        switch (this.variant) {
            case 0:
                return FlvExtractor.a();
            case 1:
                return FragmentedMp4Extractor.b();
            case 6:
                return MatroskaExtractor.b();
            case 11:
                return Mp3Extractor.b();
            case 13:
                return Mp4Extractor.d();
            case 14:
                return OggExtractor.a();
            case 16:
                return PsExtractor.a();
            case 20:
                return TsExtractor.a();
            default:
                return WavExtractor.a();
        }
    }

    @Override // androidx.media3.exoplayer.source.ProgressiveMediaExtractor.Factory
    public ProgressiveMediaExtractor createProgressiveMediaExtractor(PlayerId playerId) {
        // Ignores variant; only the PlayerId is passed on.
        return MediaParserExtractorAdapter.a(playerId);
    }

    @Override // androidx.media3.extractor.metadata.id3.Id3Decoder.FramePredicate
    public boolean evaluate(int id3Major, int frameFlags, int id0, int id1, int id2) {
        // Code 4 uses Id3Decoder.a and every other code uses Mp3Extractor.c, so an instance built
        // with code 11 for createExtractors also uses Mp3Extractor here.
        switch (this.variant) {
            case 4:
                return Id3Decoder.a(id3Major, frameFlags, id0, id1, id2);
            default:
                return Mp3Extractor.c(id3Major, frameFlags, id0, id1, id2);
        }
    }

    @Override // androidx.media3.exoplayer.hls.HlsExtractorFactory
    public HlsExtractorFactory experimentalParseSubtitlesDuringExtraction(boolean parseSubtitlesDuringExtraction) {
        // HLS-side options go to HlsExtractorHelper with this instance, so the result depends on
        // that helper, not on variant.
        return HlsExtractorHelper.experimentalParseSubtitlesDuringExtraction(this, parseSubtitlesDuringExtraction);
    }

    @Override // androidx.media3.exoplayer.hls.HlsExtractorFactory
    public HlsExtractorFactory experimentalSetCodecsToParseWithinGopSampleDependencies_2(int codecsToParseWithinGopSampleDependencies) {
        return HlsExtractorHelper.experimentalSetCodecsToParseWithinGopSampleDependencies(this, codecsToParseWithinGopSampleDependencies);
    }

    @Override // androidx.media3.extractor.ExtractorsFactory
    public ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean textTrackTranscodingEnabled) {
        // ExtractorsFactory options go to ExtractorsFactoryHelper with this instance, so variant
        // plays no direct part.
        return ExtractorsFactoryHelper.experimentalSetTextTrackTranscodingEnabled(this, textTrackTranscodingEnabled);
    }

    @Override // androidx.media3.exoplayer.mediacodec.MediaCodecSelector
    public List getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {
        // Code 7 queries MediaCodecUtil directly; every other code goes through DecoderInfoHelper
        // with the same three arguments.
        switch (this.variant) {
            case 7:
                return MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
            default:
                return DecoderInfoHelper.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
        }
    }

    @Override // androidx.media3.exoplayer.hls.HlsExtractorFactory
    public Format getOutputTextFormat(Format sampleFormat) {
        return HlsExtractorHelper.getOutputTextFormat(this, sampleFormat);
    }

    @Override // androidx.media3.effect.GlShaderProgram.ErrorListener
    public void onError(VideoFrameProcessingException exception) {
        // Code 15 reports the exception to PassthroughShaderProgram.b, and any other code reports
        // it to SeparableConvolutionShaderProgram.b.
        switch (this.variant) {
            case 15:
                PassthroughShaderProgram.b(exception);
                return;
            default:
                SeparableConvolutionShaderProgram.b(exception);
                return;
        }
    }

    @Override // androidx.media3.exoplayer.mediacodec.LoudnessCodecController.LoudnessParameterUpdateListener
    public Bundle onLoudnessParameterUpdate(Bundle params) {
        // Ignores variant and returns whatever LoudnessParameterHelper builds from the given
        // bundle.
        return LoudnessParameterHelper.updateParameters(params);
    }

    @Override // androidx.media3.effect.HardwareBufferFrame.ReleaseCallback
    public void release(SyncFenceCompat releaseFence) {
        // Code 3 hands the fence to HardwareBufferFrame.a, and every other code hands it to
        // SurfaceHolderHardwareBufferFrameQueue.d.
        switch (this.variant) {
            case 3:
                HardwareBufferFrame.a(releaseFence);
                return;
            default:
                SurfaceHolderHardwareBufferFrameQueue.d(releaseFence);
                return;
        }
    }

    @Override // androidx.media3.exoplayer.hls.HlsExtractorFactory
    public HlsExtractorFactory setSubtitleParserFactory_2(SubtitleParser.Factory subtitleParserFactory) {
        return HlsExtractorHelper.setSubtitleParserFactory(this, subtitleParserFactory);
    }

    @Override // androidx.media3.extractor.ExtractorsFactory
    public Extractor[] createExtractors(Uri uri, Map responseHeaders) {
        // The URI-aware overload goes to ExtractorsFactoryHelper with this instance; whether it
        // reaches the no-argument createExtractors above, and so the variant switch, is decided
        // there.
        return ExtractorsFactoryHelper.createExtractors(this, uri, responseHeaders);
    }

    @Override // androidx.media3.extractor.ExtractorsFactory
    public ExtractorsFactory experimentalSetCodecsToParseWithinGopSampleDependencies(int codecsToParseWithinGopSampleDependencies) {
        return ExtractorsFactoryHelper.experimentalSetCodecsToParseWithinGopSampleDependencies(this, codecsToParseWithinGopSampleDependencies);
    }

    @Override // androidx.media3.extractor.ExtractorsFactory
    public ExtractorsFactory setSubtitleParserFactory(SubtitleParser.Factory subtitleParserFactory) {
        return ExtractorsFactoryHelper.setSubtitleParserFactory(this, subtitleParserFactory);
    }
}
