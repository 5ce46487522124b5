/*
 * Tests ImageFrame under Robolectric by building frames from direct buffers with known bytes and
 * checking the bytes, sizes and strides that come back. The helpers turn int lists into direct
 * buffers and back. sequence and pixelOrder together let the reordering tests read which source
 * pixel landed where. The tests cover packed formats, Bitmap round trips, released frames, the YUV
 * entry points, image files, rotate and mirror, and GL textures.
 */
package net.evnenex.facebetter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import java.nio.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * ImageFrame 测试：Robolectric 是 Android 调用的宿主，本机库只绑定到一个类加载器，故只用一种配置
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 33, manifest = Config.NONE)
public class ImageFrameTest {

    /**
     * Gives each test a fresh directory for the files that toFile writes, so runs do not see each
     * other's output.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Keeps only the low 8 bits of each int, and rewinds because the relative puts leave the
     * position at the end of the buffer.
     */
    private static ByteBuffer direct(int... bytes) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        for (int b : bytes) {
            buffer.put((byte) b);
        }
        buffer.rewind();
        return buffer;
    }

    /**
     * Reads every byte by absolute index up to capacity, so the buffer's position is ignored and
     * left unchanged. Masking with 0xff gives 0 to 255 instead of signed values.
     */
    private static int[] bytes(ByteBuffer buffer) {
        int[] out = new int[buffer.capacity()];
        for (int i = 0; i < out.length; i++) {
            out[i] = buffer.get(i) & 0xff;
        }
        return out;
    }

    /** 字节 0, 1, 2, ... 的帧，像素 k 的首字节为 k * 每像素字节数 */
    private static ByteBuffer sequence(int count) {
        int[] bytes = new int[count];
        for (int i = 0; i < count; i++) {
            // direct keeps only the low byte, so the numbering is unambiguous only for counts up
            // to 256.
            bytes[i] = i;
        }
        return direct(bytes);
    }

    /** 各位置上是原来的第几个像素 */
    private static int[] pixelOrder(ImageFrame frame, int pixelBytes) {
        int[] data = bytes(frame.getData());
        int[] order = new int[data.length / pixelBytes];
        for (int i = 0; i < order.length; i++) {
            // Dividing a pixel's first byte by the bytes per pixel gives its source index; for
            // example, an RGBA pixel starting with byte 12 was pixel 3.
            order[i] = data[i * pixelBytes] / pixelBytes;
        }
        return order;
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
        // Each BGR triple becomes RGB plus alpha 255 and the two padding bytes per row are
        // dropped, so the stride is 2 * 4 = 8 and the size is 16.
        assertEquals(8, rgba.getStride());
        assertEquals(16, rgba.getSize());
        assertArrayEquals(new int[] {3, 2, 1, 255, 6, 5, 4, 255, 9, 8, 7, 255, 12, 11, 10, 255},
                bytes(rgba.getData()));
        // 5 bytes cannot hold one row of stride 6, and an RGBA stride of 4 is below width 2 times
        // 4 bytes, so both calls return null.
        assertNull(ImageFrame.createWithBGR(direct(1, 2, 3, 4, 5), 2, 1, 6));
        assertNull(ImageFrame.createWithRGBA(direct(1, 2, 3, 4, 5, 6, 7, 8), 2, 1, 4));
        bgr.release();
        rgba.release();
    }

    @Test
    public void bitmapRoundTrip() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 6; i++) {
            // Pixel i gets red i*40, green 250-i*30 and blue i, fully opaque. For example, i = 5
            // gives red 200, green 100 and blue 5, so each pixel differs in every channel.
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
        // Pure red and pure blue fit the 5-bit channels of RGB_565 exactly, so exact equality
        // still holds after the round trip.
        Bitmap rgb565 = Bitmap.createBitmap(2, 1, Bitmap.Config.RGB_565);
        rgb565.setPixel(0, 0, 0xffff0000);
        rgb565.setPixel(1, 0, 0xff0000ff);
        frame = ImageFrame.createWithBitmap(rgb565);
        back = frame.toBitmap();
        assertEquals(0xffff0000, back.getPixel(0, 0));
        assertEquals(0xff0000ff, back.getPixel(1, 0));
        frame.release();
        assertNull(ImageFrame.createWithBitmap(null));
        // A recycled bitmap gives null, the same as a null bitmap.
        bitmap.recycle();
        assertNull(ImageFrame.createWithBitmap(bitmap));
    }

    @Test
    public void releasedFrameAnswersNothing() {
        ImageFrame frame = ImageFrame.createWithRGB(direct(1, 2, 3), 1, 1, 3);
        frame.release();
        // A second release must not fail. After release every getter answers zero or null, and
        // both toBitmap and convert return null.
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

    // ========== YUV ==========

    @Test
    public void yuvEntriesConvertToRGBA() {
        // 4x2: the left chroma sample is U 90, V 200, the right one grey
        int[] expected = {201, 62, 33, 255, 211, 72, 43, 255, 120, 120, 120, 255, 130, 130, 130, 255};
        // Both Y rows are equal and each chroma sample covers a 2x2 block, so the expected RGBA
        // row appears twice.
        int[] twoRows = new int[32];
        System.arraycopy(expected, 0, twoRows, 0, 16);
        System.arraycopy(expected, 0, twoRows, 16, 16);
        ImageFrame[] frames = {
            // Y rows padded to 5 bytes
            ImageFrame.createWithI420(4, 2, direct(100, 110, 120, 130, 0, 100, 110, 120, 130), 5,
                    direct(90, 128), 2, direct(200, 128), 2),
            ImageFrame.createWithNV12(4, 2, direct(100, 110, 120, 130, 100, 110, 120, 130), 4,
                    direct(90, 200, 128, 128), 4),
            ImageFrame.createWithNV21(4, 2, direct(100, 110, 120, 130, 100, 110, 120, 130), 4,
                    direct(200, 90, 128, 128), 4),
            // Android's interleaved chroma buffers end one byte short
            ImageFrame.createWithAndroid420(4, 2, direct(100, 110, 120, 130, 100, 110, 120, 130), 4,
                    direct(90, 200, 128), 4, direct(200, 128, 128), 4, 2),
        };
        for (ImageFrame frame : frames) {
            // The stored Y stride is 4 for every entry, including the I420 frame built with a
            // padded stride of 5.
            assertEquals(4, frame.getStrideY());
            assertArrayEquals(twoRows, bytes(frame.convert(ImageFrame.Format.RGBA).getData()));
        }
        // Android420 input with a chroma pixel stride of 2 is stored as I420, and getDataV returns
        // the V plane on its own.
        assertEquals(ImageFrame.Format.I420, frames[3].getFormat());
        assertArrayEquals(new int[] {200, 128}, bytes(frames[0].getDataV()));
    }

    @Test
    public void rgbaConvertsToNV21Planes() {
        // left 2x2 block white, right 2x2 block red
        int[] row = {255, 255, 255, 255, 255, 255, 255, 255, 255, 0, 0, 255, 255, 0, 0, 255};
        ByteBuffer data = ByteBuffer.allocateDirect(32);
        for (int i = 0; i < 32; i++) {
            data.put((byte) row[i % 16]);
        }
        ImageFrame nv21 = ImageFrame.createWithRGBA(data, 4, 2, 16).convert(ImageFrame.Format.NV21);
        assertEquals(ImageFrame.Format.NV21, nv21.getFormat());
        // White gives Y 255 and red gives Y 76. Each 2x2 block yields one chroma pair stored V
        // first: 128,128 for the white block and 255,85 for the red one.
        assertArrayEquals(new int[] {255, 255, 76, 76, 255, 255, 76, 76}, bytes(nv21.getDataY()));
        assertArrayEquals(new int[] {128, 128, 255, 85}, bytes(nv21.getDataUV()));
        assertEquals(4, nv21.getStrideUV());
        // The size of 12 is the 8 Y bytes plus the 4 VU bytes, and NV21 has no separate U plane.
        assertEquals(12, nv21.getSize());
        assertNull(nv21.getDataU());
    }

    @Test
    public void yStrideSmallerThanWidthGivesNull() {
        // A Y stride of 3 is below the width of 4, so creation returns null.
        assertNull(ImageFrame.createWithNV12(4, 2, direct(new int[8]), 3, direct(new int[4]), 4));
    }

    // ========== 图像文件 ==========

    @Test
    public void filesRoundTrip() throws Exception {
        int[] pixels = new int[6 * 4];
        for (int i = 0; i < pixels.length; i++) {
            // Every fourth byte is alpha 255 and the rest rise by 5 from 60. The largest is 60 +
            // 22*5 = 170, so all of them fit in a byte.
            pixels[i] = i % 4 == 3 ? 255 : 60 + i * 5;
        }
        ImageFrame frame = ImageFrame.createWithRGBA(direct(pixels), 3, 2, 12);
        String png = folder.getRoot() + "/frame.png";
        assertEquals(0, frame.toFile(png));
        ImageFrame loaded = ImageFrame.createWithFile(png);
        assertEquals(3, loaded.getWidth());
        // The PNG reloads with exactly the original bytes.
        assertArrayEquals(pixels, bytes(loaded.getData()));
        String jpeg = folder.getRoot() + "/frame.JPG";
        // The upper-case .JPG extension is accepted, and the call takes an extra argument of 95.
        // JPEG is lossy, so each reloaded byte only has to come within 12 of the original.
        assertEquals(0, frame.toFile(jpeg, 95));
        int[] back = bytes(ImageFrame.createWithFile(jpeg).getData());
        assertEquals(pixels.length, back.length);
        for (int i = 0; i < back.length; i++) {
            assertEquals(pixels[i], back[i], 12);
        }
    }

    @Test
    public void fileErrors() {
        assertNull(ImageFrame.createWithFile(folder.getRoot() + "/missing.png"));
        ImageFrame frame = ImageFrame.createWithRGB(direct(1, 2, 3), 1, 1, 3);
        // A .bmp path makes toFile return -1, while the PNG and JPEG paths return 0.
        assertEquals(-1, frame.toFile(folder.getRoot() + "/frame.bmp"));
    }

    // ========== 旋转与镜像 ==========

    @Test
    public void rotateTurnsEveryPlane() {
        ImageFrame rgba = ImageFrame.createWithRGBA(sequence(24), 3, 2, 12);
        // The 3x2 frame becomes 2x3 with a stride of 8. The new first row holds source pixels 3
        // then 0, so the bottom-left pixel leads, as in a clockwise turn.
        assertEquals(0, rgba.rotate(ImageFrame.Rotation.ROTATION_90));
        assertEquals(2, rgba.getWidth());
        assertEquals(3, rgba.getHeight());
        assertEquals(8, rgba.getStride());
        assertArrayEquals(new int[] {3, 0, 4, 1, 5, 2}, pixelOrder(rgba, 4));
        ImageFrame i420 = ImageFrame.createWithI420(4, 2, sequence(8), 4, direct(10, 11), 2, direct(20, 21), 2);
        assertEquals(0, i420.rotate(ImageFrame.Rotation.ROTATION_180));
        // A half turn reverses the Y plane and each chroma plane, and getData returns Y, U and V
        // back to back.
        assertArrayEquals(new int[] {7, 6, 5, 4, 3, 2, 1, 0, 11, 10, 21, 20}, bytes(i420.getData()));
    }

    @Test
    public void mirrorAndSetMirror() {
        ImageFrame frame = ImageFrame.createWithRGB(sequence(12), 2, 2, 6);
        assertEquals(0, frame.mirror("horizontal"));
        // mirror calls build on each other, so horizontal then vertical reverses the whole frame.
        assertArrayEquals(new int[] {1, 0, 3, 2}, pixelOrder(frame, 3));
        assertEquals(0, frame.mirror("vertical"));
        assertArrayEquals(new int[] {3, 2, 1, 0}, pixelOrder(frame, 3));
        // An unknown or null direction returns -1 and leaves the pixels as they were.
        assertEquals(-1, frame.mirror("diagonal"));
        assertEquals(-1, frame.mirror(null));
        assertArrayEquals(new int[] {3, 2, 1, 0}, pixelOrder(frame, 3));

        ImageFrame set = ImageFrame.createWithRGB(sequence(12), 2, 2, 6);
        // setMirror holds a single setting instead of accumulating: repeating horizontal flips
        // only once, and vertical replaces the horizontal flip.
        set.setMirror("horizontal");
        set.setMirror("horizontal");
        assertArrayEquals(new int[] {1, 0, 3, 2}, pixelOrder(set, 3));
        set.setMirror("vertical");
        assertArrayEquals(new int[] {2, 3, 0, 1}, pixelOrder(set, 3));
        // An unknown name keeps the previous setting, and null restores the original order.
        set.setMirror("diagonal");
        assertArrayEquals(new int[] {2, 3, 0, 1}, pixelOrder(set, 3));
        set.setMirror(null);
        assertArrayEquals(new int[] {0, 1, 2, 3}, pixelOrder(set, 3));
    }

    // ========== GL 纹理 ==========

    @Test
    public void textureRoundTrip() {
        ImageFrame rgba = ImageFrame.createWithRGBA(sequence(24), 3, 2, 12);
        // The Texture frame has a nonzero texture id and no CPU-side data.
        ImageFrame texture = rgba.convert(ImageFrame.Format.Texture);
        assertEquals(ImageFrame.Format.Texture, texture.getFormat());
        assertTrue(texture.getTexture() != 0);
        assertNull(texture.getData());
        // Wrapping the same id with createWithTexture and converting it back to RGBA reproduces
        // the original bytes.
        ImageFrame wrapped = ImageFrame.createWithTexture(texture.getTexture(), 3, 2, 12);
        assertArrayEquals(bytes(rgba.getData()), bytes(wrapped.convert(ImageFrame.Format.RGBA).getData()));
        // toBitmap also works on a texture frame and keeps its 3x2 size.
        Bitmap bitmap = texture.toBitmap();
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
    }
}
