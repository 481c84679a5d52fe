package com.zensaza.util;

import java.awt.Component;

import javax.swing.JFileChooser;

public class MyFileChooser extends JFileChooser {

	/**
	 * @param parent the dialog's parent
	 * @param title the dialog's title
	 * @param filters the file filters offered, the first one selected
	 * @return APPROVE_OPTION when a file was chosen
	 */
	public int showOpenDialog(Component parent, String title, FileFilterImpl[] filters) {
		setDialogTitle(title);
		resetChoosableFileFilters();
		for (int i = 0; i < filters.length; i++) {
			addChoosableFileFilter(filters[i]);
		}
		if (filters.length > 0) {
			setFileFilter(filters[0]);
		}
		return showOpenDialog(parent);
	}
}
