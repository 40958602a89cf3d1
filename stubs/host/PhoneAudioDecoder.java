package host;

import android.content.Context;

import daltavik.guideforjiosavan.musicsavan.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Host stand-in for the phone's audio decoder. Robolectric's MediaPlayer knows no durations, so
 * MediaPlayer.create(context, resId) returns null for every ring. This tells it the real length of
 * the bundled ring behind a data source, read from that PCM WAV file's header.
 */
public final class PhoneAudioDecoder implements ShadowMediaPlayer.MediaInfoProvider {

    /** Puts the stand-in in place for the running app. */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(new PhoneAudioDecoder());
    }

    @Override
    public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        Context app = RuntimeEnvironment.getApplication();
        for (Field field : R.raw.class.getFields()) {
            try {
                int resId = field.getInt(null);
                if (DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + resId).equals(source)) {
                    try (InputStream in = app.getResources().openRawResource(resId)) {
                        return new ShadowMediaPlayer.MediaInfo(lengthMillis(in), 0);
                    }
                }
            } catch (IllegalAccessException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Any source that is not a bundled raw resource gets null, so files on storage have no
        // duration here, unlike the phone's decoder, which reads any supported file.
        return null;
    }

    /** The data chunk's size over the byte rate of the "fmt " chunk, in milliseconds. */
    static int lengthMillis(InputStream wav) throws IOException {
        DataInputStream in = new DataInputStream(wav);
        in.readFully(new byte[12]); // "RIFF", size, "WAVE"
        int byteRate = 0;
        while (true) {
            byte[] id = new byte[4];
            in.readFully(id);
            int size = Integer.reverseBytes(in.readInt());
            String chunk = new String(id, StandardCharsets.US_ASCII);
            if (chunk.equals("data")) {
                return (int) (size * 1000L / byteRate);
            }
            byte[] body = new byte[size + (size & 1)];
            in.readFully(body);
            if (chunk.equals("fmt ")) {
                byteRate = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
            }
        }
    }
}
