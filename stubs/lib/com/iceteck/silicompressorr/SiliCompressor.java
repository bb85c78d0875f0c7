// Stand-in for the SiliCompressor video transcoder, written for this app. It does NOT transcode:
// compressVideo only copies the file into the destination folder under a new name.
package com.iceteck.silicompressorr;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class SiliCompressor {
    private SiliCompressor() {}

    public static SiliCompressor with(Context context) {
        return new SiliCompressor();
    }

    /**
     * Copies the video (a path or a file: URI) to destinationDir/VIDEO_<millis>.mp4 and returns the
     * new path. If the copy fails, the original path is returned so the caller still has a file.
     */
    public String compressVideo(String videoFilePath, String destinationDir) throws URISyntaxException {
        File src = videoFilePath.startsWith("file:") ? new File(new URI(videoFilePath)) : new File(videoFilePath);
        File dir = new File(destinationDir);
        dir.mkdirs();
        File out = new File(dir, "VIDEO_" + System.currentTimeMillis() + ".mp4");
        try (InputStream in = new FileInputStream(src); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
        } catch (IOException e) {
            out.delete();
            return src.getPath();
        }
        return out.getPath();
    }
}
