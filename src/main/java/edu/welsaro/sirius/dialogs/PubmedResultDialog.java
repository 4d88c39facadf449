package edu.welsaro.sirius.dialogs;

import edu.welsaro.sirius.dialogs.TableImpl.DataSet;
import edu.welsaro.sirius.dialogs.TableImpl.PubmedResultPanel;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The articles a PubMed search found: author, year, journal and title, sorted by a click on a
 * header. The line below the table gives the number of articles.
 */
public class PubmedResultDialog extends JDialog {
	private PubmedResultPanel resultPanel;
	private JLabel status = new JLabel(" ");

	public PubmedResultDialog(JFrame frame, String query, DataSet hits) {
		super(frame, "PubMed: " + query, false);
		final JPanel host = new JPanel(new BorderLayout());
		resultPanel = new PubmedResultPanel(host, hits);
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
		setSize(700, 400);
		setLocationRelativeTo(frame);
	}

	public void setNumberOfHits(int number) {
		status.setText(" " + number + (number == 1 ? " article" : " articles"));
	}
}
