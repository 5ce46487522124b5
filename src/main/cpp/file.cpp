// 图像文件：Debian 的 stb 解码 PNG/JPEG，按扩展名编码
#include <stb/stb_image.h>
#include <stb/stb_image_write.h>

#include <algorithm>
#include <cctype>
#include <memory>

#include "frame.h"

Frame* loadImage(const char* path) {
    int width, height, channels;
    uint8_t* pixels = stbi_load(path, &width, &height, &channels, 4);
    if (!pixels) return nullptr;
    Frame* f = new Frame{width, height, RGBA};
    f->data.assign(pixels, pixels + (size_t) width * height * 4);
    stbi_image_free(pixels);
    return f;
}

bool saveImage(Frame& frame, const std::string& path, int quality) {
    size_t dot = path.rfind('.');
    std::string ext = dot == std::string::npos ? "" : path.substr(dot + 1);
    std::transform(ext.begin(), ext.end(), ext.begin(), ::tolower);
    bool png = ext == "png";
    if (!png && ext != "jpg" && ext != "jpeg") return false;
    std::unique_ptr<Frame> converted(frame.format == RGBA ? nullptr : convert(frame, RGBA));
    const Frame& f = converted ? *converted : frame;
    return png ? stbi_write_png(path.c_str(), f.width, f.height, 4, f.data.data(), f.width * 4)
               : stbi_write_jpg(path.c_str(), f.width, f.height, 4, f.data.data(), quality);
}
