/*
 * Contract for running named actions with their event and refreshing which actions are enabled.
 */
package com.zensaza.util;

import java.awt.event.ActionEvent;

public interface ActionManager {
	public boolean executeAction(String actionName,ActionEvent e);
    public void actionsEnable();
}
