/*
 * Reads a menu description from a ByteReader: a flag bit, a title, a version, a subtitle, and a
 * list of items, each with a label, a flag byte and an optional URL. It then builds a panel with a
 * header block followed by one row per item. Items without a URL become plain labels. Items with a
 * URL become clickable rows whose event type carries the item index, and choosing one opens that
 * URL through an Android VIEW intent. readFrom must run before buildMenu, because buildMenu reads
 * the arrays that readState fills.
 */
package app.data;

import android.content.Intent;
import android.net.Uri;

import app.ui.BoxLayout;
import app.ui.Container;
import app.ui.Container2;
import app.ui.Button;
import app.ui.IconView;
import app.ui.Label;
import app.ui.LayoutParams;
import android.text.TextUtils;
import app.widget.TextMeasurer;

import mojo.Base;
import mojo.ByteReader;
import mojo.Platform;
import mojo.SpriteQuad;

import net.brinevio.flt.MainActivity;

public class MenuScreen extends BaseScreen
{
    /**
     * Set by readFrom to the menu most recently read.
     */
    public static MenuScreen instance;

    /**
     * Bit 0 comes from the first bit read in readState; when it is set, header and item rows use
     * horizontal mode 2 instead of 1.
     */
    public int flags;
    public String title;
    public String version;
    public String subtitle;
    public String[] labels;
    public String[] urls;
    /**
     * Per item, the low byte is the layout variant, where 0 picks the unindented frame, and bit
     * 0x100 keeps a URL item shown even when platform flag 14 is off.
     */
    public int[] itemFlags;

    @Override
    public void buildContent(Container2 content)
    {
        GameApp.instance.createView(content, this, 1);
    }

    @Override
    public final void buildMenu(Container2 content, Container panel)
    {
        int z = GameApp.accentColor;
        // The inset is textPadding percent of the screen width; for example, a width of 800 with
        // padding 5 gives 40.
        int inset = mojo.GameApp.width * GameApp.textPadding / 100;
        setPanelBounds(panel, z, inset, z, inset);
        panel.layout = new BoxLayout(GameApp.iconSize, 2);

        LayoutParams lp = new LayoutParams();
        lp.marginLeft = 0;
        lp.marginTop = 0;
        lp.marginRight = 0;
        lp.marginBottom = 0;
        lp.horizontalMode = (flags & 1) != 0 ? 2 : 1;
        // Same as lp but indented 12 on the left, used for items whose variant is non-zero.
        LayoutParams later = new LayoutParams();
        later.marginLeft = 12;
        later.marginTop = 0;
        later.marginRight = 0;
        later.marginBottom = 0;
        later.horizontalMode = lp.horizontalMode;
        LayoutParams labelFrame = getCachedFrame(1, 4);
        LayoutParams hintFrame = getCachedFrame(1, 3);

        TextMeasurer body = GameApp.fontBody;
        TextMeasurer heading = GameApp.fontTitle;
        TextMeasurer rowCode = GameApp.fontSmall;

        Button header = new Button();
        header.layout = new BoxLayout(0, 2);
        panel.add(header);
        Label titleLabel = newLabelButton(GameApp.iconOffset, this.title, heading, header, lp);
        titleLabel.alignment = 128;
        titleLabel.onBoundsChanged();

        newLabelButton(GameApp.cellHeight, this.subtitle, rowCode, header, lp);
        newLabelButton(GameApp.cellHeight, Base.NLS("Version") + " " + this.version, rowCode, header, lp);

        // Platform flag 14 enables link rows, and flag 3 additionally passes each listening link
        // row to pushItem.
        final boolean accel = Platform.isFlagSet(3);
        final boolean advanced = Platform.isFlagSet(14);
        SpriteQuad linkArrow = SpriteQuad.getPooled(GameApp.buttonWidth);
        for (int i = 0; i < labels.length; i++)
        {
            int mode = itemFlags[i];
            String url = urls[i];
            // link items are hidden when links are disabled, unless flag 0x100 forces them
            boolean accessible = url == null || advanced || (mode & 256) != 0;
            if (!accessible)
            {
                continue;
            }
            String label = labels[i];
            // Null or empty labels are skipped even when the item passes the accessibility check.
            if (TextUtils.isEmpty(label)) continue;
            int variant = mode & 255;
            LayoutParams layout = (variant == 0) ? lp : later;

            if (url == null)
            {
                newLabelButton(variant == 0 ? GameApp.itemStyle : GameApp.buttonStyle, label, body, panel, layout);
                continue;
            }

            Button row = new Button();
            row.layout = new BoxLayout(8, 1);
            row.anchor = layout;
            // low byte is the action, the item index sits above it
            row.eventType = 2 | (i << 8);
            panel.add(row);

            newLabelButton(GameApp.cellWidth, label, body, row, labelFrame);

            // Only rows with links enabled and a non-empty URL get the arrow icon and this screen
            // as listener; any other URL row shows only its label.
            if (advanced && url.length() != 0)
            {
                IconView linkIcon = new IconView();
                linkIcon.icon = linkArrow;
                linkIcon.index = GameApp.cellWidth;
                linkIcon.anchor = hintFrame;
                row.add(linkIcon);
                row.addListener(this);
                if (accel) pushItem(row);
            }
        }
    }

    @Override
    public void readFrom(ByteReader reader)
    {
        instance = this;
        this.hasMenu = true;
        readState(reader);
    }

    @Override
    public void onItemChosen(int evt)
    {
        switch (evt & 255)
        {
        case 1:
            close();
            break;
        case 2:
            // Event 2 is only assigned to rows built from a non-null URL, so this lookup finds a
            // URL.
            String url = urls[evt >> 8];
            playClick();
            MainActivity activity = Platform.activity;
            Uri uri = Uri.parse(url);
            // The generic VIEW action lets the system pick the app that handles the URI.
            Intent browse = new Intent("android.intent.action.VIEW");
            browse.setData(uri);
            Platform.activity.startActivity(browse);
        }
    }

    public final void readState(ByteReader reader)
    {
        // The expression reduces to the single bit read, 0 or 1, and ORing it in can set bit 0 of
        // flags but never clears it.
        this.flags |= (-((reader.readBits(1) << 1) >> 1 & 1) & 1);
        this.title = reader.readAsciiString();
        this.version = reader.readAsciiString();
        this.subtitle = reader.readAsciiString();
        // This count sizes all three arrays; items without a URL leave their urls entry null.
        int count = reader.readShort();
        this.labels = new String[count];
        this.urls = new String[count];
        this.itemFlags = new int[count];
        for (int i = 0; i < count; i++)
        {
            // These are two header bits read before the label, and the shift pair recovers them;
            // for example, bits 3 with variant byte 2 give itemFlags 258, and a URL is then read.
            int head = reader.readBits(2) << 1;
            String label = reader.readUtf8String();
            int variant = reader.readByte();
            int shift = head >> 1;
            // bit 0 forces the item visible, bit 1 means a URL follows
            this.itemFlags[i] = (variant | (-(shift & 1) & 256));
            // Labels are stored after passing through Base.NLS, so buildMenu shows the converted
            // text.
            this.labels[i] = Base.NLS(label);
            if ((shift >> 1 & 1) != 0)
            {
                this.urls[i] = reader.readAsciiString();
            }
        }
    }
}
