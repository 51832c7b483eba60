package solvora.starcat.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeModelListener;

import solvora.starcat.Main;
import solvora.starcat.io.ParseStarcat;
import solvora.starcat.io.WriteStarcat;
import solvora.starcat.model.Universe;

/**
 * Top-level window controller. run() builds the component tree once; the JFrame around it is
 * rebuilt on every full-screen toggle, reusing the same menu bar and content panel.
 */
public class GUI
	implements Runnable, ChangeListener
{
	public GUI(List<String> args)
	{
		this.args = args;
	}

	JFrame getJFrame()
	{
		return frame;
	}
	
	/**
	 * The direction is picked by whether this device currently shows any full-screen window.
	 */
	void toggleFullScreen()
	{
		GraphicsDevice gd = frame.getGraphicsConfiguration().getDevice();
		if(gd.getFullScreenWindow() == null)
			setFullScreen(gd);
		else
			setWindowed(gd);
	}
	
	private void setFullScreen(GraphicsDevice gd)
	{
		if(gd.getFullScreenWindow() == null && gd.isFullScreenSupported())
			try 
			{
				// A frame's decoration can only change while it is not displayable, so the old
				// frame is disposed and a new undecorated one is built around the same menuBar and
				// content. Its bounds are kept first so setWindowed can restore them.
				frame.setVisible(false);
				windowedBounds = frame.getBounds();
				frame.dispose();
				frame = createJFrame(menuBar, content, true);
				gd.setFullScreenWindow(frame);
				frame.setVisible(true);
			} 
			catch(Throwable x) 
			{
				// On failure, whichever frame is current is shown again so a window stays on
				// screen.
				frame.setVisible(true);
				x.printStackTrace();
			}
	}

	private void setWindowed(GraphicsDevice gd)
	{
		if(gd.getFullScreenWindow() != null && gd.isFullScreenSupported())
			try 
			{
				// Full-screen mode is released before the decorated frame replaces it.
				// windowedBounds is the value setFullScreen captured.
				gd.setFullScreenWindow(null);
				frame.setVisible(false);
				frame.dispose();
				frame = createJFrame(menuBar, content, false);
				frame.setBounds(windowedBounds);
				frame.setVisible(true);
			} 
			catch(Throwable x) 
			{
				frame.setVisible(true);
				x.printStackTrace();
			}
	}
	
	/**
	 * Removing the left component hides the editor; the same editor instance is put back when
	 * shown again.
	 */
	void showDataView(boolean isVisible)
	{
		if(isVisible)
		{
			split.setLeftComponent(editor);
		}
		else
		{
			split.setLeftComponent(null);
		}
	}
	
	JComponent getContentPane()
	{
		return (JComponent)frame.getContentPane();
	}
	
	Universe getUniverse()
	{
		return universe;
	}
	
	/**
	 * Returns null on any failure, including an error partway through the transfer. The temp file
	 * is deleted at JVM exit, or earlier by loadStarCatalogs after parsing. The bar tells why a
	 * download failed.
	 */
	private File download(URL url)
	{
		BufferedInputStream iStream = null;
		BufferedOutputStream oStream = null;
		try
		{
			File file = File.createTempFile("starcat-",null);
			file.deleteOnExit();
			URLConnection conn = url.openConnection();
			// This is -1 when the server sends no length, and it goes unchanged to the progress
			// bar as its maximum.
			int size = conn.getContentLength();
			iStream = new BufferedInputStream(conn.getInputStream());
			oStream = new BufferedOutputStream(new FileOutputStream(file));
			download(iStream, oStream, size, url);
			// Flushed here so the file is complete when it is returned; both streams are closed in
			// finally.
			oStream.flush();
			return file;
		}
		catch(Throwable x)
		{
			progressBar.setStringPainted(true);
			progressBar.setString("Failed to download " + url + " because: " + x.getMessage());
			return null;
		}
		finally
		{
			if(iStream != null) try {iStream.close();} catch(IOException x) {}
			if(oStream != null) try {oStream.close();} catch(IOException x) {};
		}
	}
	
	/**
	 * Copies in 4096-byte chunks and advances the bar after each one. On success the bar value
	 * drops back to 0 but the message stays. On an I/O error the bar shows the reason and the
	 * exception propagates.
	 */
	private void download(InputStream iStream, OutputStream oStream, int size, URL url)
		throws IOException
	{
		progressBar.setMinimum(0);
		progressBar.setMaximum(size);
		progressBar.setValue(0);
		progressBar.setString("Downloading " + size + " bytes from " + url);
		progressBar.setStringPainted(true);
		System.err.println("Downloading " + size + " bytes from " + url);
		int inBuffer, total = 0;
		byte[] buffer = new byte[4096];
		try
		{
			while((inBuffer = iStream.read(buffer)) > -1)
			{
				oStream.write(buffer,0,inBuffer);
				total += inBuffer;
				progressBar.setValue(total);
			}
			progressBar.setValue(0);
		}
		catch(IOException x)
		{
			progressBar.setString("Failed to download " + url + " because: " + x.getMessage());
			throw x;
		}
	}

	void resetView()
	{
		viewer.resetView();
	}
	
	void redefineView()
	{
		viewer.redefineView();
	}
	
	void setAntiAliased(boolean isAntiAliased)
	{
		viewer.setAntiAliased(isAntiAliased);
	}
	
	void showGrid(boolean showGrid)
	{
		viewer.showGrid(showGrid);
	}
	
	void showDistances(boolean showDistances)
	{
		viewer.showDistances(showDistances);
	}
	
	void showRoutes(boolean showRoutes)
	{
		viewer.showRoutes(showRoutes);
	}
	
	void showBoundaries(boolean showBoundaries)
	{
		viewer.showBoundaries(showBoundaries);
	}
	
	void setFrameTitle(String text)
	{
		frame.setTitle("StarCat" + (text == null ? "" : " - " + text));
	}

	@Override
	public void run()
	{
		try
		{
			// The look and feel is set before any component is created so that all of them pick it
			// up. If it can't be set, the default one is used.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception x) {}
		universe = new Universe();
		universe.addChangeListener(this);
		Diagram systemDiagram = new Diagram(false);
		editor = new Editor(universe);
		viewer = new Viewer(universe, editor);
		split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		split.setLeftComponent(editor);
		split.setRightComponent(viewer);
		split.setDividerLocation(300);
		split.setDividerSize(2);
		split.setContinuousLayout(true);
		split.setOneTouchExpandable(true);
		progressBar = new JProgressBar();
		progressBar.setOpaque(false);
		progressBar.setFont(new Font("SansSerif", Font.PLAIN, 10));
		progressBar.setForeground(Color.gray);
		Tools.init(this);
		tools = Tools.getInstance();
		menuBar = new Menubar(this);
		content = new JPanel(new BorderLayout());
		content.setBackground(Color.black);
		content.add(systemDiagram, BorderLayout.NORTH);
		content.add(split, BorderLayout.CENTER);
		content.add(progressBar, BorderLayout.SOUTH);
		try
		{
			// Without a display there is nothing to show, so startup stops here.
			frame = createJFrame(menuBar, content, false); // rebuilds+revalidates all child components
		}
		catch(HeadlessException x)
		{
			System.err.println("StarCat cannot launch: " + x.getMessage().trim() + "\n");
			return;
		}
		// shutdown() writes this as "x,y,w,h", e.g. "40,30,1200,800". Too few or non-numeric
		// fields throw and are reported. Only the position is range-checked; on a 1920x1080 screen
		// x must lie in -63..1855 and y in -63..1015.
		String xywh = prefs.get("window-main-xywh", null);
		if(xywh != null)
			try
			{
				Dimension dim = frame.getToolkit().getScreenSize();
				int width = dim.width, height = dim.height;
				StringTokenizer t = new StringTokenizer(xywh, ",");
				int x = Integer.parseInt(t.nextToken());
				int y = Integer.parseInt(t.nextToken());
				int w = Integer.parseInt(t.nextToken());
				int h = Integer.parseInt(t.nextToken());
				// only restore a position that keeps the window reachable on screen
				if(x > -64 && y > -64 && x < width - 64 && y < height - 64)
				{
					Rectangle bounds = frame.getBounds();
					bounds.x = x;
					bounds.y = y;
					bounds.width = w;
					bounds.height = h;
					frame.setBounds(bounds);
				}
			}
			catch(Exception x)
			{
				System.err.println("Bad or risky xywh for window size/position: " + xywh);
			}
		restoreSettings();
		tools.adjustState();
		frame.setVisible(true);
		// An argument that parses as a URL is downloaded. Anything else, e.g. "catalog.sgz" with
		// no protocol, is opened as a local file path.
		if(args == null || args.size() == 0)
		{
			// No arguments: load the last Star Catalog opened
			List<File> previousFiles = Recent.getInstance().getFiles();
			if(!previousFiles.isEmpty())
				loadStarCatalogs(previousFiles.get(0));
		}
		else
		{
			for(String name : args)
				try 
				{
					URL url = new URL(name);
					loadStarCatalogs(url, false);
				} catch(MalformedURLException x) {
					loadStarCatalogs(new File(name));
				}
		}
	}
	
	private JFrame createJFrame(JMenuBar menuBar, JPanel content, boolean isFullScreen)
	{
		// A frame rebuilt for full screen keeps the title of the one it replaces.
		JFrame frame = new JFrame(this.frame == null ? "StarCat " + Main.VERSION : this.frame.getTitle());
		frame.setUndecorated(isFullScreen);
		frame.setJMenuBar(menuBar);
		frame.setContentPane(content);
		// Closing is routed through shutdown() so the user can be asked about unsaved changes; the
		// window never closes by itself.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter()
									{
										@Override
										public void windowClosing(WindowEvent e)
										{
											shutdown();
										}
									});
		setIcons(frame);
		frame.pack(); // rebuilds+revalidates all child components
		return frame;
	}

	void setCatalogFile(File file)
	{
		currentCatalogFile = file;
		tools.adjustState();
	}
	
	File getCatalogFile()
	{
		return currentCatalogFile;
	}

	/**
	 * Output is gzip-compressed when the name ends in .gz or .sgz. The file is added to the recent
	 * list only after a successful write, closing included; an error while closing fails the save.
	 */
	void saveStarCatalog(File file, boolean changeFile)
		throws IOException
	{
		OutputStream f = new BufferedOutputStream(new FileOutputStream(file));
		String name = file.toString();
		if(name.endsWith(".gz") || name.endsWith(".sgz"))
			f = new GZIPOutputStream(f);
		try
		{
			WriteStarcat.save(f, universe, true, progressBar);
			f.close();
			// The writer fills the Attribute objects that the property editor shows, so a showing
			// editor is given its own entity again.
			if(PropertyEditor.isVisible(null))
			{
				PropertyEditor propertyEditor = PropertyEditor.get(universe);
				propertyEditor.setEntity(propertyEditor.getEntity());
			}
			if(changeFile)
			{
				universe.setClean();
				universe.notifyChangeListeners();
				setCatalogFile(file);
			}
			Recent.getInstance().add(file);
		}
		finally
		{
			if(f != null) try {f.flush(); f.close();} catch(IOException x) {}
		}
	}
	
	/**
	 * File > Load from URL: the URL's catalog replaces the current one.
	 */
	void loadStarCatalogs(URL url)
	{
		loadStarCatalogs(url, true);
	}

	/**
	 * Downloads and parses on the load thread, after the loads started before it. Without replace
	 * the URL's systems are added to the catalog, as for a catalog named at start.
	 */
	void loadStarCatalogs(final URL url, final boolean replace)
	{
		loads.execute(new Runnable()
		{
			@Override
			public void run()
			{
				currentCatalogFile = null;
				File catalogFile = download(url);
				// If the download fails, the current universe is left untouched; it is cleared only
				// once a file has arrived. The parse then tells the listeners, as a file load does.
				if(catalogFile != null && catalogFile.exists() && catalogFile.isFile())
				{
					if(replace)
						onEventThread(new Runnable()
						{
							@Override
							public void run()
							{
								universe.clear();
								setFrameTitle(null);
							}
						});
					loadWorker(catalogFile, url).run();
				}
				System.err.println("Finished loading star catalog(s): " +
								   "Number of systems is " + universe.size());
			}
		});
	}
	
	void loadStarCatalogs(File catalogFile)
	{
		loadStarCatalogs(catalogFile, null);
	}

	/**
	 * Parses on the load thread, one catalog at a time in the order the loads were started. With
	 * url null the file becomes the current catalog and is added to the recent list. Otherwise the
	 * title shows the URL and the downloaded temp file is deleted after parsing.
	 */
	void loadStarCatalogs(File catalogFile, URL url)
	{
		loads.execute(loadWorker(catalogFile, url));
	}

	private SwingWorker<Void,Void> loadWorker(final File catalogFile, final URL url)
	{
		return new SwingWorker<Void,Void>() 
		{
			@Override
			public Void doInBackground()
			{
				// listeners are detached while loading and re-attached afterwards, on the event
				// thread that they update
				final ChangeListener[] changeListeners = universe.getChangeListeners();
				for(ChangeListener l : changeListeners)
					universe.removeChangeListener(l);
				final TreeModelListener[] treeModelListeners = universe.getTreeModelListeners();
				for(TreeModelListener l : treeModelListeners)
					universe.removeTreeModelListener(l);
				// Captured before parsing: the count decides whether to notify afterwards, and the
				// dirty flag decides whether to restore the clean state.
				final int oldSize = universe.size();
				boolean isDirty = universe.isDirty();
				setIndeterminate(true);
				progressBar.setStringPainted(true);
				try
				{
					progressBar.setString("Loading " + catalogFile + " \u2026"); //\u2026 == Unicode for '...' ellipsis
					ParseStarcat.load(catalogFile, universe);
					onEventThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(url == null)
							{
								currentCatalogFile = catalogFile;
								Recent.getInstance().add(catalogFile);
								setFrameTitle(catalogFile.toString());
							}
							else
							{
								setFrameTitle(url.toString());
								catalogFile.delete();
							}
						}
					});
					progressBar.setString("Loaded " + universe.size() + " star" + (universe.size() == 1 ? "" : "s"));
				}
				catch(final Throwable x)
				{
					setIndeterminate(false);
					progressBar.setValue(0);
					progressBar.setString("Failed to load " + catalogFile);
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							JOptionPane.showMessageDialog
								(getContentPane(), 
								 "Failed to load Star Catalog\n" +
								 catalogFile + "\n" + 
								 "\n" +
								 x.getMessage(),
								 "Failed to load Star Catalog",
								 JOptionPane.ERROR_MESSAGE);
						}
					});
				}
				setIndeterminate(false);
				progressBar.setValue(0);
				if(!isDirty)
					universe.setClean();
				onEventThread(new Runnable()
				{
					@Override
					public void run()
					{
						for(ChangeListener l : changeListeners)
							universe.addChangeListener(l);
						for(TreeModelListener l : treeModelListeners)
							universe.addTreeModelListener(l);
						if(universe.size() != oldSize)
						{
							universe.notifyChangeListeners();
							universe.notifyTreeModelListeners();
						}
					}
				});
				return null;
			}
		};
	}

	/**
	 * The bar's animation state is set up and torn down on the event thread, which paints it, in
	 * the order the calls are made.
	 */
	private void setIndeterminate(final boolean isIndeterminate)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				progressBar.setIndeterminate(isIndeterminate);
			}
		});
	}

	/**
	 * Runs r on the event thread and waits for it, so the load thread hands each step to Swing in
	 * the order the loads run.
	 */
	private void onEventThread(Runnable r)
	{
		try
		{
			SwingUtilities.invokeAndWait(r);
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
	}

	void shutdown()
	{
		// A clean universe skips the question; choice stays -1 and the program exits. Only Cancel
		// keeps the application running.
		int choice = -1;
		if(universe.isDirty())
			choice = tools.ask
				("Save changes?",
				 "Star catalog has changed.\n\nSave it before exiting?",
				 Tools.OPTION_YES_NO_CANCEL,
				 2);
		if(choice == JOptionPane.YES_OPTION)
			tools.get(Tools.Type.SAVE_UNIVERSE).actionPerformed(null);
		// A save that was cancelled or failed keeps the application running with its changes.
		if(choice == JOptionPane.YES_OPTION && universe.isDirty())
			choice = JOptionPane.CANCEL_OPTION;
		if(choice != JOptionPane.CANCEL_OPTION)
		{
			// The frame goes back to windowed first so the stored bounds are those of the
			// decorated window, not the whole screen.
			setWindowed(frame.getGraphicsConfiguration().getDevice());
			frame.setVisible(false);
			Rectangle bounds = frame.getBounds();
			prefs.put("window-main-xywh", bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height);
			saveSettings();
			System.exit(0);
		}
	}

	private void saveSettings()
	{
		prefs.put("current-view", viewer.getProjectionSettings());
	}
	
	private void restoreSettings()
	{
		viewer.setProjectionSettings(prefs.get("current-view", null));
	}

	/**
	 * The icon list is built once and shared by all windows. Sizes 64 down to 16 whose resources
	 * are missing are skipped; if none are found, the window keeps its default icon.
	 */
	static void setIcons(Window w)
	{
		if(icons == null)
		{
			icons = new ArrayList<Image>();
			Toolkit toolkit = w.getToolkit();
			ClassLoader cl = GUI.class.getClassLoader();
			for(String id : new String[]{"64", "48", "32", "24", "16"})
			{
				URL url = cl.getResource("img/snowy" + id + ".png");
				if(url != null) icons.add(toolkit.createImage(url));
			}
		}
		if(!icons.isEmpty()) w.setIconImages(icons);
	}
	
	private boolean isClean = true;
	private JFrame frame;
	private JPanel content;
	private JMenuBar menuBar;
	private JSplitPane split;
	private Editor editor;
	private Viewer viewer;
	private JProgressBar progressBar;
	private Rectangle windowedBounds;
	private Universe universe;
	private String startingFile;
	private List<String> args;
	/**
	 * Runs the catalog loads one after another, never two at once on the universe.
	 */
	private final ExecutorService loads = Executors.newSingleThreadExecutor();
	private File currentCatalogFile;
	private Tools tools;
	private static List<Image> icons;

	@Override
	public void stateChanged(ChangeEvent e)
	{
		// Reacts only to transitions between clean and dirty, so tool state is adjusted once per
		// transition rather than on every change.
		if(e.getSource() == universe)
			if(isClean && universe.isDirty())
			{
				isClean = false;
				tools.adjustState();
				System.err.println("Universe is now dirty!");
			}
			else if(!isClean && !universe.isDirty())
			{
				isClean = true;
				tools.adjustState();
				System.err.println("Universe is clean again!");
			}
	}

	private static final Preferences prefs = Preferences.userNodeForPackage(Main.class);
}
