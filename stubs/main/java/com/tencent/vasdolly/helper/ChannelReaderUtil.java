package com.tencent.vasdolly.helper;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for VasDolly's ChannelReaderUtil: reads the channel that the packer wrote as the ZIP
 * comment of the app's own APK (ApplicationInfo.sourceDir), found through the End Of Central
 * Directory record. null when there is no APK or no comment.
 */
public class ChannelReaderUtil {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_SIZE = 22;
    private static final int MAX_COMMENT_SIZE = 0xffff;

    public static String getChannel(Context context) {
        String sourceDir = context.getApplicationInfo().sourceDir;
        if (sourceDir == null || !new File(sourceDir).isFile()) {
            return null;
        }
        try (RandomAccessFile apk = new RandomAccessFile(sourceDir, "r")) {
            long length = apk.length();
            if (length < EOCD_SIZE) {
                return null;
            }
            // The record is the last one in the file: scan back from the end for its signature
            // with a comment length that reaches exactly to the end.
            int tailSize = (int) Math.min(length, EOCD_SIZE + MAX_COMMENT_SIZE);
            byte[] tail = new byte[tailSize];
            apk.seek(length - tailSize);
            apk.readFully(tail);
            for (int i = tailSize - EOCD_SIZE; i >= 0; i--) {
                if (readInt(tail, i) == EOCD_SIGNATURE) {
                    int commentLength = (tail[i + 20] & 0xff) | ((tail[i + 21] & 0xff) << 8);
                    if (i + EOCD_SIZE + commentLength == tailSize) {
                        if (commentLength == 0) {
                            return null;
                        }
                        return new String(tail, i + EOCD_SIZE, commentLength, StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static int readInt(byte[] b, int offset) {
        return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8) | ((b[offset + 2] & 0xff) << 16)
                | ((b[offset + 3] & 0xff) << 24);
    }
}
