/*
 * Shows a small window where the user describes a problem, with Cancel and Send buttons. Send
 * flattens the text onto one line and writes it to the application log through DJJFrame.log,
 * prefixed with "PROBLEM: ". Both Send and Cancel close the window. With the no-argument
 * constructor, Send stays disabled until a key release finds text in the area. With the text
 * constructor, the area is prefilled and Send starts enabled. Both constructors build the controls
 * and show the window themselves.
 */
package dj;

public class ReportProblemJFrame extends javax.swing.JFrame {
    public ReportProblemJFrame() {
        initComponents();
        // Send starts disabled and is enabled only by the key listener once the area holds text.
        sendButton.setEnabled(false);
        setVisible(true);
    }

    public ReportProblemJFrame(String text) {
        initComponents();
        // Clearing the title removes the instruction for the prefilled case. Focus moves to Send,
        // so pressing Enter or Space submits the text as given.
        titleLabel.setText("");
        reportProblemTextArea.setText(text);
        sendButton.setEnabled(true);
        sendButton.requestFocus();
        setVisible(true);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // Controls must exist before the listeners and layout below refer to them.
        titleLabel = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        reportProblemTextArea = new javax.swing.JTextArea();
        cancelButton = new javax.swing.JButton();
        sendButton = new javax.swing.JButton();

        // Closing this window disposes only this frame and does not exit the application.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The icon is loaded as a class path resource, so that PNG must be packaged under /dj.
        setIconImage(new javax.swing.ImageIcon(getClass().getResource("/dj/Backbone-Talk-Icon.png")).getImage());

        titleLabel.setText("Please describe the problem in as much detail as you can.");

        reportProblemTextArea.setColumns(20);
        reportProblemTextArea.setRows(5);
        // Each key release re-checks the text, so Send turns on when text appears and off when it
        // is all deleted.
        reportProblemTextArea.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                reportProblemTextAreaKeyReleased(evt);
            }
        });
        jScrollPane1.setViewportView(reportProblemTextArea);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        sendButton.setText("Send");
        sendButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sendButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the title stretches from a default width of 559, and the scroll pane fills
        // the width. The buttons sit 174 pixels in from the left with 60 pixels between them.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(titleLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 559, Short.MAX_VALUE)
                .addContainerGap())
            .addComponent(jScrollPane1)
            .addGroup(layout.createSequentialGroup()
                .addGap(174, 174, 174)
                .addComponent(cancelButton)
                .addGap(60, 60, 60)
                .addComponent(sendButton)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically, there are 27 pixels under the title and a scroll pane fixed at 170 pixels. A
        // stretchable gap of about 45 pixels comes before the buttons, which are aligned on their
        // text baselines.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(titleLabel)
                .addGap(27, 27, 27)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 170, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 45, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(sendButton))
                )
        );
        // pack sizes the frame to the preferred sizes set by the layout above.
        pack();
    }//GEN-END:initComponents

private void sendButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_sendButtonActionPerformed
    String text = reportProblemTextArea.getText();
    // Only '\n' is replaced, so "line one\nline two" becomes "line one line two". A '\r' from
    // pasted text would remain.
    text = text.replaceAll("[\n]", " "); // No end-of-lines in this encoding
    DJJFrame.log("PROBLEM: " + text);
    dispose();
}//GEN-LAST:event_sendButtonActionPerformed

private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
    // Cancel discards the text without logging anything.
    dispose();
}//GEN-LAST:event_cancelButtonActionPerformed

private void reportProblemTextAreaKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_reportProblemTextAreaKeyReleased
    // The check runs only on key releases, so text changed in other ways does not update the
    // button until the next key release.
    sendButton.setEnabled(reportProblemTextArea.getText().length() > 0);
}//GEN-LAST:event_reportProblemTextAreaKeyReleased

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Nimbus is applied only if it is installed. Any failure is logged as severe and the
        // default look and feel stays.
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(ReportProblemJFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(ReportProblemJFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(ReportProblemJFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(ReportProblemJFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new ReportProblemJFrame().setVisible(true);
            }
        });
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea reportProblemTextArea;
    private javax.swing.JButton sendButton;
    private javax.swing.JLabel titleLabel;
    // End of variables declaration//GEN-END:variables
}
