/*
 * Serves as a drop-target listener: entering a drag accepts it as a move, and a drop asks the
 * transferable for its data in the string flavor. If that read fails with an I/O error or because
 * the string flavor is not offered, the stack trace and message go to standard error and the drop
 * is rejected.
 */
package com.zensaza.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;

public class DropListener implements DropTargetListener {

	public void dragOver(DropTargetDragEvent dropTargetDragEvent) {
		
	}

	public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent) {
	}

	public void dragEnter(DropTargetDragEvent event) {
		event.getDropTargetContext().getComponent();
		// Accepting with ACTION_MOVE tells the drag source that this target takes the data as a
		// move.
		event.acceptDrag(DnDConstants.ACTION_MOVE);
	}

	public void drop(DropTargetDropEvent event) {
		event.getDropTargetContext().getComponent();
		Transferable transferable = event.getTransferable();
		try {
			transferable.getTransferData(DataFlavor.stringFlavor);

		} catch (IOException exception) {
			exception.printStackTrace();
			System.err.println("Exception"
					+ exception.getMessage());
			event.rejectDrop();
		} catch (UnsupportedFlavorException ufException) {
			ufException.printStackTrace();
			System.err.println("Exception"
					+ ufException.getMessage());
			event.rejectDrop();
		}
	}

	public void dragExit(DropTargetEvent event) {
	}

}
