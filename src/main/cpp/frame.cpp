// 帧的布局与格式转换
#include "frame.h"

static bool isPacked(int format) { return format >= BGRA && format <= RGB; }

static int pixelBytes(int format) { return format == BGRA || format == RGBA ? 4 : 3; }

// Green is always byte 1; red and blue swap places in BGRA and BGR.
static int redIndex(int format) { return format == BGRA || format == BGR ? 2 : 0; }

std::vector<Plane> planes(int format, int width, int height) {
    if (isPacked(format)) {
        int n = pixelBytes(format);
        return {{0, width * n, height, n}};
    }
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

// ========== 转换 ==========

static std::vector<uint8_t> toRGBA(Frame& f) {
    return packedToRGBA(f);
}

static Frame* fromRGBA(const std::vector<uint8_t>& rgba, int width, int height, int format) {
    Frame* f = new Frame{width, height, format};
    f->data.resize(planesSize(planes(format, width, height)));
    rgbaToPacked(rgba, *f);
    return f;
}

Frame* convert(Frame& source, int format) {
    if (format == source.format) return new Frame(source);
    Frame* f = fromRGBA(toRGBA(source), source.width, source.height, format);
    f->mirror = source.mirror;
    return f;
}
