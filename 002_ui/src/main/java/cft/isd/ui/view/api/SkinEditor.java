package cft.isd.ui.view.api;

/**
 * Contains constants to set up skins
 */
public interface SkinEditor {
    /**
     * Default title colors as hex RGB strings.
     */
    String TITLE_BACKGROUND = "#ED1941";
    String TITLE_FOREGROUND = "#EFEFEF";
}
