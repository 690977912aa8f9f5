/*
 * Opens a separate window-modal stage whose content comes from an FXML layout that uses this
 * object as its controller, and hides that window when the layout fires its utility action.
 */
package cft.isd.ui.view.impl.javafx;

import cft.isd.ui.view.skin.SkinResourceBundle;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class GeneralDialog extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception {
        FXMLLoader fxmlLoader = new FXMLLoader(SkinResourceBundle.class.getResource("ClientAreaUtility.fxml"));
        // Making this object the controller lets @FXML members such as the private
        // handleUtilityAction be bound from the layout.
        fxmlLoader.setController(this);
        Region root = fxmlLoader.load();

        Stage utilityStage = new Stage();
        utilityStage.setTitle("Stage Utility type demo");
        Scene scene = new Scene(root);
        utilityStage.setScene(scene);
        utilityStage.initModality(Modality.WINDOW_MODAL);
        utilityStage.sizeToScene();
        utilityStage.show();
    }

    @FXML
    private void handleUtilityAction(ActionEvent event) {
        System.out.println("handleUtilityAction");
        ((Node) (event.getSource())).getScene().getWindow().hide();
    }

    public void show() {
        // Application.launch may run only once per JVM, creates its own new instance of this class
        // rather than using this one, and returns only when the JavaFX runtime exits.
        launch();
    }

}
