/*
 * Builds JavaFX button nodes from sprite images that stack their visual states vertically, showing
 * one state at a time by binding the ImageView's viewport to the enclosing pane's hover and
 * pressed properties. The close button uses a two-row sprite; the text button uses a four-row
 * sprite chosen by an active flag, with a label whose color follows mouse events.
 */
package cft.isd.ui.view.impl.javafx;

import cft.isd.ui.view.skin.SkinResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class SKSJDialogFX
{

  public static Node createCloseButton(String url) {

    // иконки +крестик
      StackPane pane = new StackPane();
      // ImageView(String) loads the image synchronously, so its width and height are known on the
      // next lines.
      ImageView imageView = new ImageView(url);

      double w = imageView.getImage().getWidth();
      // Two rows: for a 40-pixel-tall sprite h is 20, normal covers y 0 to 20 and hover y 20 to
      // 40.
      double h = imageView.getImage().getHeight() / 2;

      Rectangle2D[] viewPorts = {
         new Rectangle2D(0,0,w,h),		// normal
         new Rectangle2D(0,h,w,h)		// hover
      };
      imageView.setViewport(viewPorts[0]);
      imageView.viewportProperty().bind(
          Bindings.when(pane.hoverProperty()).
          then(viewPorts[1]).
          otherwise(viewPorts[0])
      );

      pane.getChildren().add(imageView);
      return pane;
    }

    public static Node createImageButton(String text, boolean isActive) {

      String url = SkinResourceBundle.getImageURL(isActive ?
              "button_active-bundle.png" : "button_passive-bundle.png");

      StackPane pane = new StackPane();
      pane.setPrefWidth(110);
      pane.setPrefHeight(24);

      // the image holds four vertically stacked states
      ImageView imageView = new ImageView(url);

      double w = imageView.getImage().getWidth();
      // Only the top three of the four rows are used: for a 96-pixel sprite h is 24, normal starts
      // at y 0, pressed at 24 and hover at 48.
      double h = imageView.getImage().getHeight() / 4;

      Rectangle2D[] viewPorts = {
              new Rectangle2D(0, 2 * h, w, h),        // hover
              new Rectangle2D(0, h, w, h),        // pressed
              new Rectangle2D(0, 0, w, h)        // normal
      };
      imageView.setViewport(viewPorts[2]);
      // Pressed while hovered shows the pressed row, pressed after dragging off shows normal,
      // hovered alone shows hover, and otherwise normal.
      imageView.viewportProperty().bind(
              Bindings.when(pane.pressedProperty()).
                      then(Bindings.when(pane.hoverProperty()).
                              then(viewPorts[1]).
                              otherwise(viewPorts[2])).
                      otherwise(Bindings.when(pane.hoverProperty()).
                              then(viewPorts[0]).
                              otherwise(viewPorts[2]))
      );

      // text
      Label label = new Label(text);
      label.setFont(new Font("Tahoma", 12));
      label.setTextFill(Color.web(isActive ? "#FFFFFF" : "#029DD8"));
      label.setStyle("-fx-font-weight: bold");

      // connect text color with image
      pane.setOnMouseEntered(event -> label.setTextFill(Color.web("#FFFFFF")));
      // The text turns white whenever the sprite leaves its normal row; inactive buttons go back
      // to blue on exit, or on a release off the button.
      pane.setOnMousePressed(event -> label.setTextFill(Color.web("#FFFFFF")));
      pane.setOnMouseReleased(event -> label.setTextFill(Color.web(isActive || pane.isHover() ? "#FFFFFF" : "#029DD8")));
      pane.setOnMouseExited(event -> label.setTextFill(Color.web(isActive ? "#FFFFFF" : "#029DD8")));

      pane.getChildren().addAll(imageView, label);

      return pane;
  }

}
