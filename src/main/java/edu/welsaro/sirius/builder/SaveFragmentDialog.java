/*
 * Builds a non-modal dialog that gathers what is needed to save a structure as a custom fragment:
 * one picked object, up to five picked attachment atoms and a typed name. Picks arrive through
 * processPick, which uses currentField as a cursor to decide whether a pick replaces the object or
 * fills the next attachment slot, moving from the object through attach1 to attach5 and back to
 * the object. OK, or Enter in the name field, runs process, which checks the collected state on a
 * background thread and hands the component, the name and the attachments array to the viewer's
 * saveCustomFragment. The Manager's display-dialog flag is set on construction and cleared on the
 * cancel, close, error and save paths.
 */
package edu.welsaro.sirius.builder;

import edu.welsaro.mbt.Atom;
import edu.welsaro.mbt.StructureComponent;
import edu.welsaro.sirius.dialogs.DialogConstants;
import edu.welsaro.sirius.dialogs.DisplayDialog;
import edu.welsaro.sirius.util.DialogLayout;
import edu.welsaro.sirius.util.Manager;
import edu.welsaro.sirius.viewers.StructureViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class SaveFragmentDialog extends JDialog implements DisplayDialog
   {
   private JFrame         parentFrame;
   private Manager        parent;
   private StructureViewer sv;
   private StructureComponent structureComponent;
   private DisplayDialog  itself;
   
   private Container      contentPane;
   private JPanel         base            = new JPanel();
   private JPanel         topPanel        = new JPanel();
   private JPanel         namePanel       = new JPanel();
   private JPanel         attachPanel     = new JPanel();
   
   private Border         emptyBorder     = null;
   private TitledBorder   titledBorder    = null;
   private Border         compoundBorder  = null;
   
   private JTextField     objectField     = new JTextField(50);
   private JLabel         objectLabel     = new JLabel("Pick the object in display:");
   private JTextField     nameField       = new JTextField(70);
   private JLabel         nameLabel       = new JLabel("Enter fragment name:");
   private JTextField     attach1         = new JTextField(50);
   private JTextField     attach2         = new JTextField(50);
   private JTextField     attach3         = new JTextField(50);
   private JTextField     attach4         = new JTextField(50);
   private JTextField     attach5         = new JTextField(50);
   /**
    * One slot per attachment field, attach1 to slot 0 through attach5 to slot 4; processPick
    * writes a slot only with a non-null atom of element 1, and nothing here clears a slot, so
    * earlier picks stay until a later pick overwrites them.
    */
   private StructureComponent [] attachments = new StructureComponent[5];
   /**
    * Cursor naming the field the next pick fills; it starts on objectField, and processPick moves
    * it one field on per accepted pick, wrapping from attach5 back to objectField.
    */
   private JTextField     currentField    = objectField;
   
   private JLabel         attachLabel1    = new JLabel("First attachment point:");
   private JLabel         attachLabel2    = new JLabel("Second attachment point:");
   private JLabel         attachLabel3    = new JLabel("Third attachment point:");
   private JLabel         attachLabel4    = new JLabel("Fourth attachment point:");
   private JLabel         attachLabel5    = new JLabel("Fifth attachment point:");
   
   private JButton        okButton        = new JButton("OK");
   private JButton        cancelButton    = new JButton("Cancel");
   
   public SaveFragmentDialog(JFrame f, Manager p, StructureViewer s)
      {
      super(f,  " Save custom fragment ", false);
      parentFrame = f;
      parent = p;
      sv = s;
      
      // Indicate to the Manager that this dialog is up.
      //
      parent.setDisplayDialogStatus(true);
      itself = this;
      
      // Get the content pane and set its layout
      //
      contentPane = getContentPane();
      // With a null layout nothing is positioned automatically, so each child below is placed by
      // its own setBounds call; inside base the panels stack as top 5 to 60, attachments 60 to 230
      // and name 230 to 285, within base's 290 height.
      contentPane.setLayout(null);
      
      // Layout base
      //
      base.setPreferredSize(new Dimension(300, 290));
      base.setBorder(new BevelBorder(BevelBorder.RAISED));
      base.setLocation(new Point(5, 5));
      base.setBounds(5, 5, 300, 290);
      base.setLayout(null);
      
      // Layout topPanel
      //
      topPanel.setPreferredSize(new Dimension(290, 55));
      topPanel.setLocation(new Point(5, 5));
      topPanel.setBounds(5, 5, 290, 55);
      topPanel.setLayout(null);
      //
      emptyBorder = BorderFactory.createEmptyBorder(0,0,0,0);
      titledBorder = BorderFactory.createTitledBorder(new EtchedBorder(),
                                                      " Object to save as a fragment ");
      titledBorder.setTitleColor(Color.black);
      titledBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 11));
      compoundBorder = BorderFactory.createCompoundBorder(emptyBorder,
                                                          titledBorder);
      topPanel.setBorder(compoundBorder);
      //
      objectLabel.setPreferredSize(new Dimension(150, 20));
      objectLabel.setLocation(new Point(15, 20));
      objectLabel.setBounds(15, 20, 150, 20);
      //
      objectField.setPreferredSize(new Dimension(100, 20));
      objectField.setLocation(new Point(170, 20));
      objectField.setBounds(170, 20, 100, 20);
      // Pressing Enter in the object field makes it current again, so the next pick replaces the
      // stored object instead of filling an attachment slot.
      objectField.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent e)
            {
            objectField.requestFocus();
            currentField = objectField;
            }
         });
      topPanel.add(objectLabel);
      topPanel.add(objectField);
      base.add(topPanel);
      
      // Layout namePanel
      //
      namePanel.setPreferredSize(new Dimension(290, 55));
      namePanel.setLocation(new Point(5, 230));
      namePanel.setBounds(5, 230, 290, 55);
      namePanel.setLayout(null);
      //
      emptyBorder = BorderFactory.createEmptyBorder(0,0,0,0);
      titledBorder = BorderFactory.createTitledBorder(new EtchedBorder(),
                                                      " Name of the new fragment ");
      titledBorder.setTitleColor(Color.black);
      titledBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 11));
      compoundBorder = BorderFactory.createCompoundBorder(emptyBorder,
                                                          titledBorder);
      namePanel.setBorder(compoundBorder);
      //
      nameLabel.setPreferredSize(new Dimension(130, 20));
      nameLabel.setLocation(new Point(15, 20));
      nameLabel.setBounds(15, 20, 130, 20);
      //
      nameField.setPreferredSize(new Dimension(120, 20));
      nameField.setLocation(new Point(120, 20));
      nameField.setBounds(150, 20, 120, 20);
      // Enter submits exactly as OK does, and Escape closes the dialog the same way Cancel does,
      // clearing the Manager's flag before dispose.
      nameField.addKeyListener(new KeyAdapter() 
         {
         public void keyPressed(KeyEvent e) 
            {
            if (e.getKeyCode() == KeyEvent.VK_ENTER)
               {
               process();
               }
            else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
               {
               setVisible(false);
               parent.setDisplayDialogStatus(false);
               dispose();
               }
            }
         });
      namePanel.add(nameLabel);
      namePanel.add(nameField);
      base.add(namePanel);
      
      // Layout attachmentPanel 
      //
      JPanel attachmentPanel = new JPanel();
      attachmentPanel.setPreferredSize(new Dimension(290, 170));
      attachmentPanel.setBounds(5, 60, 290, 170);
      attachmentPanel.setLayout(new BorderLayout());
      
      emptyBorder = BorderFactory.createEmptyBorder(0,0,0,0);
      titledBorder = BorderFactory.createTitledBorder(new EtchedBorder(),
                                                      " Alternative attachment points ");
      titledBorder.setTitleColor(Color.black);
      titledBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 11));
      compoundBorder = BorderFactory.createCompoundBorder(emptyBorder,
                                                          titledBorder);
      attachmentPanel.setBorder(compoundBorder);
      
      // Layout the innerPanel  
      //
      JPanel innerPanel = new JPanel();
      innerPanel.setPreferredSize(new Dimension(290, 170));
      innerPanel.setLocation(new Point(5, 2));
      innerPanel.setBounds(5, 120, 290, 170);
      innerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      innerPanel.setLayout(new DialogLayout());
      // Labels and fields go in as label, field pairs in attachment order, first through fifth.
      innerPanel.add(attachLabel1);
      innerPanel.add(attach1);
      innerPanel.add(attachLabel2);
      innerPanel.add(attach2);
      innerPanel.add(attachLabel3);
      innerPanel.add(attach3);
      innerPanel.add(attachLabel4);
      innerPanel.add(attach4);
      innerPanel.add(attachLabel5);
      innerPanel.add(attach5);
      
      attachmentPanel.add(innerPanel, BorderLayout.CENTER);
      
      base.add(attachmentPanel);
      
      // Layout OK button
      //
      okButton.setPreferredSize(new Dimension(80, 25));
      // The buttons sit on the content pane below base, which ends at y 295 (5 plus 290), leaving
      // a 10 pixel gap above them.
      okButton.setLocation(new Point(65, 305));
      okButton.setBounds(65, 305, 80, 25);
      okButton.setVisible(true);
      okButton.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ae)
            {
            process();
            }
         });
      
      // Layout Cancel button
      //
      cancelButton.setPreferredSize(new Dimension(80, 25));
      cancelButton.setLocation(new Point(160, 305));
      cancelButton.setBounds(160, 305, 80, 25);
      cancelButton.setVisible(true);
      cancelButton.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ae)
            {
            setVisible(false);
            parent.setDisplayDialogStatus(false);
            dispose();
            }
         });

      // Place stuff on the content pane
      //
      contentPane.add(base);
      contentPane.add(okButton);
      contentPane.add(cancelButton);
     
      // A window listener for the close button on the window itself
      //
      addWindowListener(new WindowAdapter()
         {
         public void windowClosing(WindowEvent e)
            {
            setVisible(false);
            parent.setDisplayDialogStatus(false);
            dispose();
            }
         // Whenever the dialog loses activation it is pulled back to the front, so this non-modal
         // dialog stays visible while focus moves to other windows.
         public void windowDeactivated(WindowEvent e)
            {
            toFront();
            }
         });
      
      setSize(315, 370);
      
      // Place on screen
      //
      if (parentFrame == null)
         {
         setBounds(0, 0, getSize().width, getSize().height);
         }
      else
         {
         Dimension size = getSize();
         int x = 5 + DialogConstants.toolbarWidth;
         int y = DialogConstants.level;
         setBounds(x + parentFrame.getX(), y + parentFrame.getY(), size.width, size.height);
         }
      setResizable(false);
      setVisible(true);
      
      }
   
    /**
     * Validates and saves on a new thread, then disposes the dialog at once from the caller, so
     * the dialog closes before the outcome is known; a failing check reports through the Manager
     * and calls cleanup, and success clears the Manager's flag before calling saveCustomFragment.
     */
    private void process()
       {
       Thread runner = new Thread()
          {
          public void run()
             {
             // Both a non-empty object label and a component stored from a pick are required; a
             // label typed into the field without a pick falls to the Nothing selected branch.
             if (objectField.getText().length() != 0 && structureComponent != null)
                {
                if (structureComponent == null)
                   {
                   Object object = sv.labelToObject(objectField.getText());
                   if (object == null)
                      {
                      parent.displayErrorMessage("Entered label does not define a structure. Please define the target and try again");
                      cleanup();
                      return;
                      }
                   }
                // Any single filled slot is enough; for example, only attachments[0] set, with the
                // other four null, passes.
                boolean pass = false;
                for(int i = 0; i < attachments.length; i++)
                   {
                   if (attachments[i] != null)
                      {
                      pass = true;
                      break;
                      }
                   }
                if (!pass)
                   {
                   parent.displayErrorMessage("At least one attachment atom must be specified.");
                   cleanup();
                   return;
                   }
                parent.setDisplayDialogStatus(false);
                // The whole five-slot array is passed, including null slots for fields left empty,
                // and the name is passed as typed with no check, so it may be empty.
                sv.saveCustomFragment(structureComponent, nameField.getText(), attachments);
                }
             else
                {
                parent.displayErrorMessage("Nothing selected. Please define the structure and try again");
                cleanup();
                return;
                }
             }  
          };
      runner.start();
      dispose();
      }
   
   /**
    * Shared failure path: hide the dialog, clear the Manager's flag, then release the window, in
    * the same order the cancel and close handlers use.
    */
   private void cleanup()
      {
      setVisible(false);
      parent.setDisplayDialogStatus(false);
      dispose();
      }
   
   /**
    * Routes one pick by currentField. Example: with the cursor on objectField, a pick sets the
    * object and moves to attach1; the next pick, if a hydrogen atom, fills attach1 and slot 0 and
    * moves to attach2; after attach5 the cursor returns to objectField. A non-hydrogen pick in any
    * attachment field closes the whole dialog with an error instead of only refusing that pick.
    */
   public void processPick(String data, StructureComponent structureComponent)
      {
      // An empty label skips the routing entirely, leaving the cursor and the slots unchanged.
      if (data.length() > 0 )
         {
         // Only a pick made while the object field is current replaces the stored component; the
         // attachment picks go to their own slots.
         if (currentField == objectField)
            {
            this.structureComponent = structureComponent;
            objectField.setText(data);
            // After the object the cursor moves to the first attachment field, so the next pick is
            // treated as an attachment.
            currentField = attach1;
            attach1.requestFocus();
            }       
         else if (currentField == attach1)
            {
            // A pick that is not an atom, or an atom other than element 1, is refused as not
            // hydrogen.
            Atom a = structureComponent instanceof Atom ? (Atom)structureComponent : null;
            if (a == null || a.element != 1)
               {
               // cleanup runs before the message, so the dialog is already closed when the error
               // appears and the pick cannot be retried in this dialog.
               cleanup();
               parent.displayErrorMessage("Attachment points must be hydrogen atoms");
               return;
               }
            attach1.setText(data);
            attachments[0] = structureComponent;
            currentField = attach2;
            }
         else if (currentField == attach2)
            {
            // Same hydrogen check as for attach1; this branch and each later one fill the next
            // slot and move both the cursor and the keyboard focus one field on.
            Atom a = structureComponent instanceof Atom ? (Atom)structureComponent : null;
            if (a == null || a.element != 1)
               {
               cleanup();
               parent.displayErrorMessage("Attachment points must be hydrogen atoms");
               return;
               }
            attach2.setText(data);
            attachments[1] = structureComponent;
            currentField = attach3;
            attach3.requestFocus();
            }
         else if (currentField == attach3)
            {
            Atom a = structureComponent instanceof Atom ? (Atom)structureComponent : null;
            if (a == null || a.element != 1)
               {
               cleanup();
               parent.displayErrorMessage("Attachment points must be hydrogen atoms");
               return;
               }
            attach3.setText(data);
            attachments[2] = structureComponent;
            currentField = attach4;
            attach4.requestFocus();
            }
         else if (currentField == attach4)
            {
            Atom a = structureComponent instanceof Atom ? (Atom)structureComponent : null;
            if (a == null || a.element != 1)
               {
               cleanup();
               parent.displayErrorMessage("Attachment points must be hydrogen atoms");
               return;
               }
            attach4.setText(data);
            attachments[3] = structureComponent;
            currentField = attach5;
            attach5.requestFocus();
            }
         else if (currentField == attach5)
            {
            Atom a = structureComponent instanceof Atom ? (Atom)structureComponent : null;
            if (a == null || a.element != 1)
               {
               cleanup();
               parent.displayErrorMessage("Attachment points must be hydrogen atoms");
               return;
               }
            attach5.setText(data);
            attachments[4] = structureComponent;
            // The fifth attachment wraps the cursor back to the object field, so a further pick
            // replaces the object while all five slots keep their values.
            currentField = objectField;
            objectField.requestFocus();
            }
         }
      // Here structureComponent is the parameter, not the field; a pick carrying no component
      // clears the stored object and its label. The attachment branches never reach this with
      // null, since they return when no atom is given.
      if (structureComponent == null)
         {
         this.structureComponent = null;
         objectField.setText("");
         }
      }
   }
