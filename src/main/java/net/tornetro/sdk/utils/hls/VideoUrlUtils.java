/*
 * Decides whether a URL points to video by checking the text of its path and query.
 */
package net.tornetro.sdk.utils.hls;

import java.net.MalformedURLException;
import java.net.URL;

import net.tornetro.sdk.utils.Logger;

public class VideoUrlUtils {

    public static boolean isVideoUrl(String url) {
        try {
            URL incoming = new URL(url);
            // getFile() gives the path plus query, and splitting on '?' tests each part, so
            // "/v/clip.m4v?x=1" matches on its path and "/play?media=yes" matches on its query.
            String[] fileNameArray = incoming.getFile().split("\\?");
            for (String fileName: fileNameArray) {
                boolean isVideo = fileName.endsWith(".m3u8") || fileName.endsWith(".m4v")
                        || fileName.endsWith(".mpg") || fileName.contains("media=yes");
                if (isVideo) {
                    return true;
                }
            }
            return false;
        } catch (MalformedURLException e) {
            Logger.e(e, "in isVideo for", url);
            return false;
        }

    }
}
