// GL 纹理：经帧缓冲读回 RGBA，或上传到帧拥有的新纹理
#include <GLES2/gl2.h>

#include "frame.h"

std::vector<uint8_t> readTexture(const Frame& f) {
    GLuint framebuffer;
    glGenFramebuffers(1, &framebuffer);
    glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
    glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, f.texture, 0);
    std::vector<uint8_t> rgba((size_t) f.width * f.height * 4);
    glReadPixels(0, 0, f.width, f.height, GL_RGBA, GL_UNSIGNED_BYTE, rgba.data());
    glBindFramebuffer(GL_FRAMEBUFFER, 0);
    glDeleteFramebuffers(1, &framebuffer);
    return rgba;
}

Frame* uploadTexture(const std::vector<uint8_t>& rgba, int width, int height) {
    Frame* f = new Frame{width, height, TEXTURE};
    glGenTextures(1, &f->texture);
    glBindTexture(GL_TEXTURE_2D, f->texture);
    glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, rgba.data());
    f->stride = width * 4;
    f->ownsTexture = true;
    return f;
}

void releaseTexture(Frame& f) {
    if (f.ownsTexture) glDeleteTextures(1, &f.texture);
}
