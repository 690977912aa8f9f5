/*
 * Set the title, message, types and options, call view, then read the selected option.
 */
package cft.isd.ui.view.api;

public interface MessageBoxView {
    void setTitle(String title);
    void setMessage(String message);
    void setMessageType(int type);
    void setOptionType(int type);
    void setOptions(Object[] options);
    void view();
    int getSelectedOption();
}
