/*
 * Transparent panel that paints a black background on every repaint. setSystem stores the system
 * to show and requests a repaint.
 */
package solvora.starcat.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JPanel;

public class Diagram extends JPanel
{
	public Diagram(boolean liveView)
	{
		setOpaque(false);
		this.liveView = liveView;
	}
	public void setSystem(solvora.starcat.model.System system)
	{
		this.system = system;
		repaint();
	}
	public void paintComponent(Graphics g)
	{
		Rectangle bounds = getBounds();
		g.setColor(Color.black);
		g.fillRect(0,0,bounds.width,bounds.height);
		// Reads the field once into a local, so one paint pass works with a single system even if
		// setSystem runs meanwhile.
		solvora.starcat.model.System s = system;
		if(s != null)
		{
			Graphics2D g2 = (Graphics2D)g;
			if(liveView)
			{
			}
		}
		return;
	}
	private solvora.starcat.model.System system;
	private final boolean liveView;
}
