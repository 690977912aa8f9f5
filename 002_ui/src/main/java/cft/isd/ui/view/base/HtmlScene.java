/*
 * Puts a JavaFX WebView inside a scroll pane and loads either a file or an HTML string into it.
 * Empty input or a failed load shows a red built-in page instead. createScene must run first: it
 * creates the WebEngine that both loadContent methods use, and before that they do nothing.
 */
package cft.isd.ui.view.base;

import java.io.File;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

@SuppressWarnings("Duplicates")
public abstract class HtmlScene {
    /**
     * Shown when the file is null or does not exist, or when the HTML string is null.
     */
    private static final String error_emptyDoc = "<html>" +
            "<body style='color: red; text-align: center; margin-top: 40px; font: bold 16px Consolas;'>" +
            "This is empty document!" +
            "</body>" +
            "</html>";

    /**
     * Shown when loading throws.
     */
    private static final String error_exception = "<html>" +
            "<body style='color: red; text-align: center; margin-top: 40px; font: bold 16px Consolas;'>" +
            "Failed to load document!" +
            "</body>" +
            "</html>";


    private WebEngine webEngine;

    public void loadContent(File file) {
        try {
            if (webEngine != null) {
                // A missing file gets the empty-document page and is never passed to the engine.
                if (file != null && file.exists()) {
                    // The URL is the file's URI, so spaces and separators are encoded.
                    webEngine.load(file.toURI().toString());
                } else {
                    webEngine.loadContent(error_emptyDoc, "text/html");
                }
            }
        } catch (Throwable ex) {
            // Only reached once webEngine is set, because the null check sits inside the try.
            webEngine.loadContent(error_exception, "text/html");
        }
    }

    public void loadContent(String html) {
        try {
            if (webEngine != null) {
                // Only null gets the empty-document page; an empty string is loaded as it is.
                webEngine.loadContent((html == null ? error_emptyDoc : html), "text/html");
            }
        } catch (Throwable ex) {
            webEngine.loadContent(error_exception, "text/html");
        }
    }

    protected final Region createScene() {
        WebView browser = new WebView();
        // The preferred size is far larger than any window, so the view takes all the space the
        // scroll pane gives it.
        browser.setPrefSize(10000, 10000);
        // Storing the engine here is what makes loadContent work. Calling createScene again
        // replaces it with the engine of the new view.
        webEngine = browser.getEngine();

        addChangeStateListener();

        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setStyle("-fx-background-color: white");
        scrollPane.setContent(browser);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);

        HBox root = new HBox();
        root.setPadding(new Insets(1, 1, 1, 1));
        root.setSpacing(5);
        root.setAlignment(Pos.TOP_LEFT);
        root.getChildren().add(scrollPane);
        return root;
    }


    private void addChangeStateListener() {
        webEngine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            switch (newState) {
                case SCHEDULED:
                    break;
                case RUNNING:
                    break;
                case SUCCEEDED:
                    break;
                case CANCELLED:
                    break;
                case FAILED:
                    break;
            }
        });
    }


}
