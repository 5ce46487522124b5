package net.evnenex.facebetter;

/**
 * 图像帧类
 * 使用句柄模式管理 Native 对象
 *
 * 内存管理：
 * 1. ImageFrame 对象持有 Native 指针，使用 release() 释放
 * 2. ByteBuffer 获取器方法返回 Native 层提供的 ByteBuffer
 *
 * 注意：convert 返回的新 ImageFrame 对象需要单独释放
 */
public class ImageFrame {

    /**
     * 图像格式枚举
     */
    public enum Format {
        /** I420 格式（YUV420P 平面格式） */
        I420(0),
        /** NV12 格式（YUV420SP 半平面，UV 交错） */
        NV12(1),
        /** NV21 格式（YUV420SP 半平面，VU 交错） */
        NV21(2),
        /** BGRA 格式 */
        BGRA(3),
        /** RGBA 格式 */
        RGBA(4),
        /** BGR 格式 */
        BGR(5),
        /** RGB 格式 */
        RGB(6),
        /** OpenGL 纹理 */
        Texture(7);

        /**
         * Integer code handed to native code. Native code sees this number, not the ordinal, so
         * changing a value changes what native code receives.
         */
        private final int value;

        Format(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a code with no matching constant, so getFormat() can return null.
         */
        public static Format fromValue(int value) {
            for (Format format : values()) {
                if (format.value == value) {
                    return format;
                }
            }
            return null;
        }
    }

    /**
     * 旋转角度枚举
     */
    public enum Rotation {
        /** 不旋转 */
        ROTATION_0(0),
        /** 旋转 90 度 */
        ROTATION_90(1),
        /** 旋转 180 度 */
        ROTATION_180(2),
        /** 旋转 270 度 */
        ROTATION_270(3);

        /**
         * Rotation code passed to nativeRotate. It counts quarter turns, so ROTATION_90 sends 1,
         * not 90.
         */
        private final int value;

        Rotation(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 帧类型枚举
     */
    public enum FrameType {
        /** 图像 */
        IMAGE(0),
        /** 视频 */
        VIDEO(1);

        private final int value;

        FrameType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for an unknown code, like Format.fromValue.
         */
        public static FrameType fromValue(int value) {
            for (FrameType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /** Native ImageFrame 对象指针 */
    private long nativePtr;

    /**
     * 私有构造函数，通过静态工厂方法创建
     */
    private ImageFrame(long nativePtr) {
        // Factories only call this with a non-zero pointer. After release() the pointer is 0.
        this.nativePtr = nativePtr;
    }

    // ========== 创建方法（静态工厂方法） ==========

    /**
     * 从文件加载图像
     *
     * @param filePath 图像文件路径
     * @return 图像帧对象，失败返回 null
     */
    public static ImageFrame createWithFile(String filePath) {
        long ptr = nativeCreateWithFile(filePath);
        // A zero pointer from native code means failure and becomes null, so no new frame wraps a
        // zero pointer.
        return ptr != 0 ? new ImageFrame(ptr) : null;
    }

    /**
     * 从 RGBA 格式创建图像帧
     *
     * @param data   RGBA 数据
     * @param width  宽度
     * @param height 高度
     * @param stride 步幅（字节数）
     * @return 图像帧对象，失败返回 null
     */
    public static ImageFrame createWithRGBA(java.nio.ByteBuffer data, int width, int height, int stride) {
        long ptr = nativeCreateWithRGBA(data, width, height, stride);
        return ptr != 0 ? new ImageFrame(ptr) : null;
    }

    /**
     * 从 BGRA 格式创建图像帧
     *
     * @param data   BGRA 数据
     * @param width  宽度
     * @param height 高度
     * @param stride 步幅（字节数）
     * @return 图像帧对象，失败返回 null
     */
    public static ImageFrame createWithBGRA(java.nio.ByteBuffer data, int width, int height, int stride) {
        long ptr = nativeCreateWithBGRA(data, width, height, stride);
        return ptr != 0 ? new ImageFrame(ptr) : null;
    }

    /**
     * 从 RGB 格式创建图像帧
     *
     * @param data   RGB 数据
     * @param width  宽度
     * @param height 高度
     * @param stride 步幅（字节数）
     * @return 图像帧对象，失败返回 null
     */
    public static ImageFrame createWithRGB(java.nio.ByteBuffer data, int width, int height, int stride) {
        long ptr = nativeCreateWithRGB(data, width, height, stride);
        return ptr != 0 ? new ImageFrame(ptr) : null;
    }

    /**
     * 从 BGR 格式创建图像帧
     *
     * @param data   BGR 数据
     * @param width  宽度
     * @param height 高度
     * @param stride 步幅（字节数）
     * @return 图像帧对象，失败返回 null
     */
    public static ImageFrame createWithBGR(java.nio.ByteBuffer data, int width, int height, int stride) {
        long ptr = nativeCreateWithBGR(data, width, height, stride);
        return ptr != 0 ? new ImageFrame(ptr) : null;
    }

    /**
     * 从 I420 格式创建图像帧
     *
     * @param width   宽度
     * @param height  高度
     * @param dataY   Y 平面数据
     * @param strideY Y 平面步幅
     * @param dataU   U 平面数据
     * @param strideU U 平面步幅
     * @param dataV   V 平面数据
     * @param strideV V 平面步幅
     * @return 图像帧对象，失败返回 null
     */
    public static ImageFrame createWithI420(int width, int height,
                                             java.nio.ByteBuffer dataY, int strideY,
                                             java.nio.ByteBuffer dataU, int strideU,
                                             java.nio.ByteBuffer dataV, int strideV) {
        // Each plane has its own buffer and stride.
        long ptr = nativeCreateWithI420(width, height, dataY, strideY, dataU, strideU, dataV, strideV);
        return ptr != 0 ? new ImageFrame(ptr) : null;
    }

    /**
     * 从 Android YUV_420_888 格式创建图像帧
     *
     * @param width        宽度
     * @param height       高度
     * @param dataY        Y 平面数据
     * @param strideY      Y 平面步幅
     * @param dataU        U 平面数据
     * @param strideU      U 平面步幅
     * @param dataV        V 平面数据
     * @param strideV      V 平面步幅
     * @param pixelStrideUV UV 平面的像素步幅
     * @return 图像帧对象，失败返回 null
     */
    public static ImageFrame createWithAndroid420(int width, int height,
                                                   java.nio.ByteBuffer dataY, int strideY,
                                                   java.nio.ByteBuffer dataU, int strideU,
                                                   java.nio.ByteBuffer dataV, int strideV,
                                                   int pixelStrideUV) {
        // pixelStrideUV is the byte distance between neighbouring chroma samples in the U and V
        // buffers. It is 1 when they are planar and 2 when they are interleaved.
        long ptr = nativeCreateWithAndroid420(width, height, dataY, strideY, dataU, strideU, dataV, strideV, pixelStrideUV);
        return ptr != 0 ? new ImageFrame(ptr) : null;
    }

    /**
     * 从 NV12 格式创建图像帧
     *
     * @param width         宽度
     * @param height        高度
     * @param dataY         Y 平面数据
     * @param strideY       Y 平面步幅
     * @param dataUV        UV 平面数据
     * @param strideUV      UV 平面步幅
     * @return 图像帧对象，失败返回 null
     */
    public static ImageFrame createWithNV12(int width, int height,
                                             java.nio.ByteBuffer dataY, int strideY,
                                             java.nio.ByteBuffer dataUV, int strideUV) {
        long ptr = nativeCreateWithNV12(width, height, dataY, strideY, dataUV, strideUV);
        return ptr != 0 ? new ImageFrame(ptr) : null;
    }

    /**
     * 从 NV21 格式创建图像帧
     *
     * @param width         宽度
     * @param height        高度
     * @param dataY         Y 平面数据
     * @param strideY       Y 平面步幅
     * @param dataVU        VU 平面数据
     * @param strideVU      VU 平面步幅
     * @return 图像帧对象，失败返回 null
     */
    public static ImageFrame createWithNV21(int width, int height,
                                             java.nio.ByteBuffer dataY, int strideY,
                                             java.nio.ByteBuffer dataVU, int strideVU) {
        long ptr = nativeCreateWithNV21(width, height, dataY, strideY, dataVU, strideVU);
        return ptr != 0 ? new ImageFrame(ptr) : null;
    }

    /**
     * 从 OpenGL 纹理创建图像帧
     *
     * @param texture OpenGL 纹理 ID
     * @param width   宽度
     * @param height  高度
     * @param stride  步幅
     * @return 图像帧对象，失败返回 null
     */
    public static ImageFrame createWithTexture(int texture, int width, int height, int stride) {
        // The frame refers to a GL texture by ID rather than holding CPU-side bytes.
        long ptr = nativeCreateWithTexture(texture, width, height, stride);
        return ptr != 0 ? new ImageFrame(ptr) : null;
    }

    /**
     * 从 Android Bitmap 创建图像帧
     * 像素数据复制到 ByteBuffer 后按 RGBA 格式创建
     *
     * @param bitmap Android Bitmap
     * @return 图像帧对象，失败返回 null
     */
    public static ImageFrame createWithBitmap(android.graphics.Bitmap bitmap) {
        // Recycled bitmaps have no pixel memory to copy, so they are rejected like null.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // Other configs (e.g. RGB_565) hold fewer bytes a pixel, so they are copied to ARGB_8888
        // first.
        if (bitmap.getConfig() != android.graphics.Bitmap.Config.ARGB_8888) {
            bitmap = bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, false);
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Row bytes can exceed width * 4, so this stride is used for both the buffer size and
        // native code. For example, a 100x50 ARGB_8888 bitmap has 400 row bytes and needs a
        // 20000-byte buffer.
        int stride = bitmap.getRowBytes();

        // 转换为 ByteBuffer
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocateDirect(stride * height);
        // The buffer must have at least stride * height bytes remaining, otherwise this call
        // throws.
        bitmap.copyPixelsToBuffer(buffer);
        // The copy advances the position to the end. Rewinding lets the reader start at byte 0.
        buffer.rewind();

        // 创建 RGBA 格式的图像帧
        return createWithRGBA(buffer, width, height, stride);
    }

    // ========== 成员方法 ==========

    /**
     * 图像类型
     */
    public FrameType type = FrameType.VIDEO;

    /**
     * 旋转图像
     *
     * @param rotation 旋转角度
     * @return 返回码
     */
    public int rotate(Rotation rotation) {
        // Like every member method, this passes nativePtr unchecked, including 0 after release().
        // A null rotation throws NullPointerException.
        return nativeRotate(nativePtr, rotation.getValue());
    }

    /**
     * 镜像图像
     *
     * @param mode 镜像模式
     * @return 返回码
     */
    public int mirror(String mode) {
        // Unlike setMirror, a null mode is passed through unchanged.
        return nativeMirror(nativePtr, mode);
    }

    /**
     * 设置镜像模式
     *
     * @param mode 镜像模式，null 按 "" 处理
     */
    public void setMirror(String mode) {
        nativeSetMirror(nativePtr, mode != null ? mode : "");
    }

    /**
     * 格式转换
     *
     * @param format 目标格式
     * @return 新的图像帧对象（转换后的），失败返回 null
     */
    public ImageFrame convert(Format format) {
        // The returned frame has its own native pointer. The caller must release it in addition to
        // this frame.
        long newPtr = nativeConvert(nativePtr, format.getValue());
        return newPtr != 0 ? new ImageFrame(newPtr) : null;
    }

    /**
     * 导出图像为文件
     *
     * @param path    输出文件路径
     * @param quality 质量
     * @return 返回码
     */
    public int toFile(String path, int quality) {
        return nativeToFile(nativePtr, path, quality);
    }

    /**
     * 导出图像为文件（使用默认质量 90）
     *
     * @param path 输出文件路径
     * @return 返回码
     */
    public int toFile(String path) {
        // Same as toFile(path, 90).
        return nativeToFile(nativePtr, path, 90);
    }

    /**
     * 转换为 Android Bitmap
     *
     * 注意：如果当前格式不是 RGBA，会先转换为 RGBA 临时帧，用完后释放
     *
     * @return Android Bitmap 对象，失败返回 null
     */
    public android.graphics.Bitmap toBitmap() {
        // A released frame yields null before any native call.
        if (!isValid()) {
            return null;
        }

        ImageFrame convertedFrame = this;
        try {
            // 1. 确保当前格式是 RGBA（convert 会返回新的 ImageFrame 对象）
            // A null format from an unknown code also takes the convert path.
            if (getFormat() != Format.RGBA) {
                convertedFrame = this.convert(Format.RGBA);
                if (convertedFrame == null) {
                    android.util.Log.e("ImageFrame", "Failed to convert to RGBA format");
                    return null;
                }
            }

            // 2. 获取 RGBA 数据
            java.nio.ByteBuffer rgbaData = convertedFrame.getData();
            if (rgbaData == null) {
                android.util.Log.e("ImageFrame", "Failed to get RGBA data");
                // Only a frame produced by convert is released here. This frame stays owned by the
                // caller.
                if (convertedFrame != this) {
                    convertedFrame.release();
                }
                return null;
            }

            // Size is read from the converted frame, which is the one whose bytes get copied.
            int width = convertedFrame.getWidth();
            int height = convertedFrame.getHeight();

            // 3. 创建 Bitmap 并写入像素数据
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                width,
                height,
                android.graphics.Bitmap.Config.ARGB_8888
            );

            // RGBA 数据直接写入 ARGB_8888 Bitmap
            bitmap.copyPixelsFromBuffer(rgbaData);

            // 4. 释放转换后的 ImageFrame（如果是新创建的）
            if (convertedFrame != this) {
                // Released after the copy, because rgbaData comes from this frame.
                convertedFrame.release();
            }

            return bitmap;

        } catch (Exception e) {
            // Any exception thrown above, including one from Bitmap creation or the pixel copy, is
            // logged and turned into null, and a frame produced by convert is released.
            android.util.Log.e("ImageFrame", "Error converting to Bitmap", e);
            if (convertedFrame != this) {
                convertedFrame.release();
            }
            return null;
        }
    }

    /**
     * 获取宽度
     */
    public int getWidth() {
        return nativeGetWidth(nativePtr);
    }

    /**
     * 获取高度
     */
    public int getHeight() {
        return nativeGetHeight(nativePtr);
    }

    /**
     * 获取步幅
     */
    public int getStride() {
        return nativeGetStride(nativePtr);
    }

    /**
     * 获取图像大小
     */
    public int getSize() {
        return nativeGetSize(nativePtr);
    }

    /**
     * 获取图像数据（ByteBuffer）
     *
     * @return ByteBuffer，失败返回 null
     */
    public java.nio.ByteBuffer getData() {
        return nativeGetData(nativePtr);
    }

    /**
     * 获取图像格式
     */
    public Format getFormat() {
        // May return null when native code reports a code that no Format constant matches.
        return Format.fromValue(nativeGetFormat(nativePtr));
    }

    /**
     * 获取纹理 ID
     */
    public int getTexture() {
        return nativeGetTexture(nativePtr);
    }

    /**
     * 获取 Y 平面数据
     */
    public java.nio.ByteBuffer getDataY() {
        return nativeGetDataY(nativePtr);
    }

    /**
     * 获取 U 平面数据
     */
    public java.nio.ByteBuffer getDataU() {
        return nativeGetDataU(nativePtr);
    }

    /**
     * 获取 V 平面数据
     */
    public java.nio.ByteBuffer getDataV() {
        return nativeGetDataV(nativePtr);
    }

    /**
     * 获取 UV 平面数据
     */
    public java.nio.ByteBuffer getDataUV() {
        return nativeGetDataUV(nativePtr);
    }

    /**
     * 获取 Y 平面步幅
     */
    public int getStrideY() {
        return nativeGetStrideY(nativePtr);
    }

    /**
     * 获取 U 平面步幅
     */
    public int getStrideU() {
        return nativeGetStrideU(nativePtr);
    }

    /**
     * 获取 V 平面步幅
     */
    public int getStrideV() {
        return nativeGetStrideV(nativePtr);
    }

    /**
     * 获取 UV 平面步幅
     */
    public int getStrideUV() {
        return nativeGetStrideUV(nativePtr);
    }

    /**
     * 检查对象是否有效
     */
    public boolean isValid() {
        // Only checks that release() has not run and that the pointer is non-zero. It says nothing
        // about the frame's contents.
        return nativePtr != 0;
    }

    /**
     * 释放 Native 对象
     * 用户应该显式调用此方法来释放资源
     */
    public void release() {
        // The zero check makes release() safe to call twice. The second call does nothing because
        // the pointer is cleared right after destroy.
        if (nativePtr != 0) {
            nativeDestroy(nativePtr);
            nativePtr = 0;
        }
    }

    // ========== Native 方法声明 ==========

    static {
        System.loadLibrary("facebetter");
    }

    /**
     * All natives are static and take the pointer explicitly, so no native method reads fields of
     * this object.
     */
    private static native long nativeCreateWithFile(String filePath);
    private static native long nativeCreateWithRGBA(java.nio.ByteBuffer data, int width, int height, int stride);
    private static native long nativeCreateWithBGRA(java.nio.ByteBuffer data, int width, int height, int stride);
    private static native long nativeCreateWithRGB(java.nio.ByteBuffer data, int width, int height, int stride);
    private static native long nativeCreateWithBGR(java.nio.ByteBuffer data, int width, int height, int stride);
    private static native long nativeCreateWithI420(int width, int height,
                                                      java.nio.ByteBuffer dataY, int strideY,
                                                      java.nio.ByteBuffer dataU, int strideU,
                                                      java.nio.ByteBuffer dataV, int strideV);
    private static native long nativeCreateWithNV12(int width, int height,
                                                      java.nio.ByteBuffer dataY, int strideY,
                                                      java.nio.ByteBuffer dataUV, int strideUV);
    private static native long nativeCreateWithNV21(int width, int height,
                                                      java.nio.ByteBuffer dataY, int strideY,
                                                      java.nio.ByteBuffer dataVU, int strideVU);
    private static native long nativeCreateWithAndroid420(int width, int height,
                                                          java.nio.ByteBuffer dataY, int strideY,
                                                          java.nio.ByteBuffer dataU, int strideU,
                                                          java.nio.ByteBuffer dataV, int strideV,
                                                          int pixelStrideUV);
    private static native long nativeCreateWithTexture(int texture, int width, int height, int stride);
    private static native int nativeRotate(long ptr, int rotation);
    private static native int nativeMirror(long ptr, String mode);
    private static native void nativeSetMirror(long ptr, String mode);
    private static native long nativeConvert(long ptr, int format);
    private static native int nativeToFile(long ptr, String filePath, int quality);
    private static native int nativeGetWidth(long ptr);
    private static native int nativeGetHeight(long ptr);
    private static native int nativeGetStride(long ptr);
    private static native int nativeGetSize(long ptr);
    private static native java.nio.ByteBuffer nativeGetData(long ptr);
    private static native int nativeGetFormat(long ptr);
    private static native int nativeGetTexture(long ptr);
    private static native java.nio.ByteBuffer nativeGetDataY(long ptr);
    private static native java.nio.ByteBuffer nativeGetDataU(long ptr);
    private static native java.nio.ByteBuffer nativeGetDataV(long ptr);
    private static native java.nio.ByteBuffer nativeGetDataUV(long ptr);
    private static native int nativeGetStrideY(long ptr);
    private static native int nativeGetStrideU(long ptr);
    private static native int nativeGetStrideV(long ptr);
    private static native int nativeGetStrideUV(long ptr);
    private static native void nativeDestroy(long ptr);
}
