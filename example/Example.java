/*
 * Loads the image named by the first argument, turns it a quarter turn and mirrors it horizontally
 * in place, converts it to an NV21 copy and that copy back to RGBA, then writes the result to the
 * second path and releases all three frames.
 */
import net.evnenex.facebetter.ImageFrame;

/**
 * 示例：读入图像，顺时针转四分之一圈，水平镜像，经 NV21 转回 RGBA，写出文件
 *
 * 用法：Example 输入图像 输出图像
 */
public class Example {
    public static void main(String[] args) {
        ImageFrame image = ImageFrame.createWithFile(args[0]);
        // createWithFile returns null for a file it cannot load, so the program stops before any
        // frame call.
        if (image == null) {
            System.err.println("Cannot load " + args[0]);
            System.exit(1);
        }
        System.out.println("Loaded " + image.getWidth() + "x" + image.getHeight() + ", " + image.getFormat());
        image.rotate(ImageFrame.Rotation.ROTATION_90);
        image.mirror("horizontal");

        ImageFrame nv21 = image.convert(ImageFrame.Format.NV21);
        System.out.println("NV21 planes: Y " + nv21.getDataY().capacity() + " bytes, VU "
                + nv21.getDataUV().capacity() + " bytes");
        ImageFrame rgba = nv21.convert(ImageFrame.Format.RGBA);
        System.out.println("toFile(" + args[1] + ") returned " + rgba.toFile(args[1]));

        image.release();
        nv21.release();
        rgba.release();
    }
}
