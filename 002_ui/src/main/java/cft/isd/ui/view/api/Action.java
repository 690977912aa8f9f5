/*
 * Single-method callback that runs some work when it is called.
 */
package cft.isd.ui.view.api;

public interface Action {

    void execute();

}
