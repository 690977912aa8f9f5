/*
 * Builds and runs a modal, undecorated, always-on-top Swing dialog made of a custom title bar
 * above a content panel, and returns how it was closed. Setters only store fields that
 * createAndShow reads, so they take effect only when called before it; createAndShow runs
 * initComponents, initEvents and show in that order, since event wiring needs the dialog and title
 * bar that initComponents creates. show blocks while the dialog is visible; each close handler
 * sets returnStatus and disposes, and createAndShow then returns that status.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.SksDialog;
import cft.isd.ui.view.api.Validator;
import cft.isd.ui.view.skin.SkinResourceBundle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;

public class GeneralDialog implements SksDialog {

    /**
     * Must stay declared above title, whose initializer reads it; instance fields are initialized
     * in declaration order.
     */
    private String defaultTitle = SksLanguage.getBundle().getString("SECURITY_COMPONENT");
    private static final Image DIALOG_ICON = SkinResourceBundle.getImage("logo_IB.png");
    private static final ButtonImgBundle CLOSE_ICON = new ButtonImgBundle(SkinResourceBundle.getImage("exit-bundle.png"), 2);
    private static final Color BORDER_COLOR = new Color(0xe2e2e2);
    private static final int MIN_WIDTH = 350;
    private static final int MIN_HEIGHT = 100;

    // for override
    protected JDialog dialog;
    protected JDialog parent = null;
    protected String title = defaultTitle;
    /**
     * Requested dialog size; null means the packed preferred size is used and onResize does
     * nothing.
     */
    protected Dimension size = null;
    protected boolean hideCloseText = false;
    protected Image dialogIcon = DIALOG_ICON;
    protected Image titleIcon = null;
    protected ButtonImgBundle closeIconBundle = CLOSE_ICON;
    /**
     * Stays 0 unless onOk, onRetry, onCancel or onClose sets it.
     */
    protected int returnStatus = 0;

    /**
     * The default validator accepts everything, so onOk closes at once.
     */
    private Validator validator = () -> true;
    private String validationError;

    // setters for settings
    public void setParent(JDialog parent) {
        this.parent = parent;
    }

    public void setTitle(String title) {
        this.title = title != null ? title : defaultTitle;
    }

    public void hideCloseText(boolean hide) {
        this.hideCloseText = hide;
    }

    public void setSize(int width, int height) {
        this.size = new Dimension(width, height);
    }

    public void setPreferredSize() {
        this.size = null;
    }

    public void setDialogIcon(Image icon) {
        this.dialogIcon = icon != null ? icon : DIALOG_ICON;
    }

    public void setTitleIcon(Image icon) {
        this.titleIcon = icon;
    }

    public void setCloseIcon(ButtonImgBundle iconBundle) {
        this.closeIconBundle = iconBundle;
    }

    public JPanel getContentPanel() {
        return contentPanel;
    }

    public void setContentPanel(JPanel panel) {
        // Must be replaced before createAndShow, since initComponents places the current panel
        // into the layout.
        contentPanel = panel;
    }

    public int createAndShow() {
        initComponents();
        initEvents();
        show();
        return returnStatus;
    }

    public void setValidator(Validator validator) {
        if (validator == null) {
            throw new NullPointerException("Validator can't be null");
        } else {
            this.validator = validator;
        }
    }

    public void setValidationErrorMessage(String message) {
        this.validationError = message;
    }

    protected void dispose() {
        dialog.dispose();
    }

    protected void onOk() {
        // On failure the dialog stays open and returnStatus is untouched; the error dialog is
        // owned by this one and shows validationError, which is null unless set.
        if (validator.validate()) {
            returnStatus = ID_OK;
            dispose();
        } else {
            SksErrorMessageDialog errorDialog = new SksErrorMessageDialog(validationError);
            errorDialog.setParent(dialog);
            errorDialog.createAndShow();
        }
    }

    protected void onRetry() {
        returnStatus = ID_RETRY;
        dispose();
    }

    protected void onCancel() {
        returnStatus = ID_CANCEL;
        dispose();
    }

    protected void onClose() {
        returnStatus = ID_CLOSE;
        dispose();
    }

    private boolean stateFullSize = false;
    private boolean randomLocation;

    /**
     * Toggles between 90% by 95% of the screen and the stored size, then recenters; on a 1920 by
     * 1080 screen the enlarged size is 1728 by 1026.
     */
    protected void onResize() {
        if (size == null) {
            return;
        }
        if (!stateFullSize) {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            int width = (int) (screenSize.width * 0.9);
            int height = (int) (screenSize.height * 0.95);
            dialog.setSize(width, height);
            stateFullSize = true;
        } else {
            dialog.setSize(size);
            stateFullSize = false;
        }
        dialog.setLocationRelativeTo(null);
    }

    protected void initEvents() {
        // Window closing, Escape in the focused window and the title bar close handler all call
        // onClose, so each reports ID_CLOSE.
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.getRootPane().registerKeyboardAction(e -> onClose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onClose();
            }
        });

        // The dialog is undecorated, so dragging goes through the title bar panel instead of a
        // system frame.
        DialogDraggingListener.setDraggable(dialog, titlebarPanel);
        titlebarPanel.setCloseHandler(this::onClose);
        titlebarPanel.setResizeHandler(this::onResize);
    }

    protected TitlebarPanel titlebarPanel;
    protected JPanel contentPanel = new JPanel();

    protected void initComponents() {
        // swing dialog
        dialog = new JDialog(parent, /*modal=*/true);
        dialog.setAlwaysOnTop(true);
        dialog.setAutoRequestFocus(true);
        dialog.setUndecorated(true);

        // titlebar
        titlebarPanel = new TitlebarPanel();
        titlebarPanel.setTitleIcon(titleIcon);
        titlebarPanel.setCloseIconBundle(closeIconBundle);
        dialog.setIconImage(dialogIcon);
        dialog.setTitle(title);
        titlebarPanel.setTitle(title);
        titlebarPanel.hideCloseText(hideCloseText);


        JPanel mainPanel = new JPanel();
        mainPanel.setOpaque(true);
        mainPanel.setBorder(new LineBorder(BORDER_COLOR, 2, true));

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        // The title bar and content panel share the width and are stacked top to bottom inside the
        // bordered main panel, which fills the content pane.
        mainPanelLayout.setHorizontalGroup(
                mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(titlebarPanel)
                        .addComponent(contentPanel)
        );
        mainPanelLayout.setVerticalGroup(
                mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(
                                mainPanelLayout.createSequentialGroup()
                                        .addComponent(titlebarPanel)
                                        .addComponent(contentPanel)
                        )
        );


        GroupLayout layout = new GroupLayout(dialog.getContentPane());
        dialog.getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(mainPanel)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(mainPanel)
        );
    }

    private void resize() {
        // resize dialog
        dialog.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        //90% of screen size
        double maxScreenFraction = 0.9;
        // Dimension.setSize(double, double) rounds up: on a 1366 by 768 screen the maximum becomes
        // 1230 by 692, so a requested 750 by 864 ends as 750 by 692.
        screenSize.setSize(maxScreenFraction * screenSize.getWidth(), maxScreenFraction * screenSize.getHeight());
        dialog.setMaximumSize(screenSize);

        // if size is specified
        if (size != null) {
            Dimension newSize = new Dimension();
            newSize.setSize(Math.min(screenSize.getWidth(), size.getWidth()),
                    Math.min(screenSize.getHeight(), size.getHeight()));
            dialog.setPreferredSize(newSize);
            dialog.setSize(newSize);
        }
    }

    private void show() {
        // Packing first gives a natural size that resize may replace, and positioning comes after
        // both so centering uses the final size.
        dialog.pack();
        resize();
        if (randomLocation) {
            setRandomLocation();
        } else {
            dialog.setLocationRelativeTo(null);
        }
        dialog.setVisible(true);
    }

    public void setRandomLocation(boolean randomLocation) {
        this.randomLocation = randomLocation;
    }

    private void setRandomLocation() {
        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        // Each axis takes a quarter of the free space, or 0 if the dialog is larger than the
        // screen.
        int x = screenDim.getSize().width - dialog.getWidth();
        x = x > 0 ? x / 4 : 0;
        int y = screenDim.getSize().height - dialog.getHeight();
        y = y > 0 ? y / 4 : 0;
        // Multiplying by a random factor in [1, 3) places the edge between one and three quarters
        // of the free space; with 1200 free pixels x lands from 300 to 899.
        dialog.setLocation((int) (((Math.random() * (2)) + 1) * x), (int) (((Math.random() * (2)) + 1) * y));
    }
}
