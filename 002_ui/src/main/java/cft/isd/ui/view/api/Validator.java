package cft.isd.ui.view.api;

/**
 * Implement some password validation logic
 */
public interface Validator {
    /**
     * Returns true when the entered passwords pass the check.
     */
    boolean validate();
}
