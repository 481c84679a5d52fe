package com.zensaza.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Runs code on the event thread, finds components, and answers option panes as their user would. */
public abstract class SwingTestSupport {

	/**
	 * Runs call on the event thread and rethrows its exception here. invokeAndWait cannot be
	 * called from the event thread itself.
	 */
	protected static <T> T onEdt(Callable<T> call) throws Exception {
		// One-element arrays, since the lambda can only capture effectively final variables.
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) throw failure[0];
		SwingUtilities.invokeAndWait(() -> {}); // let the events posted meanwhile run
		return (T) result[0];
	}

	/** the index-th component of that class under container, depth first */
	protected static Component find(Container container, Class type, int index) {
		List found = new ArrayList();
		collect(container, type, found);
		// Throws IndexOutOfBoundsException when fewer than index + 1 components match.
		return (Component) found.get(index);
	}

	protected static List collect(Container container, Class type, List found) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) found.add(child);
			if (child instanceof Container) collect((Container) child, type, found);
		}
		// A menu's items live in its popup menu, not among its own children.
		if (container instanceof JMenu) {
			collect(((JMenu) container).getPopupMenu(), type, found);
		}
		return found;
	}

	/** answers the next option pane that shows, on another thread, as its user would */
	protected static Thread answerDialog(Object input, Object value) {
		Thread thread = new Thread(() -> {
			// Polls every 50 ms, 200 times, so it gives up silently after about 10 seconds.
			for (int i = 0; i < 200; i++) {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing() && !collect(window, JOptionPane.class, new ArrayList()).isEmpty()) {
						JOptionPane pane = (JOptionPane) find(window, JOptionPane.class, 0);
						SwingUtilities.invokeLater(() -> {
							// The input goes in before the value, because setting the value closes
							// the pane and the dialog's caller then reads the input.
							if (input != null) pane.setInputValue(input);
							pane.setValue(value);
						});
						return;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		thread.start();
		return thread;
	}

}
