package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The format of an MPEG audio stream, read from the header of its first frames.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();
    private static final int[][] BITRATES = {
            {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    /** 0 for stereo; 1, 2 and 3 for joint stereo, dual channel and mono. */
    public int channelMode;
    /** MPEG version: 1, 2, or 3 for version 2.5. */
    public int level;
    /** Layer 1, 2 or 3. */
    public int subLevel;
    /** Kilobits per second. */
    public int bitRate;
    public int sampleRate;
    /** How many frames in a row were found where their headers said. */
    public int levelCount;
    public int frameSize;
    String description = "";

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The format of the first frame in the first 16 KB of the stream, or null when no header there
     * is followed by another at the place its size gives.
     */
    public static TrackInfo read(InputStream in) throws IOException {
        byte[] data = new byte[16384];
        int length = 0;
        for (int n; length < data.length && (n = in.read(data, length, data.length - length)) > 0; ) {
            length += n;
        }
        for (int offset = 0; offset + 4 <= length; offset++) {
            TrackInfo info = parseHeader(data, offset);
            if (info == null) {
                continue;
            }
            int next = offset + info.frameSize;
            TrackInfo frame;
            while (next + 4 <= length && (frame = parseHeader(data, next)) != null) {
                info.levelCount++;
                next += frame.frameSize;
            }
            if (info.levelCount > 1) {
                return info;
            }
        }
        return null;
    }

    private static TrackInfo parseHeader(byte[] data, int offset) {
        int header = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff);
        int version = header >> 19 & 3;
        int layer = header >> 17 & 3;
        int bitrateIndex = header >> 12 & 15;
        int rateIndex = header >> 10 & 3;
        if ((header >>> 21) != 0x7ff || version == 1 || layer == 0 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        info.level = version == 3 ? 1 : version == 2 ? 2 : 3;
        info.subLevel = 4 - layer;
        int table = info.level == 1 ? info.subLevel - 1 : info.subLevel == 1 ? 3 : 4;
        info.bitRate = BITRATES[table][bitrateIndex - 1];
        info.sampleRate = SAMPLE_RATES[rateIndex] >> (info.level - 1);
        info.channelMode = header >> 6 & 3;
        int padding = header >> 9 & 1;
        if (info.subLevel == 1) {
            info.frameSize = (12000 * info.bitRate / info.sampleRate + padding) * 4;
        } else {
            int samples = info.subLevel == 3 && info.level != 1 ? 72 : 144;
            info.frameSize = samples * 1000 * info.bitRate / info.sampleRate + padding;
        }
        info.levelCount = 1;
        return info;
    }
}
