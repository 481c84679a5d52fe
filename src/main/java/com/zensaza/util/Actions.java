/*
 * Maps action names to Swing Actions and wires them into menus, toolbars, buttons and combo boxes.
 * Each Action holds only its name and an optional icon and passes every event to
 * ActionManager.executeAction with that name. registerAction creates the Action for an unseen name
 * and reuses it afterwards, so components registered under one name share one Action.
 */
package com.zensaza.util;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class Actions extends HashMap {
	ActionManager actionManager;
	
	
	
	
	
	/**
	 * One map shared by every plain JMenuItem registered with a key, so bindings accumulate across
	 * items.
	 */
	InputMap inputMap = new InputMap();
	
	
	
	
	
	public Actions(ActionManager actionManager) {
		this.actionManager = actionManager;
	}
	public Action addAction(String name) {
		return addAction(name,null);
	}
	/**
	 * Replaces any Action already stored under the name. The icon path goes through
	 * getClass().getResource, so it is relative to this object's class package unless it starts
	 * with a slash.
	 */
	public Action addAction(String name, String image) {
		Action action;
		final String actionName = name;
		if (image==null) {
			action = new AbstractAction(actionName) {
				public void actionPerformed(ActionEvent e) {
					actionManager.executeAction(actionName,e);
				}
			};
		} else {
			action = new AbstractAction(actionName,new ImageIcon(getClass().getResource(image))) {
				public void actionPerformed(ActionEvent e) {
					actionManager.executeAction(actionName,e);
				}
			};
		}
		put(name,action);
		return action;
	}
	public void registerAction(Object source,String actionName){
		registerAction(source,actionName,null,-1,-1);
	}
	public void registerAction(Object source,String actionName, String image){
		registerAction(source,actionName,image,-1,-1);
	}
	public void registerAction(Object source, String actionName, String image,int keyCode, int modifiers) {
		Action action = (Action) get(actionName);
		if (action==null) {
			action = addAction(actionName,image);
		}
		// JMenu is tested before JMenuItem because a JMenu is also a JMenuItem; the else-if chain
		// gives each source one branch.
		if (source instanceof JMenu) {
			JMenuItem menuItem = new JMenuItem(action);
			((JMenu)source).add(menuItem);
			// The accelerator is Ctrl plus keyCode whatever modifiers holds, and only for keyCode
			// above zero.
			if (keyCode>0) {
				menuItem.setAccelerator(KeyStroke.getKeyStroke(keyCode, KeyEvent.CTRL_MASK));
			}
		}		
		else if (source instanceof JPopupMenu) {
			JMenuItem menuItem = new JMenuItem(action);
			((JPopupMenu)source).add(menuItem);
			if (keyCode>0) {
				menuItem.setAccelerator(KeyStroke.getKeyStroke(keyCode, KeyEvent.CTRL_MASK));
			}
		}		
		
		else if (source instanceof JToolBar){
			((JToolBar)source).add(action);
		} else if (source instanceof JButton){
			((JButton)source).addActionListener(action);
		} else if (source instanceof JComboBox){
			((JComboBox)source).addActionListener(action);
		} else if (source instanceof JMenuItem){
			((JMenuItem)source).addActionListener(action);
			// Binds the key to the name in the shared InputMap and the name to the Action in the
			// item's ActionMap.
			if ((modifiers>-1) && (keyCode>-1)) {
				inputMap.put(KeyStroke.getKeyStroke(keyCode,modifiers),actionName);
				((JComponent)source).getActionMap().put(actionName, action);
				((JComponent)source).setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, inputMap);
			}
		}
	}
	public void setEnabled( String actionName,boolean enabled){
		Action action = (Action) get(actionName);
		if (action!=null) action.setEnabled(enabled);
	}
	/**
	 * Components built from an Action, like these menu items and toolbar buttons, follow its
	 * enabled state; listener-only registrations do not.
	 */
	public void setEnabledAll(boolean enabled){
		Iterator it = values().iterator();
		while (it.hasNext()) {
			Action action = (Action) it.next();
			if (action!=null) action.setEnabled(enabled);
		}
	}

}
