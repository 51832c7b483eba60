/*
 * Shows a single shared About window, built lazily, that holds the splash image with the version
 * and release date drawn onto it. The first call builds the frame and its listeners. Every later
 * call only recentres the frame over the parent and brings it forward if it is hidden. Clicking
 * the image, pressing any key, and closing, deactivating or iconifying the window all just hide
 * it, so the same frame is reused.
 */
package solvora.starcat.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

import solvora.starcat.Main;

class About
{
	private static JFrame frame;
	static synchronized void show(JComponent parent)
	{
		if(frame == null)
		{
			frame = new JFrame("About StarCat");
			frame.setAlwaysOnTop(true);
			frame.setResizable(false);
			GUI.setIcons(frame);

			ClassLoader loader = About.class.getClassLoader();
			URL url = loader.getResource("img/splash.png");
			// If the splash resource is missing, the frame is still built and shown, just without
			// the image.
			if(url != null)
			{
				ImageIcon splash = new ImageIcon(frame.getToolkit().createImage(url));
				
				// The splash is copied into a new RGB image so the version text can be drawn over
				// it without altering the loaded resource.
				Image img = new BufferedImage(splash.getIconWidth(), splash.getIconHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g2 = (Graphics2D)img.getGraphics();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g2.drawImage(splash.getImage(), 0, 0, null);
				if(true)
				{
					g2.setFont(new Font("SansSerif", Font.BOLD, 11));
					g2.setColor(Color.white);
					int x = 218;
					g2.drawString("v "+Main.VERSION, x,186);
					g2.drawString(Main.VERDATE,x,198);
				}
				g2.dispose();

				JLabel label = new JLabel(new ImageIcon(img));
				label.setBorder(null);
				frame.getContentPane().add(label);
				label.addMouseListener(new MouseAdapter()
				{
					public void mouseClicked(MouseEvent e)
					{
						frame.setVisible(false);
					}
				});
			}

			// Any key pressed should dismiss it
			frame.addKeyListener(new KeyAdapter()
			{
				public void keyPressed(KeyEvent e)
				{
					frame.setVisible(false);
				}
				public void keyReleased(KeyEvent e)
				{
					frame.setVisible(false);
				}
				public void keyTyped(KeyEvent e)
				{
					frame.setVisible(false);
				}
			});
			frame.pack();

			// Closing, deactivating or iconifying the window hides it
			frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					frame.setVisible(false);
				}
				public void windowDeactivated(WindowEvent e)
				{
					frame.setVisible(false);
				}
				public void windowIconified(WindowEvent e)
				{
					frame.setVisible(false);
				}
			});
		}
		if(!frame.isVisible())
		{
			frame.setLocationRelativeTo(parent);
			frame.setVisible(true);
			int extendedState = frame.getExtendedState();
			if((extendedState & Frame.ICONIFIED) != 0)
				frame.setExtendedState(extendedState ^ Frame.ICONIFIED);
			frame.toFront();
		}
	}
}
