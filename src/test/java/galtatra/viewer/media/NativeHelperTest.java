/*
 * Unit tests of NativeHelper's frame parsing, run on hand-built H.264 byte streams. Each frame the
 * data listener reports is recorded as number, key flag, width, height and size. Bits writes
 * fields most significant bit first and ue writes Exp-Golomb codes. sps wraps those fields in an
 * SPS NAL unit, and nal makes a filler unit of a chosen type. NativeHelper is a shared instance,
 * so release runs after every test; the second test shows that release drops the size learned from
 * an SPS.
 */
package galtatra.viewer.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class NativeHelperTest {
    final List<int[]> frames = new ArrayList<>(); // frameNumber, key frame, width, height, size

    NativeHelper helper() {
        NativeHelper helper = NativeHelper.getInstance();
        helper.setDataListener((ret, size, number, key, width, height, time) ->
                frames.add(new int[] {number, key ? 1 : 0, width, height, size}));
        return helper;
    }

    @After
    public void release() {
        NativeHelper.getInstance().release();
    }

    /** An SPS NAL unit, emulation prevention bytes included. */
    static byte[] sps(int profile, int widthMbs, int heightMbs, int cropBottom) {
        Bits b = new Bits();
        // The fields are profile_idc, constraint flags of 0, level 40 and SPS id 0. Profile 100
        // adds the chroma format (4:2:0), both bit depths and two zero flags.
        b.put(profile, 8).put(0, 8).put(40, 8).ue(0);
        if (profile == 100) b.ue(1).ue(0).ue(0).put(0, 1).put(0, 1);
        // Then come the frame-number and POC fields, one reference frame, the size in macroblocks
        // minus one, frame_mbs_only and direct_8x8. The cropping fields follow, then vui absent
        // and the stop bit.
        b.ue(0).ue(0).ue(4).ue(1).put(0, 1).ue(widthMbs - 1).ue(heightMbs - 1).put(1, 1).put(1, 1);
        if (cropBottom > 0) b.put(1, 1).ue(0).ue(0).ue(0).ue(cropBottom);
        else b.put(0, 1);
        b.put(0, 1).put(1, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0, 0, 0, 1, 0x67});
        byte[] rbsp = b.bytes();
        int zeros = 0;
        for (byte x : rbsp) {
            // After two zero bytes, a byte from 0 to 3 gets a 0x03 inserted before it, as H.264
            // requires. For example, 00 00 01 becomes 00 00 03 01.
            if (zeros == 2 && (x & 0xff) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(x);
            zeros = x == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /**
     * Bytes 0 and 1 stay zero, which gives the start code 00 00 01. The header 0x60|type sets
     * nal_ref_idc to 3, and size includes the start code.
     */
    static byte[] nal(int type, int size) {
        byte[] unit = new byte[size];
        unit[2] = 1;
        unit[3] = (byte) (0x60 | type);
        for (int i = 4; i < size; i++) unit[i] = 0x11;
        return unit;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    @Test
    public void keyFramesAreThoseWithAnSpsOrAnIdrUnitAndFramesAreCounted() {
        NativeHelper helper = helper();
        byte[] time = new byte[7];
        byte[] plain = nal(1, 50);
        helper.parse(plain, plain.length, 1024, 720, time);
        byte[] key = concat(sps(66, 20, 15, 0), nal(8, 6), nal(5, 60));
        helper.parse(key, key.length, 1024, 720, time);
        byte[] idrOnly = nal(5, 40);
        helper.parse(idrOnly, idrOnly.length, 1024, 720, time);
        helper.parse(plain, plain.length, 1024, 720, time);

        // Numbers count from 0. Until an SPS is seen, the size passed to parse is reported. 20x15
        // macroblocks give 320x240. An IDR (type 5) alone also counts as a key frame, and the
        // learned size persists afterwards.
        assertArrayEquals(new int[] {0, 0, 1024, 720, 50}, frames.get(0));
        assertArrayEquals(new int[] {1, 1, 320, 240, key.length}, frames.get(1));
        assertArrayEquals(new int[] {2, 1, 320, 240, 40}, frames.get(2));
        assertArrayEquals(new int[] {3, 0, 320, 240, 50}, frames.get(3));
    }

    @Test
    public void theSizeComesFromACroppedHighProfileSpsUntilRelease() {
        NativeHelper helper = helper();
        byte[] sps = sps(100, 120, 68, 4);
        byte[] frame = concat(sps, nal(5, 30));
        helper.parse(frame, frame.length, 1024, 720, new byte[7]);
        // 120x68 macroblocks give 1920x1088. A crop_bottom of 4 in 4:2:0 removes 2 rows per unit,
        // which leaves 1080.
        assertEquals(1920, frames.get(0)[2]);
        assertEquals(1080, frames.get(0)[3]);

        // After release and a new listener, numbering restarts at 0 and the size falls back to the
        // arguments.
        helper.release();
        helper();
        byte[] plain = nal(1, 20);
        helper.parse(plain, plain.length, 1024, 720, new byte[7]);
        assertArrayEquals(new int[] {0, 0, 1024, 720, 20}, frames.get(1));
    }

    static class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * cur holds bits not yet written to out, and n counts them, from 0 to 7.
         */
        int cur, n;

        Bits put(int value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = (cur << 1) | ((value >> i) & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = n = 0;
                }
            }
            return this;
        }

        Bits ue(int v) {
            // v+1 is written in len bits after len-1 zeros. For example, v=4 gives 101b, so len is
            // 3 and the bits are 00101.
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            put(0, len - 1);
            return put(v + 1, len);
        }

        byte[] bytes() {
            while (n != 0) put(0, 1);
            return out.toByteArray();
        }
    }
}
