/*
 * Gives audible and vibration feedback for a good or bad result, with play() as the entry point.
 * playSound builds the matching PCM wave once through ok() or bad(), caches it in a static field
 * and plays it from a static-mode AudioTrack. Vibration is a single short pulse for ok and a
 * three-pulse pattern otherwise.
 */
package com.ralvinix.gympass;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

/**
 * صوت واهتزاز للتنبيه. الموجة تُبنى كمصفوفة PCM أول مرة وتُشغَّل عبر
 * AudioTrack بوضع MODE_STATIC. لو فشل، يرجع لـ ToneGenerator،
 * وأي استثناء بعدها يُتجاهَل.
 */
public final class Feedback {

    /**
     * Samples per second; every wave length and the release delay below are derived from it.
     */
    private static final int RATE = 22050;
    private static short[] okWave, badWave;

    private Feedback() {}

    /**
     * Writes count samples from start, stopping at the array end, and each segment restarts at
     * phase zero. The envelope fades in over 300 samples and out over the last 600, so at i = 150
     * the ramp is 0.5; peaks stay within 16 bits since 30000 × amp never exceeds 30000 here.
     */
    private static void tone(short[] b, int start, int count, double freq, double amp, boolean square) {
        for (int i = 0; i < count; i++) {
            if (start + i >= b.length) break;
            double t = i / (double) RATE;
            double v = Math.sin(2 * Math.PI * freq * t);
            if (square) v = v >= 0 ? 0.7 : -0.7;
            double ramp = Math.min(1.0, Math.min(i / 300.0, (count - i) / 600.0)); // قسمة عشرية؛ القسمة الصحيحة تعطي صفر
            b[start + i] = (short) (v * ramp * amp * 30000);
        }
    }

    private static short[] ok() {
        if (okWave == null) {
            // 22050 × 0.11 truncates to 2425 samples and 22050 × 0.22 to 4851, giving a rising 880
            // then 1318 Hz pair in 7276 samples, about 330 ms.
            int first = (int) (RATE * 0.11), second = (int) (RATE * 0.22);
            short[] b = new short[first + second];
            tone(b, 0, first, 880, 0.8, false);
            tone(b, first, second, 1318, 0.8, false);
            okWave = b;
        }
        return okWave;
    }

    private static short[] bad() {
        if (badWave == null) {
            // Two 4410-sample square buzzes with a 1543-sample gap; the gap is never written, so
            // it keeps Java's zero fill and plays as silence.
            int seg = (int) (RATE * 0.20), gap = (int) (RATE * 0.07);
            short[] b = new short[seg * 2 + gap];
            tone(b, 0, seg, 170, 0.9, true);
            tone(b, seg + gap, seg, 150, 0.9, true);
            badWave = b;
        }
        return badWave;
    }

    /** يشغّل الصوت + الاهتزاز حسب ما مفعّل. */
    public static void play(Context ctx, final boolean ok, boolean sound, boolean vibrate) {
        if (sound) playSound(ok);
        if (vibrate) {
            try {
                Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                // A missing vibrator returns early; the sound has already been started by then.
                if (v == null) return;
                // The pattern alternates off and on: no delay, buzz 260 ms, pause 110, buzz 260,
                // pause 110, buzz 420; -1 plays it once.
                if (ok) v.vibrate(90);
                else v.vibrate(new long[]{0, 260, 110, 260, 110, 420}, -1);
            } catch (Throwable ignored) {}
        }
    }

    private static void playSound(final boolean ok) {
        try {
            short[] wave = ok ? ok() : bad();
            // The buffer size is given in bytes, two per 16-bit sample.
            final AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                wave.length * 2, AudioTrack.MODE_STATIC);
            t.write(wave, 0, wave.length);
            t.setStereoVolume(1f, 1f);
            t.play();
            // Release runs on the main looper after the wave's duration plus 400 ms; for the ok
            // wave that is 7276 × 1000 / 22050 = 329, plus 400 gives 729 ms.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() { try { t.release(); } catch (Throwable ignored) {} }
            }, wave.length * 1000L / RATE + 400);
        } catch (Throwable e) {
            try { final ToneGenerator g = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                g.startTone(ok ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_NACK, 400);
                // Released once the 400 ms tone has played.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override public void run() { g.release(); }
                }, 800); }
            catch (Throwable ignored) {}
        }
    }
}
