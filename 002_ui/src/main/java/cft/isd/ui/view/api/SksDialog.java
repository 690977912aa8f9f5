/*
 * Integer codes for message box buttons, icons and result IDs.
 */
package cft.isd.ui.view.api;

/**
 * Contains constants to describe local dialogs
 */
public interface SksDialog {
    int MB_OK = 0;
    int MB_OK_CANCEL = 1;
    int MB_RETRY_CANCEL = 5;

    int MB_ICON_NO = 0;
    int MB_ICON_QUESTION = 32;
    int MB_ICON_EXCLAMATION = 48;
    /**
     * Same value as MB_ICON_EXCLAMATION, so the two icons cannot be told apart.
     */
    int MB_ICON_WARNING = 48;
    int MB_ICON_INFORMATION = 64;

    int ID_ERR = 0;
    int ID_OK = 1;
    int ID_CANCEL = 2;
    int ID_RETRY = 4;
    int ID_CLOSE = 8;
}
