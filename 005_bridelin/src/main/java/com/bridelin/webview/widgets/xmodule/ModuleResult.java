package com.bridelin.webview.widgets.xmodule;

import com.bridelin.common.api.BridelinException;
import com.bridelin.webview.BridelinAction;
import com.bridelin.webview.widgets.GenericDetailsWidget;

import org.json.JSONObject;

/**
 * Base of the actions that show a set of modules in a details widget: the page opens the
 * initial module and configures itself from getConfigJSON().
 */
public abstract class ModuleResult extends BridelinAction
{
    /**
     * @return the ID of the module shown first
     */
    public abstract String getInitialModule();

    /**
     * The widget the modules are shown in.
     */
    public abstract GenericDetailsWidget getDetailsWidget() throws BridelinException;

    /**
     * @return the configuration of the page
     */
    public abstract JSONObject getConfigJSON();
}
