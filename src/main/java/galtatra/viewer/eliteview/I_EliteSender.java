/*
 * Declares sending of one byte buffer, a slice of buffers, or all buffers.
 */
package galtatra.viewer.eliteview;

import java.nio.ByteBuffer;

public interface I_EliteSender {
    int Sender(ByteBuffer buffer);
    long Sender(ByteBuffer[] srcs, int offset, int length);
    long Sender(ByteBuffer[] srcs);
}
