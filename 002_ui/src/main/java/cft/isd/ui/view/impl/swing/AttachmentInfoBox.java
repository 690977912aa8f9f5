/*
 * Lists attachments in a four-column grid under a bold heading: name, location, and Open and Save
 * buttons that call the attachment's own open and save. setAttachmentInfos can be called again at
 * any time. Each call drops all children and builds a new GroupLayout, so no rows are kept between
 * calls. getMaximumSize caps the height at the preferred height, so a vertical layout gives spare
 * space to other components.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;
import cft.isd.ui.view.api.AttachmentInfo;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One row per attachment: name, location, Open and Save. Hidden while there are no attachments.
 */
class AttachmentInfoBox extends JPanel {

    AttachmentInfoBox() {
        setVisible(false);
    }

    /**
     * Rebuilds the rows; null or an empty array hides the box.
     */
    public void setAttachmentInfos(AttachmentInfo[] attachmentInfos) {
        // Old rows are removed before the visibility check, so an empty update also clears rows
        // shown before.
        removeAll();
        setVisible(attachmentInfos != null && attachmentInfos.length > 0);
        if (!isVisible()) {
            return;
        }
        SksLanguageBundle languageBundle = SksLanguage.getBundle();

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        GroupLayout.ParallelGroup names = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.ParallelGroup locations = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.ParallelGroup openButtons = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.ParallelGroup saveButtons = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.SequentialGroup rows = layout.createSequentialGroup();

        JLabel title = new JLabel(languageBundle.getString("ATTACHMENTS"));
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        names.addComponent(title);
        // The heading sits in the names column only, as a first row of its own.
        rows.addComponent(title);

        for (AttachmentInfo attachmentInfo : attachmentInfos) {
            JLabel name = new JLabel(attachmentInfo.getName());
            JLabel location = new JLabel(attachmentInfo.getLocation());
            JButton open = new JButton(languageBundle.getString("OPEN"));
            JButton save = new JButton(languageBundle.getString("SAVE"));
            // Each listener captures the attachment of its own loop pass.
            open.addActionListener(e -> attachmentInfo.open());
            save.addActionListener(e -> attachmentInfo.save());

            names.addComponent(name);
            // The location may be a long URL; it gives way first when space is short.
            locations.addComponent(location, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
            openButtons.addComponent(open);
            saveButtons.addComponent(save);
            // Baseline alignment lines up label text with button text within each row.
            rows.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(name).addComponent(location).addComponent(open).addComponent(save));
        }
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addGroup(names).addGroup(locations).addGroup(openButtons).addGroup(saveButtons));
        layout.setVerticalGroup(rows);
        // The layout is replaced while the panel may already be shown, so it is laid out again.
        revalidate();
    }

    /**
     * Never taller than needed, so the document above keeps the spare height.
     */
    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Short.MAX_VALUE, getPreferredSize().height);
    }
}
