/*
 * Records from the microphone at 8000 Hz, mono, 16-bit PCM on a background thread, encodes each
 * 160-sample block into an AMR frame and appends it to a timestamped .amr file under /56Q/Audio on
 * external storage. StartWriteAmrAudioToFile picks the file and starts the thread.
 * StopWriteAmrAudio and CancelWriteAmrAudio only change the volatile recorder_status, which the
 * thread checks once per frame; after a cancel the thread deletes the file once it is closed.
 */
package carriage.operate.publish;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;

import count.AmrEncipheror;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AmrRecordAudio
{
    public final static int WRITE_START = 0;
    public final static int WRITE_CANCEL = 1;
    public final static int WRITE_FINISH = 2;
    public final static int WRITE_FILE = 3;
    public final static int WRITE_MEMORY = 4;

    private final static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private final static int frequency = 8000;
    private final static int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
    private int audioSource;
    private int sampleRateInHz;
    private int channelConfig;
    private int audioFormat;
    private File amr_audio_file;
    private int recorder_mode;
    /**
     * Written on the caller's thread and read by the recording thread; volatile makes a stop or
     * cancel visible to the loop without locking.
     */
    private volatile int recorder_status;
    private File audio_file_directory;

    public AmrRecordAudio(int in_audioSource, int in_sampleRateInHz, int in_channelConfig, int in_audioFormat)
    {
        audioSource = in_audioSource;
        sampleRateInHz = in_sampleRateInHz;
        channelConfig = in_channelConfig;
        audioFormat = in_audioFormat;

        audio_file_directory = Environment.getExternalStorageDirectory();
        audio_file_directory = new File(audio_file_directory + "/56Q/Audio");
        if (!audio_file_directory.exists())
        {
            audio_file_directory.mkdirs();
        }
    }

    public void StartWriteAmrAudioToFile()
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());
        // Names have one-second resolution, so two recordings started within the same second use
        // the same file, and the later one overwrites it.
        String file_name = formatter.format(curDate) + ".amr";
        amr_audio_file = new File(audio_file_directory + "/" + file_name);
        recorder_status = WRITE_START;
        recorder_mode = WRITE_FILE;
        new Thread(record_file_thread).start();
    }

    public void StopWriteAmrAudio()
    {
        recorder_status = WRITE_FINISH;
    }

    public void CancelWriteAmrAudio()
    {
        recorder_status = WRITE_CANCEL;
    }

    public void StartWriteAmrAudioToMemory()
    {
    }

    /**
     * Returns the path chosen by the latest StartWriteAmrAudioToFile, even if a cancel has since
     * deleted that file; before any start the field is null and this throws NullPointerException.
     */
    public String GetRecordFile()
    {
        return amr_audio_file.toString();
    }

    private Runnable record_memory_thread = new Runnable()
    {
        public void run()
        {
        }
    };

    private Runnable record_file_thread = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                AmrEncipheror amr_encoding = new AmrEncipheror(3);
                int recBufSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding); // 录音缓冲区大小
                AudioRecord audio_recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
                        channelConfiguration, audioEncoding, recBufSize); // 建立麦克风录音对象
                FileOutputStream audio_write_stream = new FileOutputStream(amr_audio_file);
                // AMR file header, written before any audio frame.
                audio_write_stream.write("#!AMR\n".getBytes());
                audio_recorder.startRecording();
                while (recorder_status == WRITE_START)
                {
                    // 160 samples at 8000 Hz is 20 ms, the length of one AMR frame, so a stop or
                    // cancel takes effect within about one frame.
                    short[] buffer = new short[160];
                    audio_recorder.read(buffer, 0, buffer.length);
                    byte[] amr_frame = amr_encoding.AmrEncoding(buffer);
                    audio_write_stream.write(amr_frame);
                }
                // The stream is closed first so that a cancelled file is deleted only after all
                // writes have ended; the microphone and the encoder are released last.
                audio_write_stream.close();
                if (recorder_status == WRITE_CANCEL)
                    amr_audio_file.delete();
                audio_recorder.stop();
                audio_recorder.release();
                amr_encoding.ReleaseAmrEncoding();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    };

}
