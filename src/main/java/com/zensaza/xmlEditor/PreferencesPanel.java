/*
 * Shows a DocumentExplorer bound to the editor panel in a scroll pane, with cancel and save
 * buttons above it. loadConfigurationFile fills the explorer from a file path, and each button
 * asks for confirmation before telling the editor panel which way the preferences screen was left.
 */
package com.zensaza.xmlEditor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PreferencesPanel extends JPanel implements ActionListener {
	private DocumentExplorer	explorer;
	private EditorPanel         editorPanel;
	private JButton             jButtonOK = new JButton("save");
	private	JButton             jButtonCancel = new JButton("cancel");

	
	public PreferencesPanel(EditorPanel editorPanel) 
	{
		this.editorPanel=editorPanel;
        JScrollPane jScrollPaneExplorer = new JScrollPane();
		explorer=new DocumentExplorer(editorPanel);
		jScrollPaneExplorer.setViewportView(explorer);

		this.setLayout(new BorderLayout());
		this.add(jScrollPaneExplorer, BorderLayout.CENTER);
        JPanel jPanelButtons = new JPanel();
        jButtonOK    .addActionListener(this);
        jButtonCancel.addActionListener(this);
        jPanelButtons.add(jButtonCancel);
        jPanelButtons.add(jButtonOK);
        this.add(jPanelButtons,BorderLayout.NORTH);
        
	}

	   public void loadConfigurationFile(String confPath,boolean validate) throws Exception{
		     // File resolves a relative path against the working directory and toURI makes it
		     // absolute, so the explorer gets an absolute file URL; load errors propagate to the
		     // caller.
		     File f = new File(confPath);
		     URL url = f.toURI().toURL();
			 explorer.loadFile(url,validate);
	   }

	public void actionPerformed(ActionEvent actionEvent) {
		Object source=actionEvent.getSource();
		int ok;
		if ( source == jButtonCancel ){
			ok = JOptionPane.showConfirmDialog(this,"exit preferences without saving changes ?");
			// showConfirmDialog returns YES_OPTION for Yes, which equals OK_OPTION, so Yes passes;
			// No, Cancel and closing do not.
			if ( ok == JOptionPane.OK_OPTION ){
				editorPanel.executeAction("cancel preferences", null);
			}
		} else if ( source == jButtonOK ){
			ok = JOptionPane.showConfirmDialog(this,"save changes ");
			if ( ok == JOptionPane.OK_OPTION ){
				try {
					explorer.saveTree(null);
					editorPanel.setMessage("preferences saved", false);
				} catch (Exception e) {
					editorPanel.setMessage(e.toString(), true);
				}
				// Sent after the try block, so the editor panel leaves preferences whether or not
				// saveTree succeeded; a failure shows only as an error message.
				editorPanel.executeAction("save preferences", null);
			}
		}
		
	}
}
