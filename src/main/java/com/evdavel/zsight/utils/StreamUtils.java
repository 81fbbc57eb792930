/*
 * Reads a requested number of bytes from a stream, looping because a single read may return fewer,
 * and adds what it reads to the app-wide ZsightApp.TotalRxBytes counter.
 */
package com.evdavel.zsight.utils;

import com.evdavel.zsight.ZsightApp;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    /**
     * Returns the count read, which is below want only when the stream ended first. A negative
     * want, a want of 0 or an immediate end of stream returns -1 and adds nothing to the counter.
     */
    public static int readByte(InputStream input, byte[] buffer, int want) throws IOException {
        int recv = 0;
        if (want >= 0) {
            while (recv < want) {
                int result = input.read(buffer, recv, want - recv);
                if (result < 0) break;
                recv += result;
            }
            
            if (recv > 0) {
                ZsightApp.TotalRxBytes += recv;
            } else {
                recv = -1;
            }

        } else {
            recv = -1;
        }
        return recv;
    }
    
    /**
     * All or nothing: an early end of stream, an IOException or a failed allocation gives null, so
     * a non-null result holds exactly want bytes. A want of 0 gives an empty array.
     */
    public static byte[] readByte(InputStream input, int want) {
        byte[] buf = null;
        if (want >= 0) {
            try {
                buf = new byte[want];
                int recv = 0;
                int result = 0;
                while (recv < want) {
                    result = input.read(buf, recv, want - recv);
                    if (result <= 0) {
                        buf = null;
                        break;
                    }
                    recv += result;
                }
                if (null != buf) {
                    ZsightApp.TotalRxBytes += recv;
                }
            } catch (IOException e1) {
                buf = null;
                e1.printStackTrace();
            } catch (OutOfMemoryError e) {
                buf = null;
                e.printStackTrace();
            } catch (StackOverflowError e) {
                buf = null;
                e.printStackTrace();
            }
        }
        return buf;
    }
    
}
