// 本机图像帧：宽高、格式码、紧密排列且自有的字节、纹理 id 与镜像模式
#pragma once
#include <cstddef>
#include <cstdint>
#include <string>
#include <vector>

// ImageFrame.Format 的取值
enum Format { I420, NV12, NV21, BGRA, RGBA, BGR, RGB, TEXTURE };

struct Frame {
    int width = 0;
    int height = 0;
    int format = RGBA;
    std::vector<uint8_t> data;
    unsigned texture = 0;  // GL texture id, 0 for CPU frames
    int stride = 0;        // the stride given to a Texture frame
    bool ownsTexture = false;
    std::string mirror;    // the mode last given to setMirror
};

// 平面：在 data 中的偏移、行字节数、行数、每像素字节数
struct Plane {
    size_t offset;
    int rowBytes;
    int rows;
    int pixelBytes;
};

// ========== 布局 ==========

/** 格式的各个平面，紧密排列；没有字节的格式为空 */
std::vector<Plane> planes(int format, int width, int height);

/** 各平面字节数之和 */
size_t planesSize(const std::vector<Plane>& planes);

// ========== 格式转换 ==========

/** 转换为新的帧（source -> RGBA -> target），同格式的 CPU 帧返回副本 */
Frame* convert(Frame& source, int format);

// ========== GL 纹理 ==========

/** 经帧缓冲用 glReadPixels 读回纹理的 RGBA */
std::vector<uint8_t> readTexture(const Frame& frame);

/** 把 RGBA 上传到新纹理，返回拥有它的纹理帧 */
Frame* uploadTexture(const std::vector<uint8_t>& rgba, int width, int height);

/** 删除帧拥有的纹理 */
void releaseTexture(Frame& frame);

// ========== 图像文件 ==========

/** 读 PNG 或 JPEG 文件为 RGBA 帧；失败返回 nullptr */
Frame* loadImage(const char* path);

/** 按扩展名经 RGBA 写 .png，或以 quality 写 .jpg/.jpeg（不分大小写）；成功返回 true */
bool saveImage(Frame& frame, const std::string& path, int quality);

// ========== 旋转与镜像 ==========

/** 顺时针转 turns（0..3）个四分之一圈；纹理帧或越界的值返回 false */
bool rotate(Frame& frame, int turns);

/** 按模式翻转像素："horizontal"、"vertical"、"both" 或 ""；纹理帧或未知模式返回 false，帧不变 */
bool mirror(Frame& frame, const std::string& mode);

/** 撤销上次 setMirror 的模式并应用新模式；未知模式不做任何事 */
void setMirror(Frame& frame, const std::string& mode);
