// 旋转与镜像：格式的每个平面按其像素大小转动或翻转
#include <algorithm>
#include <cstring>

#include "frame.h"

/** 平面顺时针转 turns 个四分之一圈，结果紧密排列在原处 */
static void rotatePlane(uint8_t* p, const Plane& plane, int turns) {
    int w = plane.rowBytes / plane.pixelBytes, h = plane.rows, n = plane.pixelBytes;
    std::vector<uint8_t> source(p, p + (size_t) plane.rowBytes * h);
    int outWidth = turns % 2 ? h : w;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int tx = turns == 1 ? h - 1 - y : turns == 2 ? w - 1 - x : turns == 3 ? y : x;
            int ty = turns == 1 ? x : turns == 2 ? h - 1 - y : turns == 3 ? w - 1 - x : y;
            memcpy(p + ((size_t) ty * outWidth + tx) * n, &source[((size_t) y * w + x) * n], n);
        }
}

bool rotate(Frame& f, int turns) {
    if (f.format == TEXTURE || turns < 0 || turns > 3) return false;
    for (const Plane& plane : planes(f.format, f.width, f.height)) rotatePlane(f.data.data() + plane.offset, plane, turns);
    if (turns % 2) std::swap(f.width, f.height);
    return true;
}

/** 平面左右翻转 */
static void flipPlane(uint8_t* p, const Plane& plane) {
    int w = plane.rowBytes / plane.pixelBytes, n = plane.pixelBytes;
    for (int y = 0; y < plane.rows; y++) {
        uint8_t* row = p + (size_t) y * plane.rowBytes;
        for (int x = 0; x < w / 2; x++) std::swap_ranges(row + x * n, row + x * n + n, row + (w - 1 - x) * n);
    }
}

// Vertical is a horizontal flip plus a half turn; both is a half turn.
bool mirror(Frame& f, const std::string& mode) {
    bool horizontal = mode == "horizontal", vertical = mode == "vertical", both = mode == "both";
    if (f.format == TEXTURE || !(horizontal || vertical || both || mode.empty())) return false;
    if (horizontal || vertical)
        for (const Plane& plane : planes(f.format, f.width, f.height)) flipPlane(f.data.data() + plane.offset, plane);
    if (vertical || both) rotate(f, 2);
    return true;
}

// Each mode undoes itself and the modes commute, so the old mode can be undone after the new one.
void setMirror(Frame& f, const std::string& mode) {
    if (mirror(f, mode)) {
        mirror(f, f.mirror);
        f.mirror = mode;
    }
}
