package edu.welsaro.sirius.dialogs;

import edu.welsaro.sirius.dialogs.TableImpl.BlastResultPanel;
import edu.welsaro.sirius.dialogs.TableImpl.DataSet;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The hits of a BLAST search: name, accession, description and e-value, sorted by a click on a
 * header. The line below the table gives the number of hits.
 */
public class BlastResultDialog extends JDialog {
	private BlastResultPanel resultPanel;
	private JLabel status = new JLabel(" ");

	public BlastResultDialog(JFrame frame, String query, DataSet hits) {
		super(frame, "BLAST: " + query, false);
		final JPanel host = new JPanel(new BorderLayout());
		resultPanel = new BlastResultPanel(host, hits);
		resultPanel.enableTooltips(true);
		host.add(resultPanel, BorderLayout.CENTER);
		host.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				resultPanel.resizePanel(host.getSize());
			}
		});
		getContentPane().add(host, BorderLayout.CENTER);
		getContentPane().add(status, BorderLayout.SOUTH);
		setNumberOfHits(hits.size());
		setSize(540, 400);
		setLocationRelativeTo(frame);
	}

	public void setNumberOfHits(int number) {
		status.setText(" " + number + (number == 1 ? " hit" : " hits"));
	}
}
