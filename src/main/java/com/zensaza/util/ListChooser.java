package com.zensaza.util;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
* JDialog containing a JList<br>
* This component allows to fast search a list content
*
**/
public class ListChooser extends JDialog implements KeyListener,MouseListener { 
    private Object currentValue;
    private String searchString ="";
    private long time ;
    private long timeBase=1000;
    private int selectedIndex=-1;
    private Object selectedObject;
    final JList jListvalues = new JList();
    private List data ;

/**
* Default constructor
*/
    public ListChooser() {
        initComboDialog();
    }

    private void initComboDialog() 
    {
        setModal(true);
        jListvalues.addKeyListener(this);
        jListvalues.addMouseListener(this);
        jListvalues.setPreferredSize(new Dimension(1000, 10000));
        JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setPreferredSize(new Dimension(200, 400));
        jScrollPane.setViewportView(jListvalues);
        getContentPane().add(jScrollPane);
        pack();
    }

   public Object choose( List data, String title, Point position) {
        // Uses the object last given to select(Object).
        return choose( data,   title,   position, this.selectedObject);
   }

/**
 * displays the dialog at the given position
 * @param data list of values to display
 * @param title popup title
 * @param position postion where to display the popup
 * @param selectedObject value to select initially, or null
 * @return selected item
 */
    public Object choose( List data, String title, Point position, Object selectedObject) {
        this.data=data;
        // Cleared so that closing the dialog any other way returns null.
        currentValue=null;
        setTitle(title);
        setLocation(position);
        jListvalues.setListData (new Vector(data));
        // Index set by select(int). The default -1 clears the selection.
        jListvalues.setSelectedIndex(selectedIndex);
        if (selectedObject!=null) jListvalues.setSelectedValue(selectedObject,true);
        jListvalues.scrollRectToVisible(new Rectangle(0,0,5,5));
        if (selectedObject!=null) jListvalues.setSelectedValue(selectedObject,true);
        // The dialog is modal, so this call blocks until Enter, Backspace or a double click hides
        // it.
        setVisible(true);
        return currentValue;
    }

    public void keyPressed(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode()==KeyEvent.VK_ENTER) {
            // Enter with nothing selected keeps the dialog open.
            if (jListvalues.getSelectedValue()!=null) {
                currentValue=jListvalues.getSelectedValue();
                setVisible(false);
            }
            else currentValue=null;
            return;
        }
        else if (keyEvent.getKeyCode()==KeyEvent.VK_BACK_SPACE) {
            setVisible(false);
            currentValue=null;
            return;
        }

        char keyChar = keyEvent.getKeyChar(); //Verifie si le caractere du keycode est dans la liste
        if (keyChar==KeyEvent.CHAR_UNDEFINED) return;
        long now =System.currentTimeMillis();
        // Keys typed within timeBase (1000 ms) of the previous one extend the search. "a" then "b"
        // 300 ms later searches "ab", while "b" after 1.5 s searches "b".
        if ((now -time )>timeBase ) {
            searchString =keyChar+"";
        }
        else
        searchString =searchString +keyChar;
        time = now;

       //pour tous les éléments de la liste depuis le début ...
        ListIterator iterator=data.listIterator();
        int i=0;
        while (iterator.hasNext()) {
                String val = iterator.next().toString();
                //Positionner la liste sur la chaine contenant la chaine de caractères saisie
                if (val.toLowerCase().indexOf(searchString.toLowerCase())==0) { // si la valeur commence par la chaine saisie
                    jListvalues.setSelectedIndex(i);
                    // Scrolls to the item after the match so that one more line shows, capped at
                    // the last index.
                    Point p=jListvalues.indexToLocation(Math.min(i+1,data.size()-1));
                    jListvalues.scrollRectToVisible(new Rectangle(p.x,p.y,150,10));
                    return;
                }//fin-if
            i++;
        }//fin-while
    }//fin-keyPressed

    public void keyReleased(KeyEvent param) {
    }

    public void keyTyped(KeyEvent param) {
    }

        public void mouseExited(final MouseEvent mouseEvent) 
        {
        }

        public void mouseReleased(final MouseEvent mouseEvent) {
        }

        public void mousePressed(final MouseEvent mouseEvent) {
        }

        public void mouseClicked(final MouseEvent mouseEvent) {
            if(mouseEvent.getClickCount() == 2) {
                // Selects the cell nearest the double click.
                int index = jListvalues.locationToIndex(mouseEvent.getPoint());
                jListvalues.setSelectedIndex(index);
                currentValue=jListvalues.getSelectedValue();
                setVisible(false);
            }
        }

        public void mouseEntered(final MouseEvent mouseEvent) {
         }

public void select(Object obj)
{
    selectedObject=obj;
}

public void select(int index)
{
    selectedIndex=index;
}

} //fin-ListChooser
