package cft.isd.ui.view.api;

/**
 * Provides methods to setup elements of an interface, all necessary to keep user private key
 */
public interface AcceptPrivateKeyView {
    void setTitle(String text);

    void setAlertMessage(String text);

    /**
     * @param text defines hint for the password box
     */
    void setAcceptPasswordText(String text);

    /**
     * Initial and confirm texts apply to the elements that withInitialization makes visible.
     */
    void setInitialPasswordText(String text);

    void setConfirmPasswordText(String text);

    /**
     * Makes visible the additional initial and confirm password elements of the interface
     */
    void withInitialization();

    /**
     * Hides the accept password elements of the interface
     */
    void withoutAcceptPassword();

    /**
     * Passwords are char arrays, which callers can overwrite after use, unlike String.
     */
    char[] getPassword();

    char[] getInitialPassword();

    char[] getConfirmPassword();

    void setValidator(Validator validator);

    void setValidationErrorMessage(String text);

    /**
     * Runs local dialog
     */
    void show();
}
