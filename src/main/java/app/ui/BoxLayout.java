/*
 * Sizes and positions a container's children one after another along one axis. Orientation 1 lays
 * them left to right and divides the width; any other value stacks them top to bottom and divides
 * the height. Both measure and arrange first call distributeWidths or distributeHeights, which
 * fill the childSizes array with each child's main-axis size, and then read that array by child
 * index. Each child's LayoutParams mode picks how its size is found. When arranged, every child
 * gets the full cross-axis extent.
 */
package app.ui;

import mojo.Rect2;

///
///  Linear layout along a horizontal or vertical axis; children get fixed,
///  percentage or weighted sizes along that axis.
///
public final class BoxLayout extends Layout {

    /**
     * One instance is shared by every BoxLayout and filled by each Layout.measureChild call, so a
     * caller must read its fields before the next measurement overwrites them.
     */
    public static final Rect2 scratchSize = new Rect2();
    public final int spacing;
    public int orientation = 1;
    /**
     * Main-axis size per child index, written by the distribute methods; it only grows, so entries
     * past childCount hold old values.
     */
    public int[] childSizes = new int[0];

    public BoxLayout(int spacing, int orientation) {
        this.spacing = spacing;
        this.orientation = orientation;
    }

    @Override
    public void measure(Container container, Rect2 out, int container_width, int container_height) {
        // In every measure here, out.left carries the width and out.top the height; an empty
        // container reports 0 by 0.
        if (container.childCount == 0) {
            out.left = 0;
            out.top = 0;
            return;
        }

        int axis = orientation;
        Rect2 child_size = scratchSize;

        if (axis == 1) {
            // There are childCount - 1 gaps, so 3 children with spacing 4 remove 8 pixels before
            // distributing and add them back to the total width.
            int total_spacing = spacing * (container.childCount - 1);
            int remaining_width = container_width - total_spacing;
            int total_width = distributeWidths(container, remaining_width, container_height) + total_spacing;

            int max_height = 0;
            for (int i = 0; i < container.childCount; i++) {
                // Each child is measured at the width it was just allotted, so a wrapping child
                // reports its height for that width; the tallest child sets the container height.
                Layout.measureChild(container.children[i], child_size, childSizes[i], container_height);
                max_height = Math.max(max_height, child_size.top);
            }

            out.left = total_width;
            out.top = max_height;
            return;
        }

        // Vertical case mirrors the horizontal one: heights are distributed and the widest child
        // sets the width.
        int total_spacing = spacing * (container.childCount - 1);
        int remaining_height = container_height - total_spacing;
        int total_height = distributeHeights(container, container_width, remaining_height) + total_spacing;

        int max_width = 0;
        for (int i = 0; i < container.childCount; i++) {
            Layout.measureChild(container.children[i], child_size, container_width, childSizes[i]);
            max_width = Math.max(max_width, child_size.left);
        }

        out.left = max_width;
        out.top = total_height;
    }

    @Override
    public void arrange(Container container) {
        if (container.childCount == 0) {
            return;
        }
        if (orientation == 1) {
            // Children start inside the container's own margins, offset from its position.
            int start_x = container.anchor.marginLeft + container.left;
            int start_y = container.anchor.marginTop + container.top;
            int available_height = container.height - container.anchor.marginTop - container.anchor.marginBottom;
            // Gaps are removed first, so percentages and weights share only the space left between
            // them.
            int available_width = container.width - container.anchor.marginLeft - container.anchor.marginRight - spacing * (container.childCount - 1);

            distributeWidths(container, available_width, available_height);

            for (int i = 0; i < container.childCount; i++) {
                int child_width = childSizes[i];
                Layout.arrangeChild(
                        container.children[i],
                        start_x,
                        start_y,
                        child_width,
                        available_height
                );
                // Each child begins where the previous one ended plus one gap.
                start_x += child_width + spacing;
            }

            return;
        }  else {
            int start_x = container.anchor.marginLeft + container.left;
            int start_y = container.anchor.marginTop + container.top;

            int available_width = container.width - container.anchor.marginLeft - container.anchor.marginRight;
            int available_height = container.height - container.anchor.marginTop - container.anchor.marginBottom - spacing * (container.childCount - 1);

            distributeHeights(container, available_width, available_height);

            for (int i = 0; i < container.childCount; i++) {
                int child_height = childSizes[i];
                Layout.arrangeChild(
                        container.children[i],
                        start_x,
                        start_y,
                        available_width,
                        child_height
                );
                start_y += child_height + spacing;
            }
        }
    }

    /**
     * Mode 0 takes anchor.width as a fixed size, mode 1 takes that percentage of available_width,
     * and mode 2 shares leftover space by weight, where weight 0 means "measure me". Example with
     * 300 available: fixed 50 and 20% (60) give 110; one weight-0 child measuring 40 brings it to
     * 150; weights 2 and 1 then split the remaining 150 into 100 and 50, and 300 is returned.
     */
    public final int distributeWidths(Container container, int available_width, int height_hint) {
        int child_count = container.childCount;

        // The array is replaced rather than resized, so earlier sizes are not carried over after
        // growth.
        if (childSizes.length < child_count) {
            childSizes = new int[child_count];
        }

        int total = 0;
        int fill_weight = 0;
        int fill_zeros = 0;

        for (int i = 0; i < child_count; i++) {
            LayoutParams anchor = container.children[i].anchor;
            int w_mode = anchor.widthMode;
            int w_val = anchor.width;

            // Any other mode value adds nothing to the total and leaves that child's entry
            // unchanged.
            switch (w_mode) {
                case 0: {
                    childSizes[i] = w_val;
                    total += w_val;
                    break;
                }
                case 2: {
                    fill_weight += w_val;
                    fill_zeros += w_val == 0 ? 1 : 0;
                    break;
                }
                case 1: {
                    // Integer division truncates: 333 * 20 / 100 gives 66.
                    int resolved = available_width * w_val / 100;
                    childSizes[i] = resolved;
                    total += resolved;
                    break;
                }
            }
        }

        // Weight-0 children split what fixed and percentage children left equally, but each is
        // measured against its running share minus what earlier ones used. With 200 left and two
        // such children, the share is 100; if the first measures 60, the second may take up to 200
        // - 60 = 140.
        if (fill_zeros > 0) {
            int zero_share = (available_width - total) / fill_zeros;
            int offset = 0;
            int next_boundary = zero_share;

            for (int i = 0; i < child_count; i++) {
                LayoutParams anchor = container.children[i].anchor;
                int w_mode = anchor.widthMode;
                int w_val = anchor.width;

                if (w_mode == 2 && w_val == 0) {
                    int[] sizes = childSizes;
                    int wrapped = next_boundary - offset;
                    Rect2 out = BoxLayout.scratchSize;
                    Layout.measureChild(container.children[i], out, wrapped, height_hint);
                    sizes[i] = out.left;
                    offset += childSizes[i];
                    next_boundary += zero_share;
                }
            }

            total += offset;
        }

        // Weighted children split whatever the other children left in proportion to weight;
        // integer division can leave a few pixels unassigned.
        if (fill_weight > 0) {
            int remaining = available_width - total;

            for (int i = 0; i < child_count; i++) {
                LayoutParams anchor = container.children[i].anchor;
                int w_mode = anchor.widthMode;
                int w_val = anchor.width;
                if (w_mode == 2 && w_val != 0) {
                    int resolved = remaining * w_val / fill_weight;
                    childSizes[i] = resolved;
                    total += resolved;
                }
            }
        }

        return total;
    }

    /**
     * Same three-pass rule as distributeWidths, applied to heights; weight-0 children are measured
     * at width_hint and store the measured out.top.
     */
    public final int distributeHeights(Container container, int width_hint, int available_height) {
        int child_count = container.childCount;

        if (childSizes.length < child_count) {
            childSizes = new int[child_count];
        }

        int total = 0;
        int fill_weight = 0;
        int fill_zeros = 0;

        for (int i = 0; i < child_count; i++) {
            LayoutParams anchor = container.children[i].anchor;
            int h_mode = anchor.heightMode;
            int h_val = anchor.height;

            switch (h_mode) {
                case 0: {
                    childSizes[i] = h_val;
                    total += h_val;
                    break;
                }
                case 2: {
                    fill_weight += h_val;
                    fill_zeros += h_val == 0 ? 1 : 0;
                    break;
                }
                case 1: {
                    int resolved = available_height * h_val / 100;
                    childSizes[i] = resolved;
                    total += resolved;
                    break;
                }
            }
        }

        if (fill_zeros > 0) {
            int zero_share = (available_height - total) / fill_zeros;
            int offset = 0;
            int next_boundary = zero_share;

            for (int i = 0; i < child_count; i++) {
                LayoutParams anchor = container.children[i].anchor;
                int h_mode = anchor.heightMode;
                int h_val = anchor.height;
                if (h_mode == 2 && h_val == 0) {
                    int[] sizes = childSizes;
                    int wrapped = next_boundary - offset;
                    Rect2 out = BoxLayout.scratchSize;
                    Layout.measureChild(container.children[i], out, width_hint, wrapped);
                    sizes[i] = out.top;
                    offset += childSizes[i];
                    next_boundary += zero_share;
                }
            }

            total += offset;
        }

        if (fill_weight > 0) {
            int remaining = available_height - total;

            for (int i = 0; i < child_count; i++) {
                LayoutParams anchor = container.children[i].anchor;
                int h_mode = anchor.heightMode;
                int h_val = anchor.height;
                if (h_mode == 2 && h_val != 0) {
                    int resolved = remaining * h_val / fill_weight;
                    childSizes[i] = resolved;
                    total += resolved;
                }
            }
        }

        return total;
    }
}
