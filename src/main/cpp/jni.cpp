// ImageFrame 的 JNI 入口：Java 拿到的 long 是 Frame 的地址，0 表示已释放的帧
#include <jni.h>

#include <cstring>
#include <initializer_list>
#include <memory>

#include "frame.h"

#define JNI(type, name) extern "C" JNIEXPORT type JNICALL Java_net_evnenex_facebetter_ImageFrame_##name

static Frame* frame(jlong ptr) { return reinterpret_cast<Frame*>(ptr); }

// 输入平面：Java 缓冲区、行步幅、一行中相邻像素的字节间距
struct Source {
    jobject buffer;
    int stride;
    int step;
};

/** Java 字符串转为 out；null 时返回 false */
static bool utf(JNIEnv* env, jstring s, std::string& out) {
    if (!s) return false;
    const char* chars = env->GetStringUTFChars(s, nullptr);
    out = chars;
    env->ReleaseStringUTFChars(s, chars);
    return true;
}

// ========== 创建 ==========

JNI(jlong, nativeCreateWithFile)(JNIEnv* env, jclass, jstring filePath) {
    std::string path;
    return utf(env, filePath, path) ? reinterpret_cast<jlong>(loadImage(path.c_str())) : 0;
}

/** 按步幅读入一个平面，紧密复制到 out；缓冲区为空、非直接或不够长，或步幅小于一行时返回 false */
static bool copyPlane(JNIEnv* env, const Source& s, const Plane& p, uint8_t* out) {
    const uint8_t* in = s.buffer ? (const uint8_t*) env->GetDirectBufferAddress(s.buffer) : nullptr;
    int samples = p.rowBytes / p.pixelBytes;
    int64_t rowRead = (int64_t) (samples - 1) * s.step + p.pixelBytes;
    int64_t lastRead = (int64_t) s.stride * (p.rows - 1) + rowRead;
    if (!in || s.stride < rowRead || env->GetDirectBufferCapacity(s.buffer) < lastRead) return false;
    for (int y = 0; y < p.rows; y++) {
        uint8_t* to = out + p.offset + (size_t) y * p.rowBytes;
        const uint8_t* from = in + (size_t) y * s.stride;
        // Contiguous rows are copied whole; Android's interleaved chroma sample by sample.
        if (s.step == p.pixelBytes) memcpy(to, from, p.rowBytes);
        else for (int x = 0; x < samples; x++) memcpy(to + x * p.pixelBytes, from + (size_t) x * s.step, p.pixelBytes);
    }
    return true;
}

/** 由各输入平面（按格式的平面顺序）建帧；失败返回 0 */
static jlong create(JNIEnv* env, int format, int width, int height, std::initializer_list<Source> sources) {
    if (width <= 0 || height <= 0) return 0;
    std::vector<Plane> layout = planes(format, width, height);
    auto f = std::make_unique<Frame>(Frame{width, height, format});
    f->data.resize(planesSize(layout));
    const Plane* p = layout.data();
    for (const Source& s : sources)
        if (!copyPlane(env, s, *p++, f->data.data())) return 0;
    return reinterpret_cast<jlong>(f.release());
}

static jlong createPacked(JNIEnv* env, int format, jobject data, jint width, jint height, jint stride) {
    return create(env, format, width, height, {{data, stride, planes(format, 1, 1)[0].pixelBytes}});
}

JNI(jlong, nativeCreateWithRGBA)(JNIEnv* env, jclass, jobject data, jint width, jint height, jint stride) {
    return createPacked(env, RGBA, data, width, height, stride);
}

JNI(jlong, nativeCreateWithBGRA)(JNIEnv* env, jclass, jobject data, jint width, jint height, jint stride) {
    return createPacked(env, BGRA, data, width, height, stride);
}

JNI(jlong, nativeCreateWithRGB)(JNIEnv* env, jclass, jobject data, jint width, jint height, jint stride) {
    return createPacked(env, RGB, data, width, height, stride);
}

JNI(jlong, nativeCreateWithBGR)(JNIEnv* env, jclass, jobject data, jint width, jint height, jint stride) {
    return createPacked(env, BGR, data, width, height, stride);
}

JNI(jlong, nativeCreateWithI420)(JNIEnv* env, jclass, jint width, jint height, jobject dataY, jint strideY,
                                 jobject dataU, jint strideU, jobject dataV, jint strideV) {
    return create(env, I420, width, height, {{dataY, strideY, 1}, {dataU, strideU, 1}, {dataV, strideV, 1}});
}

JNI(jlong, nativeCreateWithNV12)(JNIEnv* env, jclass, jint width, jint height, jobject dataY, jint strideY,
                                 jobject dataUV, jint strideUV) {
    return create(env, NV12, width, height, {{dataY, strideY, 1}, {dataUV, strideUV, 2}});
}

JNI(jlong, nativeCreateWithNV21)(JNIEnv* env, jclass, jint width, jint height, jobject dataY, jint strideY,
                                 jobject dataVU, jint strideVU) {
    return create(env, NV21, width, height, {{dataY, strideY, 1}, {dataVU, strideVU, 2}});
}

// Android's U and V planes are read sample by sample with pixelStrideUV and kept as I420.
JNI(jlong, nativeCreateWithAndroid420)(JNIEnv* env, jclass, jint width, jint height, jobject dataY, jint strideY,
                                       jobject dataU, jint strideU, jobject dataV, jint strideV, jint pixelStrideUV) {
    return create(env, I420, width, height,
                  {{dataY, strideY, 1}, {dataU, strideU, pixelStrideUV}, {dataV, strideV, pixelStrideUV}});
}

JNI(jlong, nativeCreateWithTexture)(JNIEnv*, jclass, jint texture, jint width, jint height, jint stride) {
    if (!texture || width <= 0 || height <= 0) return 0;
    Frame* f = new Frame{width, height, TEXTURE};
    f->texture = texture;
    f->stride = stride;
    return reinterpret_cast<jlong>(f);
}

// ========== 旋转与镜像 ==========

JNI(jint, nativeRotate)(JNIEnv*, jclass, jlong ptr, jint rotation) {
    return ptr && rotate(*frame(ptr), rotation) ? 0 : -1;
}

JNI(jint, nativeMirror)(JNIEnv* env, jclass, jlong ptr, jstring mode) {
    std::string m;
    return ptr && utf(env, mode, m) && mirror(*frame(ptr), m) ? 0 : -1;
}

JNI(void, nativeSetMirror)(JNIEnv* env, jclass, jlong ptr, jstring mode) {
    std::string m;
    if (ptr && utf(env, mode, m)) setMirror(*frame(ptr), m);
}

// ========== 转换、导出与释放 ==========

JNI(jlong, nativeConvert)(JNIEnv*, jclass, jlong ptr, jint format) {
    return ptr ? reinterpret_cast<jlong>(convert(*frame(ptr), format)) : 0;
}

JNI(jint, nativeToFile)(JNIEnv* env, jclass, jlong ptr, jstring filePath, jint quality) {
    std::string path;
    return ptr && utf(env, filePath, path) && saveImage(*frame(ptr), path, quality) ? 0 : -1;
}

JNI(void, nativeDestroy)(JNIEnv*, jclass, jlong ptr) {
    if (ptr) releaseTexture(*frame(ptr));
    delete frame(ptr);
}

// ========== 获取器 ==========

JNI(jint, nativeGetWidth)(JNIEnv*, jclass, jlong ptr) { return ptr ? frame(ptr)->width : 0; }

JNI(jint, nativeGetHeight)(JNIEnv*, jclass, jlong ptr) { return ptr ? frame(ptr)->height : 0; }

JNI(jint, nativeGetFormat)(JNIEnv*, jclass, jlong ptr) { return ptr ? frame(ptr)->format : 0; }

JNI(jint, nativeGetTexture)(JNIEnv*, jclass, jlong ptr) { return ptr ? (jint) frame(ptr)->texture : 0; }

JNI(jint, nativeGetSize)(JNIEnv*, jclass, jlong ptr) { return ptr ? (jint) frame(ptr)->data.size() : 0; }

JNI(jint, nativeGetStride)(JNIEnv*, jclass, jlong ptr) {
    Frame* f = frame(ptr);
    if (!f) return 0;
    return f->format == TEXTURE ? f->stride : planes(f->format, f->width, f->height)[0].rowBytes;
}

JNI(jobject, nativeGetData)(JNIEnv* env, jclass, jlong ptr) {
    Frame* f = frame(ptr);
    return f && !f->data.empty() ? env->NewDirectByteBuffer(f->data.data(), (jlong) f->data.size()) : nullptr;
}

/** 帧中名为 name 的平面：I420 有 'Y'、'U'、'V'，NV12/NV21 有 'Y' 与交错色度 'C'；没有时 rows 为 0 */
static Plane namedPlane(jlong ptr, char name) {
    Frame* f = frame(ptr);
    const char* names = !f ? "" : f->format == I420 ? "YUV" : f->format == NV12 || f->format == NV21 ? "YC" : "";
    const char* at = strchr(names, name);
    return at ? planes(f->format, f->width, f->height)[at - names] : Plane{0, 0, 0, 1};
}

static jobject planeData(JNIEnv* env, jlong ptr, char name) {
    Plane p = namedPlane(ptr, name);
    return p.rows ? env->NewDirectByteBuffer(frame(ptr)->data.data() + p.offset, (jlong) p.rowBytes * p.rows) : nullptr;
}

JNI(jobject, nativeGetDataY)(JNIEnv* env, jclass, jlong ptr) { return planeData(env, ptr, 'Y'); }

JNI(jobject, nativeGetDataU)(JNIEnv* env, jclass, jlong ptr) { return planeData(env, ptr, 'U'); }

JNI(jobject, nativeGetDataV)(JNIEnv* env, jclass, jlong ptr) { return planeData(env, ptr, 'V'); }

JNI(jobject, nativeGetDataUV)(JNIEnv* env, jclass, jlong ptr) { return planeData(env, ptr, 'C'); }

JNI(jint, nativeGetStrideY)(JNIEnv*, jclass, jlong ptr) { return namedPlane(ptr, 'Y').rowBytes; }

JNI(jint, nativeGetStrideU)(JNIEnv*, jclass, jlong ptr) { return namedPlane(ptr, 'U').rowBytes; }

JNI(jint, nativeGetStrideV)(JNIEnv*, jclass, jlong ptr) { return namedPlane(ptr, 'V').rowBytes; }

JNI(jint, nativeGetStrideUV)(JNIEnv*, jclass, jlong ptr) { return namedPlane(ptr, 'C').rowBytes; }
