// 帧的布局与格式转换
#include "frame.h"

#include <algorithm>
#include <cmath>

static bool isPacked(int format) { return format >= BGRA && format <= RGB; }

static int pixelBytes(int format) { return format == BGRA || format == RGBA ? 4 : 3; }

// Green is always byte 1; red and blue swap places in BGRA and BGR.
static int redIndex(int format) { return format == BGRA || format == BGR ? 2 : 0; }

std::vector<Plane> planes(int format, int width, int height) {
    if (isPacked(format)) {
        int n = pixelBytes(format);
        return {{0, width * n, height, n}};
    }
    int cw = (width + 1) / 2, ch = (height + 1) / 2;
    size_t luma = (size_t) width * height;
    if (format == I420) return {{0, width, height, 1}, {luma, cw, ch, 1}, {luma + (size_t) cw * ch, cw, ch, 1}};
    if (format == NV12 || format == NV21) return {{0, width, height, 1}, {luma, cw * 2, ch, 2}};
    return {};
}

size_t planesSize(const std::vector<Plane>& planes) {
    size_t size = 0;
    for (const Plane& p : planes) size += (size_t) p.rowBytes * p.rows;
    return size;
}

// ========== 打包格式 ==========

static std::vector<uint8_t> packedToRGBA(const Frame& f) {
    int n = pixelBytes(f.format), r = redIndex(f.format);
    size_t count = (size_t) f.width * f.height;
    std::vector<uint8_t> rgba(count * 4);
    for (size_t i = 0; i < count; i++) {
        const uint8_t* p = &f.data[i * n];
        uint8_t* q = &rgba[i * 4];
        q[0] = p[r];
        q[1] = p[1];
        q[2] = p[2 - r];
        q[3] = n == 4 ? p[3] : 255;
    }
    return rgba;
}

static void rgbaToPacked(const std::vector<uint8_t>& rgba, Frame& f) {
    int n = pixelBytes(f.format), r = redIndex(f.format);
    size_t count = (size_t) f.width * f.height;
    for (size_t i = 0; i < count; i++) {
        const uint8_t* q = &rgba[i * 4];
        uint8_t* p = &f.data[i * n];
        p[r] = q[0];
        p[1] = q[1];
        p[2 - r] = q[2];
        if (n == 4) p[3] = q[3];
    }
}

// ========== YUV（BT.601 全范围） ==========

static uint8_t clamp(double v) { return (uint8_t) std::lround(std::min(255.0, std::max(0.0, v))); }

// 色度样本：U、V 的起点，一行中相邻样本的间距，行字节数
struct Chroma {
    uint8_t* u;
    uint8_t* v;
    int step;
    int stride;
};

static Chroma chroma(Frame& f) {
    std::vector<Plane> p = planes(f.format, f.width, f.height);
    uint8_t* c = f.data.data() + p[1].offset;
    if (f.format == I420) return {c, f.data.data() + p[2].offset, 1, p[1].rowBytes};
    return f.format == NV12 ? Chroma{c, c + 1, 2, p[1].rowBytes} : Chroma{c + 1, c, 2, p[1].rowBytes};
}

static std::vector<uint8_t> yuvToRGBA(Frame& f) {
    Chroma c = chroma(f);
    std::vector<uint8_t> rgba((size_t) f.width * f.height * 4);
    uint8_t* q = rgba.data();
    for (int y = 0; y < f.height; y++)
        for (int x = 0; x < f.width; x++, q += 4) {
            double luma = f.data[(size_t) y * f.width + x];
            size_t at = (size_t) (y / 2) * c.stride + (size_t) (x / 2) * c.step;
            double u = c.u[at] - 128.0, v = c.v[at] - 128.0;
            q[0] = clamp(luma + 1.402 * v);
            q[1] = clamp(luma - 0.344136 * u - 0.714136 * v);
            q[2] = clamp(luma + 1.772 * u);
            q[3] = 255;
        }
    return rgba;
}

/** 色度样本 (cx, cy) 取其 2x2 块的平均色 */
static void blockAverage(const std::vector<uint8_t>& rgba, const Frame& f, int cx, int cy, double rgb[3]) {
    int n = 0;
    for (int y = cy * 2; y < std::min(cy * 2 + 2, f.height); y++)
        for (int x = cx * 2; x < std::min(cx * 2 + 2, f.width); x++, n++)
            for (int k = 0; k < 3; k++) rgb[k] += rgba[((size_t) y * f.width + x) * 4 + k];
    for (int k = 0; k < 3; k++) rgb[k] /= n;
}

static void rgbaToYUV(const std::vector<uint8_t>& rgba, Frame& f) {
    for (size_t i = 0; i < (size_t) f.width * f.height; i++) {
        const uint8_t* q = &rgba[i * 4];
        f.data[i] = clamp(0.299 * q[0] + 0.587 * q[1] + 0.114 * q[2]);
    }
    Chroma c = chroma(f);
    for (int cy = 0; cy * 2 < f.height; cy++)
        for (int cx = 0; cx * 2 < f.width; cx++) {
            double rgb[3] = {0, 0, 0};
            blockAverage(rgba, f, cx, cy, rgb);
            size_t at = (size_t) cy * c.stride + (size_t) cx * c.step;
            c.u[at] = clamp(128 - 0.168736 * rgb[0] - 0.331264 * rgb[1] + 0.5 * rgb[2]);
            c.v[at] = clamp(128 + 0.5 * rgb[0] - 0.418688 * rgb[1] - 0.081312 * rgb[2]);
        }
}

// ========== 转换 ==========

static std::vector<uint8_t> toRGBA(Frame& f) {
    if (f.format == TEXTURE) return readTexture(f);
    return isPacked(f.format) ? packedToRGBA(f) : yuvToRGBA(f);
}

static Frame* fromRGBA(const std::vector<uint8_t>& rgba, int width, int height, int format) {
    if (format == TEXTURE) return uploadTexture(rgba, width, height);
    Frame* f = new Frame{width, height, format};
    f->data.resize(planesSize(planes(format, width, height)));
    if (isPacked(format)) rgbaToPacked(rgba, *f);
    else rgbaToYUV(rgba, *f);
    return f;
}

Frame* convert(Frame& source, int format) {
    if (format == source.format && format != TEXTURE) return new Frame(source);
    Frame* f = fromRGBA(toRGBA(source), source.width, source.height, format);
    f->mirror = source.mirror;
    return f;
}
