/*
 * Keeps a global karaoke switch and one shared loaded model, and supplies a Media3 audio processor
 * that routes stereo PCM through a KaraokeEngine while the switch is on and playback is running.
 * Input flows from queueInput, which converts bytes to floats and writes them to the engine, to
 * produceOutput, which reads separated or raw frames back and converts them to bytes. The static
 * state is guarded by the class lock, and LoadedModel.workers counts the engines bound to a model.
 * A model must be stored with modelLoaded before any processor can bind; removeModel closes its
 * sessions at once or, if engines remain bound, when the last one stops.
 */
package com.valvitra.mobile.ui.meetune;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class MeeTuneKaraoke {
    /**
     * Copy-on-write lets postStateChange iterate on the main thread while other threads add or
     * remove listeners without a lock; addIfAbsent keeps a listener from running twice per change.
     */
    private static final CopyOnWriteArrayList<Runnable> sStateListeners = new CopyOnWriteArrayList<>();

    /**
     * Volatile so that isOn and the unlocked checks in Processor.updateMode see the latest value.
     */
    private static volatile boolean sOn;
    /**
     * Number of Processor instances whose mPreparing is true; changed only under the class lock in
     * setPreparing.
     */
    private static int sPreparingProcessors;
    /**
     * Increased on every switch from off to on. A processor records it when it binds, and
     * updateMode rebinds on a mismatch. For example, if the switch goes on (1), then off and on
     * again (2) before the processor runs, the stored 1 differs from 2, so startEngine(false)
     * restarts the engine at its read position.
     */
    private static volatile int sEnableGeneration;
    private static LoadedModel sLoaded;

    private MeeTuneKaraoke() {
    }

    public static boolean isOn() {
        return sOn;
    }

    /**
     * True only while the switch is on and at least one processor is still preparing.
     */
    public static synchronized boolean isPreparing() {
        return sOn && sPreparingProcessors > 0;
    }

    /**
     * Does nothing when the state is unchanged, so listeners hear only real transitions; the
     * generation moves only when switching on.
     */
    public static synchronized void setOn(boolean on) {
        if (sOn == on) return;
        if (on) sEnableGeneration++;
        sOn = on;
        postStateChange();
        KaraokePack.notifyListeners();
    }

    static synchronized boolean isLoaded() {
        return sLoaded != null;
    }

    /**
     * Stores the loaded model together with the callback that closes its sessions.
     */
    static synchronized void modelLoaded(KaraokeModel model, Runnable closeSessions) {
        // The new LoadedModel starts with zero workers.
        sLoaded = new LoadedModel(model, closeSessions);
    }

    /**
     * The lock is reentrant, so calling the synchronized setOn here is allowed. Example: with two
     * engines bound, workers is 2 and the sessions stay open; each stop lowers the count, and at 0
     * workerStopped finds that sLoaded no longer matches this model and closes the sessions.
     */
    static synchronized void removeModel() {
        LoadedModel old = sLoaded;
        sLoaded = null;
        setOn(false);
        // With workers still bound, the last one to stop closes the sessions.
        if (old != null && old.workers == 0) old.closeSessions.run();
    }

    /**
     * Returns null when the switch is off, playback is stopped or no model is loaded. The worker
     * argument is the model the caller's engine already holds; when it is still current, the count
     * is not raised again because that engine is already counted.
     */
    private static synchronized LoadedModel bind(
            Processor processor,
            LoadedModel worker) {
        if (!sOn || !MeeTuneEq.isPlaying() || sLoaded == null) return null;
        if (sLoaded != worker) sLoaded.workers++;
        processor.mEnableGeneration = sEnableGeneration;
        return sLoaded;
    }

    /**
     * Sessions close only when the last engine stops and the model is no longer the loaded one, so
     * a model that is still loaded keeps its sessions while engines come and go.
     */
    private static synchronized void workerStopped(LoadedModel model) {
        model.workers--;
        if (model.workers == 0 && sLoaded != model) {
            model.closeSessions.run();
        }
    }

    static void addStateListener(Runnable listener) {
        sStateListeners.addIfAbsent(listener);
    }

    static void removeStateListener(Runnable listener) {
        sStateListeners.remove(listener);
    }

    /**
     * Listeners run later on the main thread and read the state at that time, not at the time of
     * posting; skipping the post when there are no listeners avoids an empty task.
     */
    private static void postStateChange() {
        if (sStateListeners.isEmpty()) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Runnable listener : sStateListeners) listener.run();
        });
    }

    /**
     * Prepares storage before building the processor, and uses the KaraokeEngine constructor as
     * the factory.
     */
    public static AudioProcessor processor(Context context) {
        KaraokePack.prepareStorage(context);
        return processorWithEngineFactory(KaraokeEngine::new);
    }

    static AudioProcessor processorWithEngineFactory(EngineFactory engineFactory) {
        return new Processor(engineFactory);
    }

    /**
     * The processor always passes 0 for emissionErrorInputDelayFrames and a callback that logs the
     * failure.
     */
    interface EngineFactory {
        KaraokeEngine create(
                KaraokeModel model,
                int sampleRate,
                int emissionErrorInputDelayFrames,
                Consumer<Throwable> onFailure);
    }

    /**
     * workers is read and changed only under the class lock.
     */
    private static final class LoadedModel {
        final KaraokeModel model;
        final Runnable closeSessions;
        int workers;

        LoadedModel(KaraokeModel model, Runnable closeSessions) {
            this.model = model;
            this.closeSessions = closeSessions;
        }
    }

    /**
     * Handles only two-channel 16-bit or float PCM; each instance owns at most one engine.
     */
    private static final class Processor extends BaseAudioProcessor {
        /**
         * While preparing, output waits until this many seconds of audio are ready, or all of the
         * buffered frames if that is fewer; at 48000 Hz that is 96000 frames.
         */
        private static final long PREPARE_READY_SECONDS = 2;
        // Bounds the read-ahead when the decoder emits audio faster than playback.
        private static final long MAX_BUFFER_SECONDS = 40;
        /**
         * Caps the frames handled per call; mSamples holds BLOCK interleaved stereo frames, hence
         * the factor 2.
         */
        private static final int BLOCK = 4096;

        private final float[] mSamples = new float[BLOCK * 2];
        private final EngineFactory mEngineFactory;
        /**
         * Null when there is no separation and no raw drain in progress.
         */
        private KaraokeEngine mEngine;
        /**
         * The model this engine is counted against, which stopWorker releases.
         */
        private LoadedModel mEngineModel;
        private int mEnableGeneration;
        private boolean mSeparating;
        /**
         * Ensures this processor adds at most one to sPreparingProcessors.
         */
        private boolean mPreparing;

        Processor(EngineFactory engineFactory) {
            mEngineFactory = engineFactory;
        }

        /**
         * The global state is compared before and after the change, so listeners are told only
         * when it flips; a second processor starting to prepare posts nothing.
         */
        private void setPreparing(boolean preparing) {
            if (mPreparing == preparing) return;
            mPreparing = preparing;
            synchronized (MeeTuneKaraoke.class) {
                boolean wasPreparing = isPreparing();
                sPreparingProcessors += preparing ? 1 : -1;
                if (wasPreparing != isPreparing()) postStateChange();
            }
        }

        @Override
        protected AudioFormat onConfigure(AudioFormat inputAudioFormat) {
            // Returning NOT_SET leaves the processor inactive, so other formats bypass it.
            if (inputAudioFormat.channelCount != 2) return AudioFormat.NOT_SET;
            return switch (inputAudioFormat.encoding) {
                case C.ENCODING_PCM_16BIT, C.ENCODING_PCM_FLOAT -> inputAudioFormat;
                default -> AudioFormat.NOT_SET;
            };
        }

        /**
         * The processor keeps separating if it is already separating under the current generation,
         * or if startEngine succeeds. With allowStart false, as called from getOutput, an engine
         * can only be rebound, never created from nothing. Otherwise the engine switches to a raw
         * drain of its unprocessed input and is released once its buffer is empty.
         */
        private void updateMode(boolean allowStart) {
            if (sOn && MeeTuneEq.isPlaying()
                    && ((mSeparating && mEnableGeneration == sEnableGeneration)
                    || ((allowStart || mEngine != null) && startEngine(false)))) {
                return;
            }

            if (mSeparating) {
                mEngine.beginRawDrain();
                mSeparating = false;
                setPreparing(false);
            }
            // Once separation is off, the engine is released after its buffered input has been played.
            if (mEngine != null && mEngine.bufferedInputFrames() == 0) releaseEngine();
        }

        /**
         * An existing engine is reused only if its sample rate matches and it has not failed. If
         * the factory throws, the worker count raised by bind is taken back before the error is
         * rethrown. Unread input moves to the new engine before the old one stops, so decoded
         * audio is not lost across a model change; with reset (as called from onFlush) it is
         * dropped. Every success enters preparing.
         */
        private boolean startEngine(boolean reset) {
            int frameRate = inputAudioFormat.sampleRate;
            LoadedModel candidate = mEngine != null
                    && mEngine.sampleRate == frameRate && !mEngine.hasFailed()
                    ? mEngineModel : null;
            LoadedModel provider = bind(this, candidate);
            if (provider == null) return false;
            if (provider == candidate) {
                if (reset) mEngine.reset();
                else mEngine.restartAtReadPosition();
            } else {
                KaraokeEngine engine;
                try {
                    engine = mEngineFactory.create(
                            provider.model,
                            frameRate,
                            0,
                            error -> Log.e("MeeTuneKaraoke", "Vocal removal failed", error));
                } catch (RuntimeException | Error error) {
                    workerStopped(provider);
                    throw error;
                }
                if (mEngine != null) {
                    // Carry over input that was decoded but not yet read.
                    if (!reset) mEngine.moveUnreadInputTo(engine);
                    stopWorker();
                }
                mEngine = engine;
                mEngineModel = provider;
            }
            mSeparating = true;
            setPreparing(true);
            return true;
        }

        /**
         * Returning without consuming input lets the pipeline queue it again later. For 16-bit
         * stereo, bytesPerFrame is 4, so 20000 bytes give 5000 frames, which the cap reduces to
         * 4096.
         */
        @Override
        public void queueInput(ByteBuffer inputBuffer) {
            if (!inputBuffer.hasRemaining() || hasPendingOutput()) return;

            int bytesPerFrame = inputAudioFormat.bytesPerFrame;
            int frames = Math.min(BLOCK, inputBuffer.remaining() / bytesPerFrame);
            if (frames == 0) return;

            updateMode(true);

            // While the engine drains raw audio, new input waits until the engine is released.
            if (!mSeparating && mEngine != null) return;

            // The limit is narrowed so that put copies exactly the chosen frames, then restored so
            // the rest stays for the next call.
            if (mEngine == null) {
                // Without an engine, pass at most BLOCK frames straight through.
                int combinedLimit = inputBuffer.limit();
                ((Buffer) inputBuffer).limit(inputBuffer.position() + frames * bytesPerFrame);
                ByteBuffer output = replaceOutputBuffer(inputBuffer.remaining());
                output.put(inputBuffer);
                ((Buffer) output).flip();
                ((Buffer) inputBuffer).limit(combinedLimit);
                return;
            }

            // Example: at 48000 Hz the cap is 1,920,000 frames; with 1,919,000 already buffered,
            // at most 1000 more are taken.
            long maxDecodedFrames = Math.max(
                    inputAudioFormat.sampleRate * MAX_BUFFER_SECONDS,
                    mEngine.prepareInputFrames());
            long acceptFrames = maxDecodedFrames - mEngine.bufferedInputFrames();
            if (acceptFrames <= 0) return;
            frames = (int) Math.min(frames, acceptFrames);

            if (inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT) {
                for (int i = 0; i < frames * 2; i++) {
                    mSamples[i] = inputBuffer.getFloat();
                }
            } else {
                for (int i = 0; i < frames * 2; i++) {
                    // Dividing by 32768 maps shorts into [-1, 1).
                    mSamples[i] = inputBuffer.getShort() / 32768f;
                }
            }
            mEngine.write(mSamples, frames);
            // Outside preparing, each block written produces output at once; while preparing,
            // getOutput decides when output starts.
            if (!mPreparing) produceOutput(frames);
        }

        @Override
        public ByteBuffer getOutput() {
            if (hasPendingOutput()) return super.getOutput();

            updateMode(false);

            if (mEngine == null) return EMPTY_BUFFER;
            boolean inputEnded = super.isEnded();
            if (mPreparing) {
                int bufferedFrames = mEngine.bufferedInputFrames();
                boolean hasPrepareAudio = inputEnded
                        || bufferedFrames >= mEngine.prepareInputFrames();
                boolean hasReadyAudio = hasPrepareAudio
                        && mEngine.readyFrames() >= Math.min(
                        inputAudioFormat.sampleRate * PREPARE_READY_SECONDS, bufferedFrames);
                if (!hasReadyAudio && !mEngine.hasFailed()) return EMPTY_BUFFER;
                setPreparing(false);
                produceOutput(BLOCK);
            } else if (inputEnded || !mSeparating) {
                produceOutput(BLOCK);
            }
            return super.getOutput();
        }

        /**
         * Rounding and clamping keep the 16-bit range: 1.0f becomes 32768 and is clamped to 32767.
         * An engine that is draining raw audio is released as soon as its buffer empties.
         */
        private void produceOutput(int maxFrames) {
            int produced = mSeparating
                    ? mEngine.read(mSamples, maxFrames)
                    : mEngine.readRaw(mSamples, maxFrames);
            if (produced != 0) {
                ByteBuffer output = replaceOutputBuffer(produced * inputAudioFormat.bytesPerFrame);
                if (inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT) {
                    for (int i = 0; i < produced * 2; i++) {
                        output.putFloat(mSamples[i]);
                    }
                } else {
                    for (int i = 0; i < produced * 2; i++) {
                        int sample = Math.round(mSamples[i] * 32768);
                        output.putShort((short) Math.max(-32768, Math.min(32767, sample)));
                    }
                }
                ((Buffer) output).flip();

                if (!mSeparating && mEngine.bufferedInputFrames() == 0) releaseEngine();
            }
        }

        @Override
        protected void onQueueEndOfStream() {
            if (mEngine == null) return;
            mEngine.endOfStream();
            // An engine that is already drained leaves nothing to prepare, so the preparing count
            // is released.
            if (mEngine.isDrained()) setPreparing(false);
        }

        @Override
        public boolean isEnded() {
            // Reports the end only after the engine has drained as well.
            return super.isEnded() && (mEngine == null || mEngine.isDrained());
        }

        @Override
        protected void onFlush() {
            // An active processor restarts with reset; if it is inactive or binding fails, the
            // engine is released.
            if (mEngine != null && (!isActive() || !startEngine(true))) releaseEngine();
        }

        @Override
        protected void onReset() {
            releaseEngine();
        }

        /**
         * Clears the flags even when there is no engine, so the global preparing count always
         * drops.
         */
        private void releaseEngine() {
            if (mEngine != null) stopWorker();
            mSeparating = false;
            setPreparing(false);
        }

        /**
         * The model is captured in a local because the fields are cleared right after; the count
         * drops whenever the engine runs the release callback.
         */
        private void stopWorker() {
            LoadedModel model = mEngineModel;
            mEngine.release(() -> workerStopped(model));
            mEngine = null;
            mEngineModel = null;
        }
    }
}
