/*
 * Panel with a toggle-button column on its west edge. Clicking the button hides or shows every
 * other child added to the pane and swaps between the expand and collapse icons.
 */
package solvora.starcat.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

public class CollapsiblePane extends JPanel
{
	public CollapsiblePane()
	{
		super(new BorderLayout());
		setOpaque(false);

		toggle = new JButton(Icons.get("collapse"));
		toggle.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		toggle.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(e.getSource() != toggle)
					return;
				for(Component c : getComponents())
					if(c != togglePane)			// Leave out toggle button column
						c.setVisible(isCollapsed);
				isCollapsed = !isCollapsed;
				toggle.setIcon(Icons.get(isCollapsed ? "expand" : "collapse"));
			}
		});
		togglePane = new JPanel(new BorderLayout());
		togglePane.setOpaque(false);
		togglePane.add(toggle, BorderLayout.NORTH);
		togglePane.setBorder(BorderFactory.createEmptyBorder(5,0,0,4));
		add(togglePane, BorderLayout.WEST);
	}
	private boolean isCollapsed;
	private final JButton toggle;
	private final JPanel togglePane;
}
