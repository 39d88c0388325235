/*
 * Runs a full-duplex voice loop driven from the record side. Each getRecordedIlbcFrame call reads
 * one 160-sample mic frame and writes one frame to the AudioTrack, either from the circular jitter
 * buffer or silence. It keeps that played frame as the echo reference, then echo-cancels and
 * iLBC-encodes the mic frame. Incoming audio enters through playIlbcFrame or playPcmFrame, which
 * fill the jitter buffer; ecFrameCount and nwJbOk are shared with the record path to gate playout.
 * startFullDuplex must run before any frame calls, since it allocates the slots and creates the
 * recorder, player and echo canceller, and stopFullDuplex releases them.
 */
package mobi.normerio.lib.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import mobi.normerio.lib.phone.PlatformUtils;

/**
 * This class facilitates full duplex voice (encode & decode) as well as capture
 * of outgoing mic audio. Currently using ILBC codec.
 */
public class STFDCodec extends BaseCodec {

    private static final String TAG = "STFDCodec";

    /**
     * 160 samples is 20 ms at 8000 Hz; the byte size below is 160 samples times 2 bytes for 16-bit
     * PCM.
     */
    private static final int pcmFrameSizeShorts = 80*2;   // frame size in shorts
    private static final int pcmFrameSizeBytes = 80*4;    // frame size in bytes
    /**
     * Encoded size of one 160-sample frame, both as produced by encodeFrame and as expected by
     * decodeFrame.
     */
    private static final int ilbcFrameSizeBytes = 38;

    /**
     * Writers stop at 75 queued frames, so higher slots are reached only as the indices keep
     * advancing before they wrap to 0.
     */
    private static final int CIRCULAR_BUF_SIZE = 1000;  // max number of frame in the jitter buffer queue
    /**
     * Ring of played frames; markEchoReference reads it a fixed number of slots behind where it
     * writes, and restartPlayer sets that gap.
     */
    private static final int REF_ECHO_SIZE = 500;     // number of echo reference frames

    private static final int PLAYBUF_SIZE_IN_FRAMES = 10;  // silent frames written to the player at start

    /**
     * 15 frames is 300 ms; playIlbcFrame tests with ">", so playout resumes once 16 frames are
     * queued.
     */
    private static final int NW_JITTER_BUF_MIN_IN_FRAMES = 15;  // minimum depth at which play starts
    /**
     * 75 frames is 1.5 s of audio; further incoming frames are dropped until the reader drains
     * some.
     */
    private static final int NW_JITTER_BUF_MAX_IN_FRAMES = 75;  // maximum depth at which write overflows

    int frequency = 8000;
    int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    int recBufferSize, playBufferSize;
    int minRecBufSize;

    /**
     * All zeros; played whenever no decoded frame is ready, and the initial content of every echo
     * reference slot.
     */
    short[] nullPcmFrame = new short[pcmFrameSizeShorts];
    short[] maxPowerPcmFrame = new short[pcmFrameSizeShorts];

    JbQueElement[] circularPlayBuffer = new JbQueElement[CIRCULAR_BUF_SIZE]; // jitter buffer queue elements
    EchoRefElement[] echoRefBuffer = new EchoRefElement[REF_ECHO_SIZE];      // reference audio data

    /**
     * Slot holding one decoded frame; the writer sets isNew after filling it and the record path
     * clears it after playing it.
     */
    private class JbQueElement {    // jitter buffer queue element
        short[] frame = new short[pcmFrameSizeShorts]; // frame data
        boolean isNew;              // element has valid frame data
    }

    /**
     * Holds the same array that was passed to writeFrame, not a copy.
     */
    private class EchoRefElement {      // reference echo audio data
        short[] frame;
    }

    IlbcCodec myIlbcCodec = new IlbcCodec(); // codec
    EchoCancel myEchoCancel = new EchoCancel(); // robust echo cancelation

    AudioRecord audioRecorder;
    AudioTrack audioPlayer;
    /**
     * framesRecorded == 0 makes getRecordedFrame start the recorder; framesPlayed == 0 makes it
     * pre-fill the player with silence.
     */
    int framesRecorded, framesPlayed;

    short[] recBuffer = new short[pcmFrameSizeShorts];    // recorder buffer
    short[] playBuffer = new short[pcmFrameSizeShorts];  // player buffer
    byte[] encFrame = new byte[ilbcFrameSizeBytes];                   // encoded buffer
    short[] echoRemovedBuf = new short[pcmFrameSizeShorts];// outgoing buffer, processed by audio processing

    /**
     * Volatile because restartPlayer and stopPlayer change it while playIlbcFrame reads it on
     * another thread; when false, both the play and send paths drop frames.
     */
    volatile boolean audioTrackIsPlaying = false;      //indicates playout has started
    boolean speakerOn = false;

    int incomingPower;              // incoming audio power
    int incomingPowerIndex;         // k slide bins
    private final int POWER_WINDOW = 10; // k
    int[] incomingPowerSlide = new int[POWER_WINDOW];

    int outgoingPower;              // outgoing audio power (after ec)
    int outgoingPowerIndex;         // k slide bins
    int[] outgoingPowerSlide = new int[POWER_WINDOW];

    public STFDCodec() {
    }

    /**
     * Advances the index before storing, and always divides by the full window of 10. After a
     * reset, one frame of RMS 100 gives incomingPower 100 / 10 = 10 until the window fills.
     */
    private void computeIncomingPower(short[] frame) {
        incomingPowerIndex++;
        if (incomingPowerIndex >= POWER_WINDOW) {
            incomingPowerIndex = 0;
        }
        incomingPowerSlide[incomingPowerIndex] = getRmsPower(frame);
        int sum = 0;
        for (int i = 0; i < POWER_WINDOW; i++) {
            sum += incomingPowerSlide[i];
        }
        incomingPower = sum / POWER_WINDOW;
    }

    private void computeOutgoingPower(short[] frame) {
        outgoingPowerIndex++;
        if (outgoingPowerIndex >= POWER_WINDOW) {
            outgoingPowerIndex = 0;
        }
        outgoingPowerSlide[outgoingPowerIndex] = getRmsPower(frame);
        int sum = 0;
        for (int i = 0; i < POWER_WINDOW; i++) {
            sum += outgoingPowerSlide[i];
        }
        outgoingPower = sum / POWER_WINDOW;
    }

    /**
     * Milliseconds spent in startRecording plus the first read, measured only on the first frame.
     */
    long startUpLatency = 0;

    /**
     * Records one frame, plays the next jitter buffer frame and echo cancels and
     * encodes the recorded audio.
     *
     * @return encoded frame, or null when there is nothing to send
     */
    private byte[] getRecordedFrame() {
        int bufferOffset = 0;

        int samples;
        // Recording starts lazily here rather than in startRecorder, because framesRecorded is 0
        // only before the first read.
        if (framesRecorded == 0) {
            startUpLatency = System.currentTimeMillis();
            audioRecorder.startRecording();
            samples = audioRecorder.read(recBuffer, bufferOffset, pcmFrameSizeShorts);
            startUpLatency = System.currentTimeMillis() - startUpLatency;
            Log.v(TAG, "Record Startup Latency = " + startUpLatency);
        } else {
            samples = audioRecorder.read(recBuffer, bufferOffset, pcmFrameSizeShorts);
        }
        framesRecorded++;

        // A short read drops the frame, but framesRecorded has already been counted, so recording
        // is not restarted on the next call.
        if (samples < pcmFrameSizeShorts) {
            Log.e(TAG, "Error samples.read is less than 160..:= " + samples);
            return null;
        }

        // Once the queue drains to 0, playout pauses until writers queue more than 15 frames
        // again, rebuilding a 300 ms cushion.
        if (ecFrameCount == 0) {
            nwJbOk = false;     // pause play until the jitter buffer refills
        }
        // While the player is stopped, such as during the sleep in restartPlayer, the mic frame is
        // read but neither played against nor sent.
        if (!audioTrackIsPlaying) {
            return null;
        }
        // restartPlayer zeroes framesPlayed and writeFrame increments it, so the 10 silent frames
        // (200 ms) are written once per (re)start. Each of them also enters the echo reference
        // ring.
        if (framesPlayed == 0) {                // pre-play "silent" frames in the audio track
            for (int i = 0; i < PLAYBUF_SIZE_IN_FRAMES; i++) { // at start to prevent underruns
                writeFrame(nullPcmFrame);
            }
        }
        short[] outSpeech;
        if (nwJbOk) {
            if (readCBIndex >= CIRCULAR_BUF_SIZE) {
                readCBIndex = 0;
            }

            JbQueElement playJbElement = circularPlayBuffer[readCBIndex];
            // The reader has caught up with the writer; silence is played and the index is not
            // advanced, so the same slot is checked again next call.
            if (playJbElement.isNew) {
                outSpeech = playJbElement.frame;
                readCBIndex++;
                playJbElement.isNew = false;
                // Decrement under the same lock as the writers' increment, since -- on a volatile
                // field is not atomic.
                synchronized (frameCountLock) { ecFrameCount--; }
            } else {
                Log.v(TAG, "Should not see this...use null frame");
                outSpeech = nullPcmFrame;
            }
        } else {
            outSpeech = nullPcmFrame;
        }

        // Exactly one frame is played per frame recorded, so playback is paced by the mic's read
        // rate.
        writeFrame(outSpeech);

        //echo cancel and encode
        if (!processOutgoingFrame()) {
            return null;
        }

        // encFrame is reused, so the returned array is overwritten by the next call.
        myIlbcCodec.encodeFrame(echoRemovedBuf, bufferOffset, encFrame, pcmFrameSizeShorts);

        return encFrame;
    }

    /**
     * Sums the squares of all 160 samples as an int, integer-divides by 160, then takes the
     * approximate root from sqrt. Example: all samples 100 gives 1,600,000 / 160 = 10,000, whose
     * root is about 100.
     */
    private int getRmsPower(short[] pcmFrame) {
        int sum = 0;
        for (int pos = 0; pos < pcmFrameSizeShorts; pos++) {
            sum += pcmFrame[pos] * pcmFrame[pos];
        }
        int rms = (int) sqrt(sum / pcmFrameSizeShorts);
        return rms;
    }

    /**
     * Echo delay in ms handed to echoCancelOutgoingAudio; computed in restartPlayer.
     */
    short rDelay = 0;

    /**
     * Stores the frame just played at echoWriteIndex and hands the canceller the frame at
     * echoReadIndex. Both indices advance together, so the reference lags playback by the gap set
     * in restartPlayer. With a gap of 5, the canceller gets the frame written five calls earlier,
     * and the first five references after a restart come from slots filled before it.
     */
    private void markEchoReference(short[] samples) {
        if (echoWriteIndex >= REF_ECHO_SIZE) {
            echoWriteIndex = 0;
        }

        echoRefBuffer[echoWriteIndex].frame = samples;
        echoWriteIndex++;

        if (echoReadIndex >= REF_ECHO_SIZE) {
            echoReadIndex = 0;
        }

        short[] refSamples = echoRefBuffer[echoReadIndex].frame;
        echoReadIndex++;

        myEchoCancel.setIncomingAudio(refSamples);
    }

    int muteOutgoing = 10;
    int muteIncoming = 10;

    /**
     * Picks the arguments for myEchoCancel.open by device model, then by CPU architecture: Galaxy
     * S (0,0,1), Note 2 (1,0,1), armv5/armv6 (0,0,0), anything else (0,0,1).
     */
    private void openEc() {
        // os.arch can be null, which is why the substring test below is guarded and falls through
        // to the default open.
        String cpuType = System.getProperty("os.arch");
        if (PlatformUtils.isGalaxyS()) {
            Log.v(TAG, "Samsung Galaxy S..using mobile EC");
            myEchoCancel.open(0, 0, 1);
        } else if (PlatformUtils.isNote2()) {
            Log.v(TAG, "Samsung Note 2..using Java PC EC");
            myEchoCancel.open(1, 0, 1);
        } else {
            Log.v(TAG, "Cpu Type: " + cpuType);
            if (cpuType != null) {
                String tempCpuString = cpuType.toLowerCase();
                if (tempCpuString.contains("armv6") || tempCpuString.contains("armv5")) {
                    Log.v(TAG, "Using mobile ec for armv6/v5");
                    myEchoCancel.open(0, 0, 0);
                    return;
                }
            }

            Log.v(TAG, "Using Mobile EC....");
            myEchoCancel.open(0, 0, 1);
        }


    }

    /**
     * Averages raw signed sample values rather than squares, so positive and negative samples
     * cancel out.
     */
    private void printFramePower(short[] a, short[] b) {
        int aSum = 0;
        int bSum = 0;
        for (int i = 0; i < pcmFrameSizeShorts; i++) {
            aSum += a[i];
            bSum += b[i];
        }
        aSum = aSum / pcmFrameSizeShorts;
        bSum = bSum / pcmFrameSizeShorts;
        Log.v(TAG, framesRecorded + ":Frame Power = " + aSum + ":" + bSum);
    }

    int echoReadIndex = 0;
    int echoWriteIndex = 0;

    /**
     * Cancels echo from recBuffer into echoRemovedBuf using rDelay. Only a return of 1 (voice
     * present) counts as success; -1 is logged as a detection error and any other value just
     * suppresses the frame.
     */
    private boolean processOutgoingFrame() {
        boolean audioProcessedOk = true;
        int voicePresent = myEchoCancel.echoCancelOutgoingAudio(recBuffer, echoRemovedBuf, rDelay, 0);
        if (voicePresent != 1) {
            audioProcessedOk = false;
            if (voicePresent == -1) {
                Log.v(TAG, "Voice Detection Error");
            }
        }
        return audioProcessedOk;
    }

    /**
     * Number of queued frames not yet played; incremented by playIlbcFrame/playPcmFrame,
     * decremented by getRecordedFrame and reset by restartPlayer.
     */
    private volatile int ecFrameCount = 0;
    // The network thread counts frames in and the record thread counts them out.
    private final Object frameCountLock = new Object();
    /**
     * Playout gate: set by writers once more than 15 frames are queued, cleared by the record path
     * when the queue empties.
     */
    volatile boolean nwJbOk = false;
    /**
     * readCBIndex is advanced only by the record path and writeCBIndex only by the writers; each
     * wraps to 0 before use once it reaches 1000.
     */
    int readCBIndex;
    int writeCBIndex;

    /**
     * Stops the track if it is playing, waits, resets the echo gap and delay, empties the jitter
     * buffer, then starts playback again. Because it is synchronized, the 750 ms sleep also blocks
     * startFullDuplex, stopFullDuplex and setSpeakerOn.
     */
    private synchronized void restartPlayer() {
        if (audioPlayer == null) {
            Log.v(TAG, "AudioPlayer is null...task may be over. Not restarting");
            return;
        }
        // Cleared first so the record and network paths stop touching the player while it is
        // paused, flushed and stopped.
        if (audioTrackIsPlaying) {
            audioTrackIsPlaying = false;
            try {
                audioPlayer.pause();
                audioPlayer.flush();
                audioPlayer.stop();
            } catch (Exception exc) {
                Log.v(TAG, "Exception while stopping " + exc.getMessage());
            }
            Log.v(TAG, "AudioTrack stopped....");
        }
        try {   // This ensures the AudioTrack and Recorder buffers are flushed
            Thread.sleep(750);
            Log.v(TAG, "Should empty buffers by now....");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        echoReadIndex = 0;
        // Recorder buffer expressed in 320-byte frames; used only in the log line below.
        int recBuffFrames = minRecBufSize / pcmFrameSizeBytes;

        // Writer starts 5 slots ahead of the reader, so the echo reference lags playback by 5
        // frames (100 ms).
        echoWriteIndex = 5;

        int deltaDelay = 0;

        if (PlatformUtils.isGalaxyS()) {
            Log.v(TAG, "Galaxy S delta used...");
            deltaDelay = 180;
        }

        // 20 ms per frame of reference gap plus a fixed 130: 20 * 5 + 130 = 230 ms, or 410 ms on
        // Galaxy S with the extra 180.
        rDelay = (short) (20 * (echoWriteIndex) + 130 + deltaDelay);

        Log.v(TAG, "Expected buffers/delay Play:" + PLAYBUF_SIZE_IN_FRAMES + " Rec:" + recBuffFrames + " WriteIndx:" + echoWriteIndex + " rDelay:" + rDelay);

        // Stale decoded frames are discarded; the counters are zeroed next, so nwJbOk stays as it
        // was until the record path sees the empty queue.
        initCb(); //flush old entries from jitter buffer
        readCBIndex = 0;
        writeCBIndex = 0;
        ecFrameCount = 0;

        framesPlayed = 0;
        // Played again after stop(), so the same AudioTrack instance is reused across restarts.
        audioPlayer.play();  // audioTrack can be restarted
        audioTrackIsPlaying = true;
        Log.v(TAG, "AudioTrack started....");
    }

    /**
     * The track buffer is the larger of 10 frames (3200 bytes) and the platform minimum.
     * restartPlayer then starts playback; with audioTrackIsPlaying false, it skips the stop step.
     */
    private void startPlayer() {
        // remember initial Information
        framesPlayed = 0;
        audioTrackIsPlaying = false;

        // create the Audio Track
        int minPlayBufferSize = AudioTrack.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
        playBufferSize = Math.max(PLAYBUF_SIZE_IN_FRAMES * pcmFrameSizeBytes, minPlayBufferSize);
        audioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channelConfiguration, audioEncoding, playBufferSize, AudioTrack.MODE_STREAM);
        restartPlayer();
        Log.v(TAG, "iLBC Player Started MinBuf in Bytes = " + minPlayBufferSize + " Ours:" + playBufferSize);
    }

    /**
     * The buffer is 1600 bytes (5 frames) beyond the platform minimum. Recording is not started
     * here; the first getRecordedFrame call starts it.
     */
    private void startRecorder() {
        int minRecBufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
        recBufferSize = 1600 + 1 * minRecBufferSize;
        audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, recBufferSize);
        minRecBufSize = minRecBufferSize;
        framesRecorded = 0;
        Log.v(TAG, "TiKL Recording Min Buffer in Bytes:=" + minRecBufferSize + " Our Buffer:" + recBufferSize);
    }

    /**
     * Clears the playing flag before releasing, so playIlbcFrame and getRecordedFrame drop frames
     * instead of using a released track.
     */
    private void stopPlayer() {
        audioTrackIsPlaying = false;
        if (audioPlayer == null) {      // already closed
            Log.v(TAG, "Cannot stop audio player..its null");
            return;
        }
        try {
            Log.v(TAG, "TiKL Audio player stopped");
            audioPlayer.stop();
        } catch (Exception exc) {
            Log.v(TAG, "Exception while stopping player..." + exc.getMessage());
        } finally {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    private void stopRecorder() {
        Log.v(TAG, "Ilbc Audio recorder Stopped Frames Recorded = " + framesRecorded);
        try {
            try {
                audioRecorder.stop();
            } finally {
                // Released and cleared even if stop throws.
                audioRecorder.release();
                audioRecorder = null;
            }
        } catch (Exception exc) {
            Log.v(TAG, "Exception while closing stoping recorder " + exc.getMessage());
        }
    }

    /**
     * framesPlayed counts attempts, including failed writes. Only frames the track accepts become
     * echo references, so a rejected frame leaves the reference ring unchanged.
     */
    private void writeFrame(short[] audioFrame) {
        framesPlayed++;
        int writeOk = audioPlayer.write(audioFrame, 0, audioFrame.length);
        if (writeOk <= 0) {
            Log.e(TAG, "AudioTrack Write Buffers Full..packet tossed written = " + writeOk);
        } else {
            markEchoReference(audioFrame);  // mark the samples so they can be used by following AEC
        }
    }

    /**
     * The first call allocates every slot; later calls only mark jitter slots empty and leave echo
     * references as they were.
     */
    void initCb() {
        for (int i = 0; i < CIRCULAR_BUF_SIZE; i++) {
            if (circularPlayBuffer[i] == null) {
                circularPlayBuffer[i] = new JbQueElement();
            } else {
                circularPlayBuffer[i].isNew = false;
            }
        }
        for (int i = 0; i < REF_ECHO_SIZE; i++) {
            if (echoRefBuffer[i] == null) {  //location reference pointing to playback content, can be found in echoRefBuffer[j].frame
                echoRefBuffer[i] = new EchoRefElement();
                echoRefBuffer[i].frame = nullPcmFrame;
            }
        }
        for (int i = 0; i < maxPowerPcmFrame.length; i++) {
            maxPowerPcmFrame[i] = Short.MAX_VALUE;
        }
    }

    /**
     * Copies the 38 encoded bytes into the caller's array, which must hold at least that many, and
     * returns 38; it returns 0 when the frame was short, muted by voice detection or the player is
     * stopped.
     */
    @Override
    public int getRecordedIlbcFrame(byte[] ilbcFrame) {
        byte[] frm = getRecordedFrame();
        if (frm != null) {
            System.arraycopy(frm, 0, ilbcFrame, 0, ilbcFrameSizeBytes);
            return ilbcFrameSizeBytes;
        }
        return 0;
    }

    @Override
    public int getRecordedOpusFrame(byte[] opusFrame) {
        Log.v(TAG, "Opus recording not supported..");
        return 0;
    }

    /**
     * Decodes an incoming iLBC frame into the circular jitter buffer.
     *
     * @param buffer
     * @param packetLen (raw without header)
     */
    @Override
    public void playIlbcFrame(byte[] buffer, int packetLen) {
        // Frames arriving before playback starts, or during a restart, are dropped.
        if (audioTrackIsPlaying == false) {
            return;
        }
        if (ecFrameCount >= NW_JITTER_BUF_MAX_IN_FRAMES) {
            Log.v(TAG, "Jitter Buffer Overflow...packet tossed!");
            return;
        }

        if (writeCBIndex >= CIRCULAR_BUF_SIZE) {
            writeCBIndex = 0;
        }
        try {
            JbQueElement playJbElement = circularPlayBuffer[writeCBIndex];
            short[] circularPlaybuffer = playJbElement.frame;
            // Decodes in place into the slot's own array, so the slot must not be marked new until
            // this succeeds.
            myIlbcCodec.decodeFrame(buffer, circularPlaybuffer, ilbcFrameSizeBytes);

            playJbElement.isNew = true;
            writeCBIndex++;
            synchronized (frameCountLock) { ecFrameCount++; }
            if (ecFrameCount > NW_JITTER_BUF_MIN_IN_FRAMES) {   //resume playout
                nwJbOk = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while decoding:  " + e.getMessage());
        }
    }

    /**
     * Queues one decoded 20 ms frame (160 samples from offset) in the jitter buffer, as
     * playIlbcFrame does with the frame it decodes.
     */
    void playPcmFrame(short[] pcm, int offset) {
        // Same gating and queueing as playIlbcFrame, but copies PCM directly; pcm must hold at
        // least offset + 160 samples.
        if (!audioTrackIsPlaying || ecFrameCount >= NW_JITTER_BUF_MAX_IN_FRAMES) {
            return;
        }
        if (writeCBIndex >= CIRCULAR_BUF_SIZE) {
            writeCBIndex = 0;
        }
        System.arraycopy(pcm, offset, circularPlayBuffer[writeCBIndex].frame, 0, pcmFrameSizeShorts);
        circularPlayBuffer[writeCBIndex].isNew = true;
        writeCBIndex++;
        synchronized (frameCountLock) { ecFrameCount++; }
        if (ecFrameCount > NW_JITTER_BUF_MIN_IN_FRAMES) {
            nwJbOk = true;
        }
    }

    @Override
    public void playOpusFrame(byte[] opusFrame, int frameSize, int consumed) {
        Log.v(TAG, "Received Opus Frame...");
    }

    @Override
    public boolean supportsOpus() {
        return false;
    }

    /**
     * initCb must run first so the slots exist before restartPlayer, inside startPlayer, clears
     * them and before frames are queued. Speaker mode starts off.
     */
    @Override
    public synchronized void startFullDuplex() {
        initCb();
        openEc();
        myEchoCancel.setSpeakerMode(false);
        startRecorder();
        startPlayer();
    }

    @Override
    public synchronized void stopFullDuplex() {
        // Recorder first, then player; the echo canceller is closed last, after nothing more can
        // feed it.
        stopRecorder();
        stopPlayer();
        myEchoCancel.close();
    }

    /**
     * A restart while playing re-primes the track and recomputes the echo gap and delay under the
     * new speaker mode.
     */
    @Override
    public synchronized void setSpeakerOn(boolean speaker) {
        Log.v(TAG, "Speaker is set to " + speaker);
        myEchoCancel.setSpeakerMode(speaker);
        speakerOn = speaker;
        if (audioTrackIsPlaying) {
            restartPlayer();
        }
    }

    public void setRecEncoder(short recEncoder) {
        Log.v(TAG, "Unsupported operation cannot set encoder to: " + recEncoder);
    }

    // Fast approximate square root using the double's bit pattern
    public double sqrt(double a) {
        long x = Double.doubleToLongBits(a) >> 32;
        double y = Double.longBitsToDouble((x + 1072632448) << 31);
        return y;
    }
}
