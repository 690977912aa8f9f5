/*
 * Exposes the root region built by the base class's createScene as a JavaFX node, and passes both
 * loadContent variants straight to the base implementation.
 */
package cft.isd.ui.view.impl.javafx;

import cft.isd.ui.view.base.HtmlScene;

import java.io.File;

import javafx.scene.Node;
import javafx.scene.layout.Region;

class HtmlSceneFX extends HtmlScene {

    private Region root;

    public HtmlSceneFX(int width, int height) {
        root = createScene();
    }

    public Node getHtmlPanel() {
        return root;
    }

    @Override
    public void loadContent(File file) {
        super.loadContent(file);
    }

    @Override
    public void loadContent(String htmlText) {
        super.loadContent(htmlText);
    }
}
