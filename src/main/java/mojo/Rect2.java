/*
 * Integer box given by its top-left corner and size; equals compares all four fields, so two
 * distinct boxes with the same values are equal.
 */
package mojo;

public final class Rect2 extends Base {
    public int left;
    public int top;
    public int width;
    public int height;

    @Override
    public final boolean equals(Object object) {
        if(!(object instanceof Rect2)) {
            return false;
        }
        Rect2 other = (Rect2) object;
        return this == other
                || left == other.left
                && top == other.top
                && width == other.width
                && height == other.height;
    }
}
