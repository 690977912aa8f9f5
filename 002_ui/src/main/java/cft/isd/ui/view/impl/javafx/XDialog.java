/*
 * Shows a message in a borderless, always-on-top JavaFX window and blocks the caller until the
 * window is closed. The window is always built by createStage on the JavaFX thread. On that thread
 * Stage.showAndWait blocks directly. From any other thread the runtime is started if needed, the
 * stage is shown through Platform.runLater, and a latch released by the stage's hidden event holds
 * the calling thread. The title-bar close button and the OK button both just hide the stage, and
 * hiding is what ends the wait.
 */
package cft.isd.ui.view.impl.javafx;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.SkinEditor;
import cft.isd.ui.view.skin.SkinManager;
import cft.isd.ui.view.skin.SkinResourceBundle;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Undecorated JavaFX message window: a title bar in the skin colours with a close button, the
 * message shown as HTML, and an OK button.
 */
class XDialog {
    private static final int WIDTH = 420;
    private static final int HEIGHT = 220;

    /**
     * HTML text, loaded into the HtmlSceneFX panel when the stage is built.
     */
    private final String message;

    XDialog(String message) {
        this.message = message;
    }

    /**
     * Blocks until the window is closed. Off the JavaFX thread it starts the runtime if needed and
     * waits for the window there.
     */
    public void showAndWait() {
        if (Platform.isFxApplicationThread()) {
            createStage().showAndWait();
            return;
        }
        // Keeps the runtime alive after this window closes, so later windows can still open.
        Platform.setImplicitExit(false);
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running;
            // that case is treated like a successful start.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // the runtime is running already
        }
        CountDownLatch closed = new CountDownLatch(1);
        Platform.runLater(() -> {
            Stage stage = createStage();
            // Registered before show, so the latch is released whichever button hides the window.
            stage.setOnHidden(event -> closed.countDown());
            stage.show();
        });
        try {
            closed.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and sets the flag again for the caller; the window
            // is not hidden.
            Thread.currentThread().interrupt();
        }
    }

    private Stage createStage() {
        Stage stage = new Stage(StageStyle.UNDECORATED);
        stage.setAlwaysOnTop(true);
        String title = SksLanguage.getBundle().getString("SECURITY_COMPONENT");
        stage.setTitle(title);

        // titlebar
        Label titleLabel = new Label(title);
        titleLabel.setFont(new Font("Arial", 15));
        titleLabel.setTextFill(JavaFxUtil.hex2rgb(SkinManager.getTitleForeground(), SkinEditor.TITLE_FOREGROUND));
        Node close = SKSJDialogFX.createCloseButton(SkinResourceBundle.getImageURL("exit-bundle.png"));
        close.setOnMouseClicked(event -> stage.hide());
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox titlebar = new HBox(titleLabel, spacer, close);
        titlebar.setAlignment(Pos.CENTER_LEFT);
        titlebar.setPadding(new Insets(0, 8, 0, 8));
        titlebar.setMinHeight(42);
        titlebar.setBackground(new Background(new BackgroundFill(
                JavaFxUtil.hex2rgb(SkinManager.getTitleBackground(), SkinEditor.TITLE_BACKGROUND), null, null)));

        // message
        HtmlSceneFX htmlScene = new HtmlSceneFX(WIDTH, HEIGHT);
        htmlScene.loadContent(message);
        // Lets the HTML panel take all the height that the title bar and button row leave in the
        // fixed scene.
        VBox.setVgrow(htmlScene.getHtmlPanel(), Priority.ALWAYS);

        // buttons
        Node ok = SKSJDialogFX.createImageButton(SksLanguage.getBundle().getString("OK"), true);
        ok.setOnMouseClicked(event -> stage.hide());
        HBox buttons = new HBox(ok);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(8));

        VBox root = new VBox(titlebar, htmlScene.getHtmlPanel(), buttons);
        root.setStyle("-fx-border-color: #e2e2e2; -fx-border-width: 2; -fx-background-color: white");
        // The scene is 420 by 220; the stage is undecorated, so the border drawn by the root style
        // is the only frame.
        stage.setScene(new Scene(root, WIDTH, HEIGHT));
        return stage;
    }
}
