package net.evnenex.facebetter;

/**
 * 2D 点坐标类
 */
public class Point2d {
    /**
     * X 坐标
     */
    public float x;

    /**
     * Y 坐标
     */
    public float y;

    /**
     * 构造函数
     */
    public Point2d() {
        // Delegates to the two-argument constructor, so a default point sits at the origin (0, 0).
        this(0, 0);
    }

    /**
     * 构造函数
     *
     * @param x X 坐标
     * @param y Y 坐标
     */
    public Point2d(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
