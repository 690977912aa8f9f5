/*
 * Shows the details of one certificate as a read-only two-column table and a wrapped, monospaced
 * text area. getRows turns the CertificateInfo into fourteen rows of localized field name and
 * value, and initComponents builds the table from them. The selection listener copies the selected
 * row's value into the text area, so long values such as the public key can be read whole. Both
 * parts are stacked in a GroupLayout that lets them stretch with the dialog.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.base.EmptyCertInfo;

import java.awt.Color;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.GroupLayout;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.LayoutStyle;

/**
 * Certificate details: a table of field and value; the selected value is shown in full below.
 */
public class CertificateInfoDialog extends SksMainDialog {
    private static final int WIDTH = 560;
    private static final int TABLE_HEIGHT = 260;

    private CertificateInfo certificateInfo;

    /**
     * A null certificate shows the empty one (all values blank, status invalid).
     */
    public CertificateInfoDialog(CertificateInfo certInfo) {
        super(SksLanguage.getBundle().getString("TITLE_CERT_INFO"), MB_ICON_NO, MB_OK);
        certificateInfo = certInfo != null ? certInfo : new EmptyCertInfo();
    }

    private static String format(Date date) {
        // Day-first, 24-hour pattern with a new formatter per call; a null date stays null and
        // becomes an empty cell in getRows.
        return date != null ? new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(date) : null;
    }

    /**
     * Rows in the order of the CERT_INFO_FIELDS names.
     */
    private String[][] getRows() {
        SksLanguageBundle languageBundle = SksLanguage.getBundle();
        CertificateInfo c = certificateInfo;
        // Any status other than VALID or EXPIRED is shown as INVALID.
        String status = c.getStatusId() == CertificateInfo.VALID ? languageBundle.getString("VALID")
                : c.getStatusId() == CertificateInfo.EXPIRED ? languageBundle.getString("EXPIRED")
                : languageBundle.getString("INVALID");
        String[] values = {c.getVersion(), c.getSerial(), c.getSignatureAlgorithm(), c.getIssuerDN(),
                format(c.getDateFrom()), format(c.getDateTo()), c.getSubjectDN(), c.getPublicKeyAlgorithm(),
                c.getPublicKeyLength(), c.getPublicKey(), c.getSubjectKeyId(), c.getFingerPrintAlgorithm(),
                c.getFingerPrint(), status};
        String[] names = languageBundle.getStringArray("CERT_INFO_FIELDS");
        String[][] rows = new String[values.length][];
        for (int i = 0; i < values.length; i++) {
            // Fewer names than values give blank names instead of an index error, and null values
            // become empty strings, so every cell holds a string.
            rows[i] = new String[]{i < names.length ? names[i] : "", values[i] != null ? values[i] : ""};
        }
        return rows;
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        String[][] rows = getRows();
        // Headers come from CERT_INFO_COLUMN_NAMES; isCellEditable always returns false, so cells
        // can be selected but not edited.
        JTable table = new JTable(rows, SksLanguage.getBundle().getStringArray("CERT_INFO_COLUMN_NAMES")) {
            @Override
            public boolean isCellEditable(int rowIndex, int vColIndex) {
                return false;
            }
        };
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFont(new Font("Arial", Font.PLAIN, 12));
        table.setShowGrid(false);
        JScrollPane tableScroll = new JScrollPane(table);
        tableScroll.getViewport().setBackground(Color.WHITE);

        JTextArea valueText = new JTextArea(4, 0);
        valueText.setEditable(false);
        valueText.setLineWrap(true);
        valueText.setFont(new Font("Monospaced", Font.PLAIN, 12));
        JScrollPane valueScroll = new JScrollPane(valueText);

        // rows is the array the table was built from, so the selected row index points straight
        // into it; getSelectedRow gives -1 when nothing is selected.
        table.getSelectionModel().addListSelectionListener(event -> {
            int row = table.getSelectedRow();
            valueText.setText(row >= 0 ? rows[row][1] : "");
            // Moves the caret to the start so a long value is shown from its beginning.
            valueText.setCaretPosition(0);
        });

        GroupLayout contentLayout = new GroupLayout(super.getContentPanel());
        super.getContentPanel().setLayout(contentLayout);
        contentLayout.setHorizontalGroup(
                contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(tableScroll, 0, WIDTH, Short.MAX_VALUE)
                        .addComponent(valueScroll, 0, WIDTH, Short.MAX_VALUE)
        );
        // The table prefers TABLE_HEIGHT and takes any extra height, while the value area stays at
        // its preferred four-line height.
        contentLayout.setVerticalGroup(
                contentLayout.createSequentialGroup()
                        .addComponent(tableScroll, 0, TABLE_HEIGHT, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(valueScroll, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
    }
}
