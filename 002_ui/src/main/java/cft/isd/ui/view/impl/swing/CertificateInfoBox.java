/*
 * Shows certificates in a read-only, single-selection table of four string columns built once from
 * CertificateInfo objects, inside a scroll pane fixed at 100 pixels high. A single click stores
 * the clicked row for getSelectedIndex; a double click opens a CertificateInfoDialog for that row,
 * owned by the given parent.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.CertificateInfo;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

class CertificateInfoBox extends JPanel {
    private static final int HEIGHT = 100;
    private JDialog parent;

    private String[][] info;
    private CertificateInfo[] certificateInfos;
    /**
     * Row index reported to callers; -1 means no selection, and clicks on the table update it.
     */
    private int selectedIndex;

    public CertificateInfoBox(JDialog parent, CertificateInfo[] certInfos) {
        this(parent, certInfos, -1);
    }

    public CertificateInfoBox(JDialog parent, CertificateInfo[] certInfos, int selectedIndex) {
        this.parent = parent;
        this.certificateInfos = certInfos;
        this.selectedIndex = selectedIndex;

        // Null or empty input gives an empty table; a null entry leaves its row's four cells null.
        if (certInfos != null && certInfos.length > 0) {
            this.info = new String[certInfos.length][4];
            for (int i = 0; i < certInfos.length; i++) {
                if (certInfos[i] != null) {
                    info[i][0] = certInfos[i].getSubjectCN();
                    info[i][1] = certInfos[i].getIssuerCN();
                    // Any status other than VALID is shown with the localized INVALID text.
                    info[i][2] = certInfos[i].getStatusId() == CertificateInfo.VALID ?
                            SksLanguage.getBundle().getString("VALID") : SksLanguage.getBundle().getString("INVALID");
                    info[i][3] = certInfos[i].getPublicKeyAlgorithm();
                }
            }
        } else {
            info = new String[0][0];
        }

        initComponents();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private void showCertInfo(int row) {
        CertificateInfo certificateInfo = null;
        try {
            // A row outside the array, such as -1 when nothing is selected, is caught here and the
            // details dialog is opened with null.
            certificateInfo = certificateInfos[row];
        } catch (Throwable e) {

        }
        CertificateInfoDialog dialog = new CertificateInfoDialog(certificateInfo);
        dialog.setParent(parent);
        dialog.createAndShow();
    }

    protected void initComponents() {

        // Column headers come from the bundle; the overridden isCellEditable makes every cell
        // read-only.
        JTable table = new JTable(info, SksLanguage.getBundle().getStringArray("SIG_INFOS_COLUMN_NAMES")) {
            @Override
            public boolean isCellEditable(int rowIndex, int vColIndex) {
                return false;
            }
        };
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        if (selectedIndex > (-1)) {
            // In single-selection mode the default selection model keeps only the second index, so
            // just row selectedIndex is selected, not rows 0 through it.
            table.getSelectionModel().setSelectionInterval(0, selectedIndex);
        }

        table.getSelectionModel().addListSelectionListener(event -> {
        });

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click delivers a click count of 1 first, so the row is stored before
                // the details dialog opens.
                if (e.getClickCount() == 1) {
                    selectedIndex = ((JTable) e.getSource()).getSelectedRow();

                }
                if (e.getClickCount() == 2) {
                    showCertInfo(((JTable) e.getSource()).getSelectedRow());

                }
            }
        });

        table.setFont(new Font("Arial", Font.PLAIN, 12));

        table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        table.setShowGrid(false);
        table.setFocusable(false);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.getViewport().setBackground(Color.WHITE);

        GroupLayout panelLayout = new javax.swing.GroupLayout(this);
        this.setLayout(panelLayout);

        panelLayout.setHorizontalGroup(
                panelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(scrollPane));
        panelLayout.setVerticalGroup(
                panelLayout.createSequentialGroup()
                        .addComponent(scrollPane, HEIGHT, HEIGHT, HEIGHT));
    }
}
