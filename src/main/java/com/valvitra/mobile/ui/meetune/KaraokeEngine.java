/*
 * Takes interleaved stereo input from a writer, separates vocals chunk by chunk on a background
 * worker using a short-time Fourier transform and the supplied model, and lets the reader pull
 * either dry input or input minus vocals. The worker snapshots a chunk of the input queue under
 * the lock. It runs the transform and model outside the lock, then appends the result to the ready
 * queue only if the generation is unchanged and the chunk is contiguous. Reads crossfade between
 * dry and instrumental frames. When the reader overtakes the ready queue, output falls back to dry
 * and separation is rescheduled further ahead. All shared state is guarded by the engine monitor,
 * with wait/notifyAll linking writer, reader and worker.
 */
package com.valvitra.mobile.ui.meetune;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public final class KaraokeEngine {
   /**
    * Bins per STFT frame handed to the model; higher bins are dropped on the way back.
    */
   static final int DIMF = 2048;
   /**
    * FFT and window length, computed in Fft as three interleaved 2048-point transforms.
    */
   static final int NFFT = 6144;
   static final int HOP = 1024;
   /**
    * Context frames copied before each chunk start and kept behind the read position; CHUNK minus
    * TRIM gives the 258048 frames the worker needs after a chunk start.
    */
   static final int TRIM = 3072;
   static final int FADE_FRAMES = 1024;
   private static final int FRAME_COUNT = 256;
   /**
    * Stereo frames in one segment: 3072 context frames, then 258048 from the chunk start on.
    */
   private static final int CHUNK = 261120;
   private final KaraokeModel model;
   final int sampleRate;
   private final int leadFrames;
   /**
    * Read position where the current separation run began; reading from there with no lead-in
    * starts fully wet.
    */
   private long separationStart;
   /**
    * Instrumental frames keyed by absolute position; its start can lie ahead of readPosition
    * during a lead-in or after rescheduling.
    */
   private final StereoQueue ready = new StereoQueue();
   private final CompletableFuture<Void> workerStopped = new CompletableFuture<>();
   private final Thread worker;
   /**
    * Input frames keyed by absolute position.
    */
   private StereoQueue mix = new StereoQueue();
   private long readPosition;
   /**
    * Bumped whenever queued or in-flight separation goes stale; the worker compares its snapshot
    * to abort or drop a chunk.
    */
   private volatile long generation;
   /**
    * Crossfade position from 0 to 1023, where 1023 plays only the instrumental.
    */
   private int wetLevel;
   private boolean ended;
   private boolean failed;
   private boolean released;
   private boolean drainingRaw;
   /**
    * Set when playback ran past the ready queue, so the worker recomputes its start from the
    * current reader.
    */
   private boolean rescheduling;
   /**
    * Time taken by the last successful chunk, expressed in frames; written by the worker without
    * the lock.
    */
   private volatile long lastRunFrames;

   public KaraokeEngine(KaraokeModel model, int sampleRate, int leadFrames, Consumer<Throwable> onFailure) {
      this(model, sampleRate, leadFrames, onFailure, (ChunkTransform)null);
   }

   KaraokeEngine(KaraokeModel model, int sampleRate, int leadFrames, Consumer<Throwable> onFailure, ChunkTransform transform) {
      // The ready queue starts empty at leadFrames, so the first leadFrames frames play dry and
      // the first chunk begins there.
      if (sampleRate > 0 && leadFrames >= 0) {
         this.model = model;
         this.sampleRate = sampleRate;
         this.leadFrames = leadFrames;
         this.ready.clear((long)leadFrames);
         this.worker = new Thread(() -> {
            try {
               this.work(transform, onFailure);
            } finally {
               this.workerStopped.complete(null);
            }

         }, "KaraokeEngine");
         this.worker.setDaemon(true);
         this.worker.start();
      } else {
         throw new IllegalArgumentException("Invalid sample rate or lead-in");
      }
   }

   public synchronized void write(float[] interleaved, int frames) {
      if (!this.ended && !this.released) {
         checkFrames(interleaved, frames);
         // Input is held until read, growing the buffer as needed; notifyAll wakes a worker
         // waiting for a full chunk.
         this.mix.append(interleaved, frames);
         this.notifyAll();
      } else {
         throw new IllegalStateException("Stream is closed");
      }
   }

   public synchronized int bufferedInputFrames() {
      return (int)(this.mix.end - this.readPosition);
   }

   synchronized int readyFrames() {
      // Counts instrumental frames only when they begin exactly at the read position, so a gap
      // ahead of the reader counts as none.
      return this.ready.start == this.readPosition ? this.ready.size() : 0;
   }

   synchronized boolean hasFailed() {
      return this.failed;
   }

   public synchronized int read(float[] out, int frames) {
      return this.readFrames(out, frames, !this.failed && !this.drainingRaw);
   }

   public synchronized int readRaw(float[] out, int frames) {
      return this.readFrames(out, frames, false);
   }

   private int readFrames(float[] out, int frames, boolean accompaniment) {
      checkFrames(out, frames);
      int count = Math.min(frames, this.bufferedInputFrames());
      if (count == 0) {
         return 0;
      }

      long start = this.readPosition;
      long end = start + (long)count;
      this.mix.copy(start, out, 0, count);
      // Raw reads skip blending unless a raw drain is still fading out from a level above zero.
      if (!accompaniment && (!this.drainingRaw || this.wetLevel <= 0)) {
         this.wetLevel = 0;
      } else {
         // At a separation start with no lead-in, no dry audio was heard yet, so the fade-in is
         // skipped.
         if (accompaniment && this.readPosition == this.separationStart && this.leadFrames == 0) {
            this.wetLevel = 1023;
         }

         long last = Math.min(end, this.ready.end);

         // Only frames in both the request and the ready queue are blended; earlier frames stay
         // dry.
         for(long frame = Math.max(this.readPosition, this.ready.start); frame < last; ++frame) {
            // Caps the level at the ready frames remaining, so the fade reaches zero on the last
            // instrumental frame; e.g. with ready.end 11 frames past the current one the cap is
            // 10. The cap is lifted once input has ended and ready covers it all.
            if (!this.ended || this.ready.end < this.mix.end) {
               this.wetLevel = (int)Math.min((long)this.wetLevel, this.ready.end - 1L - frame);
            }

            int offset = (int)(frame - this.readPosition) * 2;
            float gain = (float)this.wetLevel / 1023.0F;

            for(int channel = 0; channel < 2; ++channel) {
               float wet = this.ready.sample(frame, channel);
               int index = offset + channel;
               // Below full level the blend is linear: at 512 the output is about half dry, half
               // instrumental.
               if (this.wetLevel != 1023) {
                  wet = out[index] + (wet - out[index]) * gain;
               }

               out[index] = wet;
            }

            // Accompaniment rises one step per frame, taking 1023 frames to go fully wet; a raw
            // drain falls one step per frame and leaves the rest dry after hitting zero.
            if (accompaniment) {
               ++this.wetLevel;
               this.wetLevel = Math.min(1023, this.wetLevel);
            } else {
               --this.wetLevel;
               if (this.wetLevel <= 0) {
                  this.wetLevel = 0;
                  break;
               }
            }
         }
      }

      this.readPosition = end;
      // Keeps TRIM frames behind the reader so a chunk starting at the read position still has its
      // left context.
      this.mix.discardBefore(Math.max(0L, end - 3072L));
      // The reader overtook the instrumental: output goes dry, separation moves retryLead frames
      // ahead, and the in-flight chunk is invalidated.
      if (end > this.ready.end && !this.failed && !this.drainingRaw) {
         this.wetLevel = 0;
         this.ready.clear(end + this.retryLead());
         this.rescheduling = true;
         ++this.generation;
         this.notifyAll();
         return count;
      }

      if (end > this.ready.start) {
         this.ready.discardBefore(end);
      }

      return count;
   }

   public synchronized void endOfStream() {
      this.ended = true;
      this.notifyAll();
   }

   /**
    * Keeps the worker idle and invalidates any chunk in flight; wetLevel is left as is so reads
    * fade out.
    */
   synchronized void beginRawDrain() {
      this.drainingRaw = true;
      ++this.generation;
   }

   public synchronized boolean isDrained() {
      return this.ended && this.bufferedInputFrames() == 0;
   }

   public synchronized void reset() {
      // Drops all input and restarts frame numbering at zero.
      this.mix.clear(0L);
      this.readPosition = 0L;
      this.ended = false;
      this.restartAtReadPosition();
   }

   synchronized void restartAtReadPosition() {
      ++this.generation;
      this.separationStart = this.readPosition;
      this.ready.clear(this.separationStart + (long)this.leadFrames);
      this.rescheduling = false;
      this.wetLevel = 0;
      this.drainingRaw = false;
      this.notifyAll();
   }

   /**
    * Hands unread input to other, which restarts separation at its reader, while this engine
    * drains raw. The queue is rebased so its start becomes frame 0 over the same data: start 5000
    * and readPosition 8000 give other.readPosition 3000. Locks this, then other.
    */
   synchronized void moveUnreadInputTo(KaraokeEngine other) {
      synchronized(other) {
         this.beginRawDrain();
         StereoQueue spare = other.mix;
         other.mix = this.mix;
         other.readPosition = this.readPosition - this.mix.start;
         this.mix.end -= this.mix.start;
         this.mix.start = 0L;
         this.mix = spare;
         this.readPosition = 0L;
         other.ended = this.ended;
         other.restartAtReadPosition();
      }
   }

   public void release() {
      this.release((Runnable)null);
   }

   void release(Runnable onReleased) {
      synchronized(this) {
         // A second call does nothing.
         if (this.released) {
            return;
         }

         this.released = true;
         // reset bumps the generation and wakes the worker; interrupt breaks a wait in progress.
         this.reset();
         this.worker.interrupt();
      }

      if (onReleased != null) {
         // Runs once the worker thread has exited, on the calling thread if it already has.
         this.workerStopped.thenRun(onReleased);
      }

   }

   private static void checkFrames(float[] data, int frames) {
      // A frame is two interleaved floats, so data must hold 2 × frames values; zero frames is
      // accepted.
      if (frames < 0 || frames > data.length / 2) {
         throw new IllegalArgumentException("Invalid stereo frame count " + frames);
      }
   }

   private long nextChunkStart() {
      // While rescheduling, the start is recomputed when the worker takes the chunk, so it lands
      // ahead of where the reader is by then.
      return this.rescheduling ? Math.max(this.ready.end, this.readPosition + this.retryLead()) : this.ready.end;
   }

   private long retryLead() {
      // Twice the last processing time, clamped between one and ten seconds of frames; at 48000 Hz
      // a 1.5 s run gives 144000 frames, and a 7 s run caps at 480000.
      return Math.max((long)this.sampleRate, Math.min((long)this.sampleRate * 10L, this.lastRunFrames * 2L));
   }

   private boolean chunkAvailable() {
      long available = this.mix.end - this.nextChunkStart();
      // Needs the full chunk plus right context, 258048 frames, unless input has ended, when any
      // remainder will do.
      return this.ended ? available > 0L : available >= 258048L;
   }

   long prepareInputFrames() {
      // One chunk window or twenty seconds of input, whichever is larger; e.g. 882000 frames at
      // 44100 Hz.
      return Math.max(258048L, (long)this.sampleRate * 20L);
   }

   private void work(ChunkTransform externalTransform, Consumer<Throwable> onFailure) {
      ChunkTransform transform = externalTransform != null ? externalTransform : new Separator();

      while(true) {
         long generation;
         long start;
         int usable;
         synchronized(this) {
            // InterruptedException is swallowed; the loop re-checks released, which is how release
            // ends the wait.
            while(!this.released && (this.drainingRaw || !this.chunkAvailable())) {
               try {
                  this.wait();
               } catch (InterruptedException e) {
                  // Ignore
               }
            }

            if (this.released) {
               return;
            }

            generation = this.generation;
            start = this.nextChunkStart();
            if (this.rescheduling) {
               // Clearing ready at the new start lets the contiguity check at append time pass.
               this.ready.clear(start);
               this.rescheduling = false;
            }

            // A chunk yields up to 254976 frames; the 3072 copied after them only feed the last
            // STFT frames.
            usable = (int)Math.min(254976L, this.mix.end - start);
            long readStart = Math.max(0L, start - 3072L);
            // Near frame 0 the missing left context is zero-filled: start 1000 gives readStart 0
            // and partialLead 2072.
            int partialLead = (int)(readStart - (start - 3072L));
            int copied = (int)(Math.min(start - -258048L, this.mix.end) - readStart);
            Arrays.fill(transform.segment, 0, partialLead * 2, 0.0F);
            this.mix.copy(readStart, transform.segment, partialLead, copied);
            // The zero tail covers a short final chunk after end of stream.
            Arrays.fill(transform.segment, (partialLead + copied) * 2, transform.segment.length, 0.0F);
         }

         long startedAt = System.nanoTime();

         float[] vocals;
         try {
            transform.analyze(generation, usable);
            // A reset or reschedule during analysis abandons the chunk before the model call.
            if (generation != this.generation) {
               continue;
            }

            // The model call is not cut short by a generation change; its result is discarded
            // afterwards if stale.
            vocals = this.model.run(transform.input, transform.frames);
            if (vocals != null && vocals.length == transform.input.length) {
               transform.synthesize(vocals, usable, generation);
               // Elapsed nanoseconds scaled to frames: 2 s at 48000 Hz gives 96000.
               this.lastRunFrames = (System.nanoTime() - startedAt) * (long)this.sampleRate / 1000000000L;
            } else {
               throw new IllegalArgumentException("Expected " + transform.input.length + " vocal spectrum values");
            }
         } catch (Throwable e) {
            // Any failure, including a wrong-sized model result, switches output to dry for good
            // and ends the worker; after release it is silent.
            synchronized(this) {
               if (this.released) {
                  return;
               }

               this.failed = true;
               this.ready.clear(this.readPosition);
               this.wetLevel = 0;
            }

            onFailure.accept(e);
            return;
         }

         synchronized(this) {
            // Appends only if nothing invalidated the run and the chunk directly follows the ready
            // queue.
            if (generation == this.generation && start == this.ready.end) {
               this.ready.append(transform.instrumental, usable);
               this.notifyAll();
            }
         }
      }
   }

   // Radix-2 passes run separately over each block of the buffer, up to blocks of the given size.
   private static void butterflies(float[] real, float[] imag, float[] cos, float[] sin, int size, int sign) {
      int length = real.length;

      for(int span = 2; span <= size; span *= 2) {
         int half = span / 2;
         // step maps j/span onto the 6144-entry tables: with span 8, step is 768 and j = 1 reads
         // cos(2π/8). Input must already be bit-reversed within each block.
         int step = length / span;

         for(int block = 0; block < length; block += span) {
            for(int j = 0; j < half; ++j) {
               int top = block + j;
               int bottom = top + half;
               int twiddle = j * step;
               float c = cos[twiddle];
               float s = (float)sign * sin[twiddle];
               float bottomReal = real[bottom];
               float bottomImaginary = imag[bottom];
               // Multiplies the bottom value by e^(sign·2πi·j/span) before the sum and difference.
               float productReal = c * bottomReal - s * bottomImaginary;
               float productImaginary = c * bottomImaginary + s * bottomReal;
               real[bottom] = real[top] - productReal;
               imag[bottom] = imag[top] - productImaginary;
               real[top] += productReal;
               imag[top] += productImaginary;
            }
         }
      }

   }

   /**
    * Growable ring buffer of interleaved stereo floats addressed by absolute frame number; head is
    * the array index of frame start.
    */
   private static final class StereoQueue {
      private float[] data;
      private int head;
      long start;
      long end;

      private StereoQueue() {
         this.data = new float[8192];
      }

      int size() {
         return (int)(this.end - this.start);
      }

      void clear(long position) {
         this.head = 0;
         this.start = this.end = position;
      }

      void discardBefore(long position) {
         // position must not lie below start; moving to or past end empties the queue at position.
         if (position >= this.end) {
            this.clear(position);
         } else {
            this.head = this.index(position);
            this.start = position;
         }

      }

      float sample(long frame, int channel) {
         return this.data[this.index(frame) + channel];
      }

      private int index(long frame) {
         // With 8192 floats, head 8000 and frame start + 100, the index is (8000 + 200) % 8192 =
         // 8.
         return (this.head + (int)(frame - this.start) * 2) % this.data.length;
      }

      void copy(long frame, float[] out, int offset, int frames) {
         int from = this.index(frame);
         int count = frames * 2;
         // A wrapped range is copied in two parts; the second copy is empty without a wrap.
         int first = Math.min(count, this.data.length - from);
         System.arraycopy(this.data, from, out, offset * 2, first);
         System.arraycopy(this.data, 0, out, offset * 2 + first, count - first);
      }

      void append(float[] interleaved, int frames) {
         int required = (this.size() + frames) * 2;
         // Growth at least doubles and unwraps the contents to index 0, so head resets.
         if (required > this.data.length) {
            float[] next = new float[Math.max(required, this.data.length * 2)];
            this.copy(this.start, next, 0, this.size());
            this.head = 0;
            this.data = next;
         }

         int to = this.index(this.end);
         int count = frames * 2;
         int first = Math.min(count, this.data.length - to);
         System.arraycopy(interleaved, 0, this.data, to, first);
         System.arraycopy(interleaved, first, this.data, 0, count - first);
         this.end += (long)frames;
      }
   }

   /**
    * Writes a chunk's STFT into input and rebuilds the instrumental as input minus the
    * overlap-added vocal estimate, reusing real and imag per frame.
    */
   private final class Separator extends ChunkTransform {
      private final float[] window = new float[6144];
      private final float[] norm = new float[1024];
      private final float[] real = new float[6144];
      private final float[] imag = new float[6144];
      private final Fft fft = new Fft();

      Separator() {
         for(int i = 0; i < 6144; ++i) {
            // Periodic Hann window; norm sums its square over the six frames overlapping each hop
            // phase, where the cosine terms cancel to leave about 6 × 3/8 = 2.25.
            this.window[i] = (float)(0.5D - Math.cos((double)i * 6.283185307179586D / 6144.0D) * 0.5D);
            this.norm[i % 1024] += this.window[i] * this.window[i];
         }

      }

      void analyze(long generation, int usable) {
         // Stops early once the generation moves, leaving input partly written.
         for(int frame = 0; frame < 256 && generation == KaraokeEngine.this.generation; ++frame) {
            for(int channel = 0; channel < 2; ++channel) {
               this.stftFrame(frame, channel);
            }
         }

      }

      void synthesize(float[] vocals, int usable, long generation) {
         Arrays.fill(this.instrumental, 0, usable * 2, 0.0F);

         for(int frame = 0; frame < 256; ++frame) {
            if (generation != KaraokeEngine.this.generation) {
               return;
            }

            // Output sits 3072 frames after segment index 0, so the analysis offset −3072 becomes
            // −6144; frame 0 lies wholly before the output and frame 255 wholly past 254976 usable
            // frames.
            int base = frame * 1024 - 6144;
            int begin = Math.max(0, -base);
            int finish = Math.min(6144, usable - base);
            if (begin < finish) {
               for(int channel = 0; channel < 2; ++channel) {
                  this.inverseVocalFrame(vocals, frame, channel);

                  for(int i = begin; i < finish; ++i) {
                     int out = (base + i) * 2 + channel;
                     this.instrumental[out] += this.real[i] * this.window[i];
                  }
               }
            }
         }

         for(int frame = 0; frame < usable; ++frame) {
            for(int channel = 0; channel < 2; ++channel) {
               int out = frame * 2 + channel;
               // Offset 6144 floats skips the 3072 context frames; dividing by norm undoes the
               // window applied at both analysis and synthesis.
               this.instrumental[out] = this.segment[out + 6144] - this.instrumental[out] / this.norm[frame % 1024];
            }
         }

      }

      private void stftFrame(int frame, int channel) {
         int start = frame * 1024 - 3072;

         for(int i = 0; i < 6144; ++i) {
            int source = start + i;
            if (source < 0) {
               // Out-of-range positions mirror around the segment ends without repeating the edge:
               // −5 reads 5, and 261120 reads 261118.
               source = -source;
            } else if (source >= 261120) {
               source = 522238 - source;
            }

            this.real[i] = this.segment[source * 2 + channel] * this.window[i];
         }

         Arrays.fill(this.imag, 0.0F);
         this.fft.transform(this.real, this.imag, false);
         // Layout is channel, then real and imaginary halves, then bin, then frame: channel blocks
         // are 1048576 floats, imaginary parts sit 524288 later, and bins are 256 apart.
         int out = channel * 1048576 + frame;

         for(int bin = 0; bin < 2048; out += 256) {
            this.input[out] = this.real[bin];
            this.input[524288 + out] = this.imag[bin];
            ++bin;
         }

      }

      private void inverseVocalFrame(float[] vocals, int frame, int channel) {
         int in = channel * 1048576 + frame;
         // Builds a conjugate-symmetric spectrum so the inverse is real: bin 0 keeps only its real
         // part and bin b's conjugate goes to 6144 − b.
         this.real[0] = vocals[in];
         this.imag[0] = 0.0F;

         for(int bin = 1; bin < 2048; ++bin) {
            in += 256;
            int mirror = 6144 - bin;
            float reValue = vocals[in];
            this.real[bin] = this.real[mirror] = reValue;
            float imValue = vocals[in + 524288];
            this.imag[bin] = imValue;
            this.imag[mirror] = -imValue;
         }

         // Bins 2048 through 4096 are zeroed; the time-domain frame ends up in real.
         Arrays.fill(this.real, 2048, 4097, 0.0F);
         Arrays.fill(this.imag, 2048, 4097, 0.0F);
         this.fft.transform(this.real, this.imag, true);
      }
   }

   /**
    * Buffers shared between the worker and a transform: segment holds 261120 input frames, input
    * the model's spectrum, and instrumental up to 254976 output frames.
    */
   abstract static class ChunkTransform {
      final float[] segment;
      final float[] input;
      final int frames;
      final float[] instrumental;

      ChunkTransform() {
         // 2 channels × real and imaginary × 2048 bins × 256 frames.
         this(2097152);
      }

      ChunkTransform(int inputLimit) {
         this.segment = new float[522240];
         this.instrumental = new float[509952];
         this.input = new float[inputLimit];
         this.frames = 256;
      }

      abstract void analyze(long generation, int usable);

      abstract void synthesize(float[] vocals, int usable, long generation);
   }

   /**
    * 6144-point DFT as three 2048-point radix-2 transforms over inputs grouped by index mod 3,
    * merged by a radix-3 step; works in place on the caller's arrays with r and im as scratch, so
    * one instance serves one thread.
    */
   static final class Fft {
      private static final int M = 2048;
      private static final int LOG_M = Integer.numberOfTrailingZeros(2048);
      private static final float ROOT = (float)(Math.sqrt(3.0D) / 2.0D);
      private static final float[] COS = new float[NFFT];
      private static final float[] SIN = new float[NFFT];
      private static final int[] REVERSE = new int[2048];
      private final float[] r = new float[NFFT];
      private final float[] im = new float[NFFT];

      void transform(float[] realPart, float[] imaginaryPart, boolean inverse) {
         for(int i = 0; i < 3; ++i) {
            for(int j = 0; j < 2048; ++j) {
               // Sub-transform i takes inputs j·3 + i in bit-reversed order into its own
               // 2048-entry block.
               int target = i * 2048 + REVERSE[j];
               this.r[target] = realPart[j * 3 + i];
               this.im[target] = imaginaryPart[j * 3 + i];
            }
         }

         // Forward uses e^(−iθ); inverse uses e^(+iθ) and scales by 1/6144.
         int sign = inverse ? 1 : -1;
         KaraokeEngine.butterflies(this.r, this.im, COS, SIN, 2048, sign);
         float scale = inverse ? 1.0F / (float)NFFT : 1.0F;

         for(int k = 0; k < 2048; ++k) {
            int first = k + 2048;
            int second = k + 4096;
            // Twiddles by W^k and W^2k with W = e^(sign·2πi/6144); 2k stays below 4096, inside the
            // table.
            float firstReal = COS[k] * this.r[first] - (float)sign * SIN[k] * this.im[first];
            float firstImaginary = COS[k] * this.im[first] + (float)sign * SIN[k] * this.r[first];
            float secondReal = COS[2 * k] * this.r[second] - (float)sign * SIN[2 * k] * this.im[second];
            float secondImaginary = COS[2 * k] * this.im[second] + (float)sign * SIN[2 * k] * this.r[second];
            // Outputs k, k + 2048 and k + 4096 apply the cube roots of unity −1/2 ± sign·i·√3/2 to
            // the twiddled sub-results.
            float sumReal = this.r[k] - (firstReal + secondReal) * 0.5F;
            float sumImaginary = this.im[k] - (firstImaginary + secondImaginary) * 0.5F;
            float deltaImaginary = (float)sign * ROOT * (firstImaginary - secondImaginary);
            float deltaReal = (float)sign * ROOT * (firstReal - secondReal);
            realPart[k] = (this.r[k] + (firstReal + secondReal)) * scale;
            imaginaryPart[k] = (this.im[k] + (firstImaginary + secondImaginary)) * scale;
            realPart[first] = (sumReal - deltaImaginary) * scale;
            imaginaryPart[first] = (sumImaginary + deltaReal) * scale;
            realPart[second] = (sumReal + deltaImaginary) * scale;
            imaginaryPart[second] = (sumImaginary - deltaReal) * scale;
         }

      }

      static {
         for(int i = 0; i < NFFT; ++i) {
            COS[i] = (float)Math.cos(6.283185307179586D * (double)i / 6144.0D);
            SIN[i] = (float)Math.sin(6.283185307179586D * (double)i / 6144.0D);
         }

         for(int i = 0; i < 2048; ++i) {
            // 11-bit reversal of i, so 1 maps to 1024.
            REVERSE[i] = Integer.reverse(i) >>> 32 - LOG_M;
         }

      }
   }
}
