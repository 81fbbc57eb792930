/*
 * Records microphone audio to a raw PCM file on external storage and plays that file back.
 * startRecord runs record on a new thread. That thread creates the AudioRecord, recreates the
 * file, and writes each read sample as a big-endian short until stop clears the volatile
 * isRecording flag and releases the recorder. play reads the whole file back into shorts with the
 * same byte order and writes them to a one-shot AudioTrack in the same 8000 Hz mono 16-bit format.
 */
package com.evdavel.zsight.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Environment;

import com.evdavel.zsight.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioTalk {

    private AudioRecord audioRecord;

    private volatile boolean isRecording = false;

    private int bufferSize;

    private Object tmp = new Object();

    /**
     * Sample rate in Hz; play hardcodes 8000 for its AudioTrack, so changing only this value makes
     * playback run at a different speed.
     */
    int frequency = 8000;

    /**
     * The 2 here and for audioEncoding are the Android constants for mono channel configuration
     * and 16-bit PCM encoding.
     */
    int channelConfiguration = 2;


    int audioEncoding = 2;

    public void startRecord() {
        LogUtils.e("AucioTalk startRecord执行了");
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioTalk.this.record();
            }
        }).start();
    }

    public void stop() {
        stopRecording();
    }

    public void createAudioRecord() {
        LogUtils.e("AucioTalk createAudioRecord执行了");
        // Minimum buffer size in bytes for this rate, channel and encoding; record also sizes its
        // short read buffer with this number.
        this.bufferSize = AudioRecord.getMinBufferSize(this.frequency, this.channelConfiguration, this.audioEncoding);
        // Audio source 1 is the microphone.
        this.audioRecord = new AudioRecord(1, this.frequency, this.channelConfiguration, this.audioEncoding, this.bufferSize);
    }

    private void stopRecording() {
        if (this.audioRecord != null) {
            LogUtils.e("AucioRecord stopRecording执行了");
            // Clearing the flag before stopping makes the record loop end after its current read.
            this.isRecording = false;
            this.audioRecord.stop();
            this.audioRecord.release();
            this.audioRecord = null;
        }
    }

    public void play() {
        LogUtils.e("AucioRecord play执行了");
        File file = new File(String.valueOf(Environment.getExternalStorageDirectory().getAbsolutePath()) + "/reverseme.pcm");
        // Two bytes per sample: a 16000-byte file gives 8000 shorts, one second at 8000 Hz.
        int musicLength = (int) (file.length() / 2);
        short[] music = new short[musicLength];
        byte[] buffer = new byte[(int) file.length()];
        try {
            InputStream is = new FileInputStream(file);
            is.read(buffer, 0, buffer.length);
            is.close();
            InputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(byteArrayInputStream);
            DataInputStream dataInputStream = new DataInputStream(bufferedInputStream);
            int i = 0;


            // available() on the in-memory stream counts the remaining bytes, so for an
            // even-length file the loop reads exactly musicLength shorts.
            while (dataInputStream.available() > 0) {
                music[i] = dataInputStream.readShort();
                i++;
            }


            dataInputStream.close();
            @SuppressWarnings("deprecation")
            AudioTrack audioTrack = new AudioTrack(3, 8000, 2, 2, musicLength * 2, 1);
            audioTrack.play();
            audioTrack.write(music, 0, musicLength);
            audioTrack.stop();
            audioTrack.release();
        } catch (Throwable e) {
            LogUtils.e("AudioTrack Playback Failed");
        }
    }

    public void record() {
        short[] buffer;

        createAudioRecord();
        File file = new File(String.valueOf(Environment.getExternalStorageDirectory().getAbsolutePath()) + "/reverseme.pcm");


        // Each recording replaces any earlier file at the same path.
        if (file.exists()) {
            file.delete();
        }

        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create " + file.toString());
        }

        DataOutputStream dataOutputStream = null;
        try {
            OutputStream os = new FileOutputStream(file);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(os);
            dataOutputStream = new DataOutputStream(bufferedOutputStream);
            buffer = new short[this.bufferSize];
            this.audioRecord.startRecording();
            this.isRecording = true;
            // Loops until stopRecording clears isRecording from another thread; only the count
            // each read reports is written.
            while (this.isRecording) {


                int bufferReadResult = this.audioRecord.read(buffer, 0, this.bufferSize);

                for (int i = 0; i < bufferReadResult; i++) {
                    dataOutputStream.writeShort(buffer[i]);
                }


            }
            // Closing flushes the buffered stream. If the loop throws, the failure is logged and
            // the stream is still closed.
            dataOutputStream.close();
        } catch (Throwable e) {
            LogUtils.e("AudioRecord Recording Failed");
        } finally {
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (IOException e) {
                    LogUtils.e("AudioRecord Recording Failed");
                }
            }
        }
    }
}
