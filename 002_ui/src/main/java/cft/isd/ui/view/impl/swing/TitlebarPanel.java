/*
 * Draws a custom window title bar with a fixed height of 42 pixels: a title label on the left and,
 * on the right, a maximize/restore text, a close text and a close image button. The constructor
 * takes colors from the skin, builds and lays out the components, attaches mouse listeners and
 * hides the resize text; the owner then supplies the title, icon, colors, font and Action
 * handlers. Clicks on either close control call the close handler, and clicks on the resize text
 * flip its label and call the resize handler; an unset handler is skipped.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.Action;
import cft.isd.ui.view.api.SkinEditor;
import cft.isd.ui.view.skin.SkinManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TitlebarPanel extends JPanel {

    /**
     * Field initializers run before the constructor body, so these localized texts exist when
     * initComponents builds the labels; the " []" suffix is part of the text that onResize
     * compares.
     */
    private final String CLOSE_TEXT = SksLanguage.getBundle().getString("CLOSE");
    private final String MAXIMIZE_TEXT = SksLanguage.getBundle().getString("MAXIMIZE") + " []";
    private final String RESTORE_TEXT = SksLanguage.getBundle().getString("RESTORE") + " []";

    /**
     * Read from the skin in initSkin and applied once in initComponents; later setTitleBackground
     * and setTitleForeground calls override them.
     */
    private Color backgroundColor;
    private Color foregroundColor;

    /**
     * Either handler may stay null; onClose and onResize check before calling.
     */
    private Action closeHandler;
    private Action resizeHandler;

    // region components
    JLabel titleLabel;

    JLabel close;
    JLabel resize;
    /**
     * Created without an image; setCloseIconBundle supplies one later.
     */
    ImagedButton iconClose;

    // endregion

    public TitlebarPanel() {
        // Order matters: initComponents applies the colors initSkin reads, and initEvents attaches
        // listeners to labels that initComponents creates; these protected methods run during
        // construction, so overrides run before subclass fields are set.
        initSkin();
        initComponents();
        initEvents();
        hideResizeButton(true);
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public void setTitleIcon(Image icon) {
        // A null image clears the icon instead of wrapping null in an ImageIcon.
        titleLabel.setIcon(icon != null ? new ImageIcon(icon) : null);
    }

    public void hideCloseText(boolean hide){
        close.setVisible(!hide);
    }

    public void hideResizeButton(boolean hide) {
        resize.setVisible(!hide);
    }

    public void setCloseIconBundle(ButtonImgBundle bundle) {
        iconClose.setImage(bundle);
    }

    public void setTitleBackground(Color color) {
        // Only this panel is painted; closePanel is non-opaque, so the same background shows
        // behind the close controls.
        setBackground(color);
    }

    public void setTitleForeground(Color color) {
        // The panel and all three text labels are recolored; the image button is left as it is.
        setForeground(color);
        titleLabel.setForeground(color);
        close.setForeground(color);
        resize.setForeground(color);
    }

    public void setTitleFont(Font font) {
        titleLabel.setFont(font);
    }

    public void setCloseHandler(Action closeHandler) {
        this.closeHandler = closeHandler;
    }

    public void setResizeHandler(Action resizeHandler) {
        this.resizeHandler = resizeHandler;
    }

    protected void onClose() {
        if (closeHandler != null)
            closeHandler.execute();
    }

    protected void onResize() {
        // The label starts as MAXIMIZE_TEXT, so the first click shows RESTORE_TEXT and the next
        // click switches it back; the text flips even when no handler is set.
        if (resize.getText().equals(MAXIMIZE_TEXT)) {
            resize.setText(RESTORE_TEXT);
        } else {
            resize.setText(MAXIMIZE_TEXT);
        }
        // The handler runs after the label has changed, so it sees the state the label now offers
        // to undo.
        if (resizeHandler != null)
            resizeHandler.execute();
    }

    protected void initEvents() {
        close.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                onClose();
            }
        });
        resize.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                onResize();
            }
        });
        // The text and the image close control lead to the same onClose.
        iconClose.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                onClose();
            }
        });
    }

    protected void initSkin() {
        // The skin's hex value is converted together with the decoded SkinEditor default color as
        // the second argument.
        backgroundColor = SwingUtil.hex2rgb(SkinManager.getTitleBackground(), Color.decode(SkinEditor.TITLE_BACKGROUND));
        foregroundColor = SwingUtil.hex2rgb(SkinManager.getTitleForeground(), Color.decode(SkinEditor.TITLE_FOREGROUND));
    }
    
    protected void initComponents() {
        final int TITLEBAR_HEIGHT = 42;
        final int TITLEBAR_MAX_WIDTH = 1000;
        // Equal minimum and maximum heights pin the bar at 42 pixels while its width may grow up
        // to Short.MAX_VALUE.
        setMinimumSize(new Dimension(0, TITLEBAR_HEIGHT));
        setMaximumSize(new Dimension(Short.MAX_VALUE, TITLEBAR_HEIGHT));

        titleLabel = new JLabel();
        titleLabel.setFont(new Font("Arial", Font.PLAIN, 15));

        close = new JLabel(CLOSE_TEXT);
        close.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        resize = new JLabel(MAXIMIZE_TEXT);
        resize.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        iconClose = new ImagedButton(null);

        JPanel closePanel = new JPanel();
        closePanel.setOpaque(false);

        setTitleBackground(backgroundColor);
        setTitleForeground(foregroundColor);

        final int GAP_IconCloseBothSide = 8;
        final int GAP_preTitleText = 8;

        GroupLayout closeLayout = new GroupLayout(closePanel);
        closePanel.setLayout(closeLayout);
        // Two consecutive 8-pixel gaps leave 16 pixels between the resize and close texts, with 8
        // pixels on each side of the close image.
        closeLayout.setHorizontalGroup(closeLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
            .addGroup(closeLayout.createSequentialGroup()
                .addComponent(resize)
                .addGap(GAP_IconCloseBothSide)

                .addGap(GAP_IconCloseBothSide)
                .addComponent(close)
                .addGap(GAP_IconCloseBothSide)
                .addComponent(iconClose)
                .addGap(GAP_IconCloseBothSide)));

        closeLayout.setVerticalGroup(closeLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
            .addGroup(closeLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(resize)
                .addComponent(close)
                .addComponent(iconClose))
        );

        GroupLayout headerPanelLayout = new GroupLayout(this);
        setLayout(headerPanelLayout);
        // The title row and closePanel sit in one parallel group, so they overlap horizontally;
        // closePanel is aligned to the right edge, the title is capped at 1000 pixels, and the
        // 200-pixel trailing gap adds room for the controls to the title row's width.
        headerPanelLayout.setHorizontalGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(headerPanelLayout.createSequentialGroup()
                .addGap(GAP_preTitleText)
                .addComponent(titleLabel, 0, GroupLayout.PREFERRED_SIZE, TITLEBAR_MAX_WIDTH)
                .addGap(200))
            .addComponent(closePanel, GroupLayout.Alignment.TRAILING)
            .addGap(0, 0, Short.MAX_VALUE));

        // The gap with a maximum of TITLEBAR_HEIGHT sets the bar's height, and both the title and
        // the controls are centered within it.
        headerPanelLayout.setVerticalGroup(headerPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
            .addComponent(titleLabel)
            .addComponent(closePanel)
            .addGap(0, TITLEBAR_HEIGHT, TITLEBAR_HEIGHT));
    }
}
