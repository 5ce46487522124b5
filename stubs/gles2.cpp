// Stand-in for a device's GL ES 2 driver, for the host build and its tests: not a driver. It holds
// only the functions that libfacebetter calls, keeps each texture as in-memory RGBA pixels and is
// compiled in place of libGLESv2.
#include <GLES2/gl2.h>

#include <cstring>
#include <map>
#include <vector>

struct Texture {
    GLsizei width = 0;
    GLsizei height = 0;
    std::vector<unsigned char> pixels;
};

static std::map<GLuint, Texture> textures;
static std::map<GLuint, GLuint> framebuffers;  // framebuffer id -> attached texture id
static GLuint nextId = 1, boundTexture = 0, boundFramebuffer = 0;

void glGenTextures(GLsizei n, GLuint* ids) {
    for (GLsizei i = 0; i < n; i++) textures[ids[i] = nextId++];
}

void glDeleteTextures(GLsizei n, const GLuint* ids) {
    for (GLsizei i = 0; i < n; i++) textures.erase(ids[i]);
}

void glBindTexture(GLenum, GLuint texture) { boundTexture = texture; }

// Only GL_RGBA with GL_UNSIGNED_BYTE, as the library uploads.
void glTexImage2D(GLenum, GLint, GLint, GLsizei width, GLsizei height, GLint, GLenum, GLenum, const void* pixels) {
    Texture& t = textures[boundTexture];
    const unsigned char* p = static_cast<const unsigned char*>(pixels);
    t.width = width;
    t.height = height;
    t.pixels.assign(p, p + (size_t) width * height * 4);
}

void glGenFramebuffers(GLsizei n, GLuint* ids) {
    for (GLsizei i = 0; i < n; i++) framebuffers[ids[i] = nextId++] = 0;
}

void glDeleteFramebuffers(GLsizei n, const GLuint* ids) {
    for (GLsizei i = 0; i < n; i++) framebuffers.erase(ids[i]);
}

void glBindFramebuffer(GLenum, GLuint framebuffer) { boundFramebuffer = framebuffer; }

void glFramebufferTexture2D(GLenum, GLenum, GLenum, GLuint texture, GLint) {
    framebuffers[boundFramebuffer] = texture;
}

// Copies RGBA rows out of the attached texture; a region outside it is left unread.
void glReadPixels(GLint x, GLint y, GLsizei width, GLsizei height, GLenum, GLenum, void* pixels) {
    const Texture& t = textures[framebuffers[boundFramebuffer]];
    if (x + width > t.width || y + height > t.height) return;
    for (GLsizei row = 0; row < height; row++)
        memcpy(static_cast<unsigned char*>(pixels) + (size_t) row * width * 4,
               &t.pixels[((size_t) (y + row) * t.width + x) * 4], (size_t) width * 4);
}
