package net.evnenex.facebetter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * ImageFrame 测试：Robolectric 是 Android 调用的宿主，本机库只绑定到一个类加载器，故只用一种配置
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 33, manifest = Config.NONE)
public class ImageFrameTest {

    private static ByteBuffer direct(int... bytes) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        for (int b : bytes) {
            buffer.put((byte) b);
        }
        buffer.rewind();
        return buffer;
    }

    private static int[] bytes(ByteBuffer buffer) {
        int[] out = new int[buffer.capacity()];
        for (int i = 0; i < out.length; i++) {
            out[i] = buffer.get(i) & 0xff;
        }
        return out;
    }

    // ========== 打包格式 ==========

    @Test
    public void bgrWithPaddedStrideConvertsToTightRGBA() {
        // 2x2 BGR, rows of 6 bytes padded to 8
        ImageFrame bgr = ImageFrame.createWithBGR(direct(
                1, 2, 3, 4, 5, 6, 0, 0,
                7, 8, 9, 10, 11, 12, 0, 0), 2, 2, 8);
        ImageFrame rgba = bgr.convert(ImageFrame.Format.RGBA);
        assertEquals(ImageFrame.Format.RGBA, rgba.getFormat());
        assertEquals(8, rgba.getStride());
        assertEquals(16, rgba.getSize());
        assertArrayEquals(new int[] {3, 2, 1, 255, 6, 5, 4, 255, 9, 8, 7, 255, 12, 11, 10, 255},
                bytes(rgba.getData()));
        assertNull(ImageFrame.createWithBGR(direct(1, 2, 3, 4, 5), 2, 1, 6));
        assertNull(ImageFrame.createWithRGBA(direct(1, 2, 3, 4, 5, 6, 7, 8), 2, 1, 4));
        bgr.release();
        rgba.release();
    }

    @Test
    public void bitmapRoundTrip() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 6; i++) {
            bitmap.setPixel(i % 3, i / 3, 0xff000000 | (i * 40) << 16 | (250 - i * 30) << 8 | i);
        }
        ImageFrame frame = ImageFrame.createWithBitmap(bitmap);
        assertEquals(3, frame.getWidth());
        assertEquals(2, frame.getHeight());
        Bitmap back = frame.toBitmap();
        assertEquals(3, back.getWidth());
        assertEquals(2, back.getHeight());
        for (int i = 0; i < 6; i++) {
            assertEquals(bitmap.getPixel(i % 3, i / 3), back.getPixel(i % 3, i / 3));
        }
        frame.release();
        assertNull(ImageFrame.createWithBitmap(null));
        bitmap.recycle();
        assertNull(ImageFrame.createWithBitmap(bitmap));
    }

    @Test
    public void releasedFrameAnswersNothing() {
        ImageFrame frame = ImageFrame.createWithRGB(direct(1, 2, 3), 1, 1, 3);
        frame.release();
        frame.release();
        assertFalse(frame.isValid());
        assertEquals(0, frame.getWidth());
        assertEquals(0, frame.getStride());
        assertEquals(0, frame.getSize());
        assertNull(frame.getData());
        assertNull(frame.getDataY());
        assertNull(frame.toBitmap());
        assertNull(frame.convert(ImageFrame.Format.BGRA));
    }
}
