/*
 * Turns plain text into a column of wrapped Lemur labels, one for each heading, bullet or
 * paragraph, styled through child element ids of the container's own id. populateContainer scans
 * the text line by line and gathers paragraph text in a buffer. addParagraph flushes that buffer
 * whenever a blank line, heading or bullet ends it, and once more at the end.
 */
package zenratia.client.ui;

import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

/**
 *  Lays out a small subset of markdown as Lemur labels: '#' headings
 *  (one to three), paragraphs (lines up to a blank line are joined)
 *  and bullet lists ('- ' or '* ' lines).  Other markup is shown as
 *  written.
 */
public class MarkdownUtil {

    /**
     * Font size multipliers for heading levels one to three, indexed by level minus one.
     */
    private static final float[] HEADING_SCALE = { 1.6f, 1.35f, 1.15f };

    public static Container createContainer( ElementId id ) {
        // Children stack along Y, one label per row.
        return new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Even), id);
    }

    /**
     *  Replaces the container's children with the text's labels, each
     *  wrapped at maxWidth.
     */
    public static void populateContainer( Container container, float maxWidth, String text ) {
        container.clearChildren();
        ElementId id = container.getElementId();
        StringBuilder para = new StringBuilder();
        for( String line : (text == null ? "" : text).split("\r?\n") ) {
            String trimmed = line.trim();
            int level = 0;
            while( level < trimmed.length() && trimmed.charAt(level) == '#' ) {
                level++;
            }
            // For example, '## Setup' has level 2 and becomes a heading at 1.35 times the font
            // size; '####' lines, and '#tag' with no space after the marks, fall through to
            // paragraph text.
            boolean heading = level > 0 && level <= HEADING_SCALE.length
                              && trimmed.length() > level && trimmed.charAt(level) == ' ';
            boolean bullet = trimmed.startsWith("- ") || trimmed.startsWith("* ");
            if( trimmed.isEmpty() || heading || bullet ) {
                // Flushing first keeps the gathered paragraph above the heading or bullet that
                // ends it.
                addParagraph(container, id, maxWidth, para);
            }
            if( heading ) {
                Label label = addLabel(container, id.child("heading"), maxWidth, trimmed.substring(level).trim());
                label.setFontSize(label.getFontSize() * HEADING_SCALE[level - 1]);
                label.setInsets(new Insets3f(8, 0, 4, 0));
            } else if( bullet ) {
                // Both markers are shown as '- '. The width is cut by the 20-unit left inset so
                // the bullet still wraps within maxWidth.
                Label label = addLabel(container, id.child("bullet"), maxWidth - 20, "- " + trimmed.substring(2).trim());
                label.setInsets(new Insets3f(0, 20, 0, 0));
            } else if( !trimmed.isEmpty() ) {
                para.append(para.length() == 0 ? "" : " ").append(trimmed);
            }
        }
        addParagraph(container, id, maxWidth, para);
    }

    private static void addParagraph( Container container, ElementId id, float maxWidth, StringBuilder para ) {
        if( para.length() == 0 ) {
            return;
        }
        Label label = addLabel(container, id.child("paragraph"), maxWidth, para.toString());
        label.setInsets(new Insets3f(2, 0, 4, 0));
        // Clearing the buffer lets the next paragraph start empty.
        para.setLength(0);
    }

    private static Label addLabel( Container container, ElementId id, float maxWidth, String text ) {
        Label label = container.addChild(new Label(text, id));
        label.setMaxWidth(maxWidth);
        return label;
    }
}
