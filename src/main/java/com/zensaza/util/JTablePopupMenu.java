package com.zensaza.util;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * JPopupMenu associée à un tableau permettant la modifiation du contenu du tableau. Des facilités de copier-coller sont proposées
 */
public class JTablePopupMenu extends JPopupMenu implements ActionManager, ClipboardOwner {
	/** gestionnaire d'actions */
	private Actions actions;
	/** tableau associé */
	private JTable jTable;
	/** modèle de données associé au tableau */
	private DefaultTableModel tableModel;
	/** ligne sélectionnée au dernier click de souris */
	private int currentRow;
	/** colonne sélectionnée au dernier click de souris */
	private int currentColumn;
	boolean cleanDataForImport;
	
	/** 
	 * constructeur contitue un JPopupMenu dynamique associé au tableau
	 * @param jTable table associée
	 * @param cleanDataForImport true si caractères spécieaux formattés pour SQL
	 */
	public JTablePopupMenu(JTable jTable, boolean cleanDataForImport) {
		this.jTable=jTable;
		this.cleanDataForImport=cleanDataForImport;
		
		actions = new Actions(this);
		
		actions.registerAction(this, "copy all");
		actions.registerAction(this, "copy selection");
		actions.registerAction(this, "paste");
		actions.registerAction(this, "clear all");
		actions.registerAction(this, "clear selection");
		addSeparator();
		actions.registerAction(this, "add row");
		actions.registerAction(this, "insert rows");
		actions.registerAction(this, "remove rows");
		actions.registerAction(this, "add column");
		actions.registerAction(this, "insert columns");
		actions.registerAction(this, "remove columns");
		addSeparator();
		actions.registerAction(this, "insertIds");
		actions.registerAction(this, "setColValue");
		actions.registerAction(this, "truncate String");
	}

	/** Gère les actions du menu */
	public boolean executeAction(String actionName, ActionEvent evt) {
		// The cast requires a DefaultTableModel. The model is fetched again on every action, so a
		// model swapped in after construction is still used.
		tableModel=(DefaultTableModel) jTable.getModel();		
		
		if (actionName.equals("copy all")) {
			//envoi tout le tableau dans le Buffer d'échange 
			StringBuffer sb = new StringBuffer();
			Object obj;
			for (int i = 0; i < tableModel.getRowCount(); i++) {
				for (int j = 0; j < tableModel.getColumnCount(); j++) {
					if ((obj = tableModel.getValueAt(i,j))!= null) {
						// Tabs and newlines inside a cell become spaces so they cannot break the
						// tab and newline grid that paste reads back. Every cell, the last one
						// included, is followed by a tab: the row ["a", null] gives "a\t\t\n".
						sb.append(obj.toString().replace('\t', ' ').replace('\n' , ' ') + "\t");
					}
					else sb.append('\t');
				}
				sb.append('\n');
			}
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			StringSelection selection = new StringSelection(sb.toString());
			clipboard.setContents(selection, this);
		}
		if (actionName.equals("copy selection")) {
			//envoi la sélection dans le Buffer d'échange 
			StringBuffer sb = new StringBuffer();
			int[] rows=jTable.getSelectedRows();
			int[] columns=jTable.getSelectedColumns();
			Object obj;
			for (int i = 0; i < rows.length; i++) {
				for (int j = 0; j < columns.length; j++) {
					if ((obj = jTable.getValueAt(rows[i],columns[j]))!= null) {
						sb.append(obj.toString().replace('\t', ' ').replace('\n' , ' ') + "\t");
					}
					else sb.append('\t');
				}
				sb.append('\n');
			}
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			StringSelection selection = new StringSelection(sb.toString());
			clipboard.setContents(selection, this);
		}

		
		if (actionName.equals("clear all")) {
			for (int i = 0; i < tableModel.getRowCount(); i++) {
				for (int j = 0; j < tableModel.getColumnCount(); j++) {
					tableModel.setValueAt(null, i,j);
				}
			}
		}
		if (actionName.equals("clear selection")) {
			int[] rows=jTable.getSelectedRows();
			int[] columns=jTable.getSelectedColumns();

			for (int i = 0; i < rows.length; i++) {
				for (int j = 0; j < columns.length; j++) {
							jTable.setValueAt(null, rows[i],columns[j]);
				}
			}
		}
			
		if (actionName.equals("paste")) {
			//récupère le contenu du presse-papier et l'écrit dans le tableau
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// Initialize string with the contents of the clipboard.
			Transferable content = clipboard.getContents(this);
			if (content == null) return false;
			try {
				String text = (String)content.getTransferData(DataFlavor.stringFlavor);				
				if (text != null) {
					// Pasting starts at the cell under the pointer when show(MouseEvent) last ran,
					// not at the table selection.
					int col=currentColumn;
					int row=currentRow;
					StringBuffer sb=new StringBuffer(text);
					StringBuffer word=new StringBuffer();
					char ch;
					// Quotes are doubled before lastIndex is taken, because the doubling makes the
					// text longer.
					if (cleanDataForImport) cleanDataForImport(sb); // remplace les ' par ''
					int lastIndex=sb.length()-1;
					for (int i=0;i<sb.length();i++) {
						ch=sb.charAt(i);
						// A newline writes the pending word only if its column exists. It then
						// goes back to the start column and appends an empty row if the next row
						// is past the end.
						if (ch=='\n') {
							if (col < tableModel.getColumnCount()) jTable.setValueAt(word.toString(), row, col);
							word.delete(0,word.length());
							col=currentColumn;
							row++; 
							if (row >= tableModel.getRowCount()) 
								tableModel.addRow(new Object[tableModel.getColumnCount()]);
						}
						else if (sb.charAt(i)=='\t') {
							jTable.setValueAt(word.toString(), row, col);
							word.delete(0,word.length());
							col++;
							// no column for the tab that ends a row, as copy writes it
							if (tableModel.getColumnCount() <= col && i < lastIndex && sb.charAt(i + 1) != '\n')
								 tableModel.addColumn("");
						}
						else if (ch=='\r'){//do nothing
						}
						else {
							word.append(ch);
							// Text with no final newline or tab still writes its last word here.
							// For example, "a\tb" pasted at (0,0) puts a in (0,0) and b in (0,1).
							if (i==lastIndex) {jTable.setValueAt(word.toString(), row, col);word.delete(0,word.length());}
						}
					}
					return false;
				}
				else return false;
			}
			catch (Exception e){
				e.printStackTrace();
				return false;
			}
		}
		if (actionName.equals("insertIds")) {
			//demande la valeur de départ
			String firstId=JOptionPane.showInputDialog(JTablePopupMenu.this, "enter first Id value");
			if ((firstId==null)) return false;
			// The entry must parse as an int.
			int id= Integer.parseInt(firstId);
			//construit le tableau avec les id incrémentés
			Object[] ids=new Object[tableModel.getRowCount()];
			// Ids are stored as strings, one per row. Starting at 5 with 3 rows gives "5", "6",
			// "7" in the new first column.
			for (int i=0;i<ids.length;i++) ids[i]=""+(id++);
			//et insère une colonne à la 1ere position
			insertColumn("new ID's",0,ids);
			return false;
		}	
////////////////////////////////////////////////////////////////////////////		

/////////////  Actions sur les lignes //////////////////////////////////

		if (actionName.equals("add row")) {
			tableModel.addRow(new Object[tableModel.getColumnCount()]);
			return false;
		}
		if (actionName.equals("insert rows")) {
			int[] rows=jTable.getSelectedRows();
			// Every new row goes in at the first selected index, so all of them end up above the
			// selection. An empty selection inserts nothing.
			for (int i=0;i<rows.length;i++)  tableModel.insertRow(rows[0],(Object[])null);
	    	return false;
		}

		if (actionName.equals("remove rows")) {
			int[] rows=jTable.getSelectedRows();
			// Rows are removed from the highest index down so each removal leaves the lower
			// indices still to be removed unchanged.
			for (int i=rows.length-1;i>=0;i--) tableModel.removeRow(rows[i]);
	    	return false;
		}
/////////////  Actions sur les colonnes //////////////////////////////////
		if (actionName.equals("add column")) {
			//demander le nom de la colonne
			String newColName=JOptionPane.showInputDialog(JTablePopupMenu.this, "new  column name");
			if (newColName==null) return false;
			//demande la valeur commune
			String newValue=JOptionPane.showInputDialog(JTablePopupMenu.this, "new  value for column "+newColName);
			if ((newValue==null)) return false;
			//construit le tableau de valeurs
			Object[] vals=new Object[tableModel.getRowCount()];
			for (int i=0;i<vals.length;i++) vals[i]=newValue;
			//et insère la colonne à la fin
			tableModel.addColumn(newColName,vals);
			return false;
		}
		if (actionName.equals("add column")) {
			//demander le nom de la colonne
			String newColName=JOptionPane.showInputDialog(JTablePopupMenu.this, "new  column name");
			if (newColName==null) return false;
			//demande la valeur commune
			String newValue=JOptionPane.showInputDialog(JTablePopupMenu.this, "new  value for column "+newColName);
			if ((newValue==null)) return false;
			//construit le tableau de valeurs
			Object[] vals=new Object[tableModel.getRowCount()];
			for (int i=0;i<vals.length;i++) vals[i]=newValue;
			//et insère la colonne à la fin
			tableModel.addColumn(newColName,vals);
			return false;
		}
		if (actionName.equals("insert columns")) {
			int[] cols=jTable.getSelectedColumns();
			// Each column is inserted at the same index, which pushes the earlier ones right. Two
			// selected columns give "col 1", "col 0".
			for (int i=0;i<cols.length;i++) insertColumn("col "+i,cols[0],null);
			return false;
		}
		//	supprimer les colonnes sélectionnées
		if (actionName.equals("remove columns")) {
			int[] cols=jTable.getSelectedColumns();
			// Columns are removed from the highest index down for the same reason as rows.
			for (int i=cols.length-1;i>=0;i--) removeColumn(cols[i]);
			return false;
		}

//////////  Transformations des champs de la colonne sélectionnée ////////////////////////////////////
		if (actionName.equals("setColValue")) {
			//renseigner tous les champs de cette colonne ave la méme valeur
			int col=jTable.convertColumnIndexToModel(jTable.getSelectedColumn());
			int rowCount=tableModel.getRowCount();
			//demande la valeur commune
			String newValue=JOptionPane.showInputDialog(JTablePopupMenu.this, "new  value for column "+tableModel.getColumnName(col));
			if (newValue==null) return false;
			for (int i=0;i<rowCount;i++) tableModel.setValueAt(newValue, i, col);
			return false;
		}

		if(actionName.equals("truncate String")) {
			//tronquer les chaînes trop longues de cette colonne
			int col=jTable.convertColumnIndexToModel(jTable.getSelectedColumn());
			int rowCount=tableModel.getRowCount();
			//demande la longueur maximale
			String maxLengthStr=JOptionPane.showInputDialog(JTablePopupMenu.this, "Strings  maximum length for column"+tableModel.getColumnName(col));
			if (maxLengthStr==null) return false;
			int maxLength=Integer.parseInt(maxLengthStr);
			String value;
			for (int i=0;i<rowCount;i++) 
				if(((value=(String) tableModel.getValueAt( i, col))!=null) && (value.length()>maxLength))
					tableModel.setValueAt(maxLength<3 ? value.substring(0,maxLength) : value.substring(0,maxLength-3)+"...", i, col);
			return false;
		}
		
		return false;
	}
	public void lostOwnership(Clipboard clipboard, Transferable contents) {}
	public void actionsEnable() {}

	/** écouteur de click de souris
	 * @param evt événement souris
	 */
	public void show(MouseEvent evt){
		// Records the cell under the pointer for paste. Either value is -1 when the click falls
		// outside the rows or columns.
		Point p = evt.getPoint();
		currentColumn=jTable.columnAtPoint(p);
		currentRow=jTable.rowAtPoint(p);
		show(evt.getComponent(), evt.getX(), evt.getY());
	} 

	/**
	 * remplace les caractères spéciaux par des caractères formatés pour SQL
	 * @param sb dont les caractères doivent être nettoyé
	 */
	private void cleanDataForImport(StringBuffer sb)
	{
		if (sb==null) return;
		char car;
		for (int i=0;i<sb.length();i++) {
			car=sb.charAt(i);
			// Each quote gains a single quote in front of it, and i skips past what was added.
			// "O'Hara" becomes "O''Hara", and a double quote becomes two single quotes followed by
			// the double quote.
			if (car=='\'') {sb.insert(i,'\'');i++;}
			else if (car=='"') {sb.insert(i,'\'');i++;sb.insert(i,'\'');i++;}
		}
	}
	
	/**
	 * insère une colonne dans le tableau
	 * @param colName nom de la colonne
	 * @param before position dans le tableau
	 * @param colData données
	 */
	private void insertColumn(String colName,int before,Object[] colData)
	{
		int cols=tableModel.getColumnCount();
		int rows=tableModel.getRowCount();
		Vector row;
		int dataLength=0;
		
		if (colData!=null)  dataLength=colData.length;
		//insertion des données dans le modèle
		Vector data=tableModel.getDataVector();
		// Cell vectors are changed in place. Rows beyond colData get null.
		for (int i=0; i<rows;i++) {
			row=(Vector) data.get(i);
			if (i<dataLength)  row.insertElementAt(colData[i],before);
			else row.insertElementAt(null,before);
		}
		//mettre à jour le nom de colonnes du modèle
		Vector colTitles=new Vector();
		// Names are read before the change, while getColumnCount still returns the old count.
		for (int i=0;i<cols;i++)
			colTitles.add(tableModel.getColumnName(i));
		colTitles.insertElementAt(colName,before);
		// setColumnIdentifiers resizes every row to the number of names, so the cells must be
		// inserted first or the rows would be padded at the end instead.
		tableModel.setColumnIdentifiers(colTitles);
	}

	/**
	 * supprime une colonne du tableau
	 * @param colIndex position de la colonne à supprimer
	 */
	private void removeColumn(int colIndex)
	{
		int cols=tableModel.getColumnCount();
		int rows=tableModel.getRowCount();

		//suppression des données dans le modèle
		Vector data=tableModel.getDataVector();
		Vector row;
		for (int i=0; i<rows;i++) {
			row=(Vector) data.get(i);
			 row.removeElementAt(colIndex);
		}
		//mettre à jour le nom de colonnes du modèle
		Vector colTitles=new Vector();
		for (int i=0;i<cols;i++)
			colTitles.add(tableModel.getColumnName(i));
		// As in insertColumn, the cells are removed before the names are reset, so each row
		// already matches the new name count.
		colTitles.removeElementAt(colIndex);
		tableModel.setColumnIdentifiers(colTitles);
	}
}
