package solvora.starcat.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import solvora.starcat.Util;
import solvora.starcat.model.Boundary;
import solvora.starcat.model.Entity;
import solvora.starcat.model.Location;
import solvora.starcat.model.Route;
import solvora.starcat.model.Star;
import solvora.starcat.model.Surface;
import solvora.starcat.model.Triple;
import solvora.starcat.model.Universe;

/**
 * Renders the stars, grid, distances and boundaries of a {@link Universe}
 * projected onto the screen.
 */
public class Viewer extends JPanel implements ChangeListener, MouseListener,
		MouseMotionListener, MouseWheelListener, TreeSelectionListener {
	public Viewer(final Universe uniIn, final Editor edIn) {
		// We paint our own background.
		this.setOpaque(false);

		this.universe = uniIn;
		// Runs before the listeners are registered, so the arrays hold data before the first
		// change event or paint.
		this.refreshData(uniIn);

		this.editor = edIn;

		this.depthBuffer = new ArrayList<ZBuffer>(uniIn.size());

		this.editor.addTreeSelectionListener(this);
		this.universe.addChangeListener(this);

		this.projection = new Projection();
		// Seeds the projection from the field defaults so the fields and the projection agree from
		// the start.
		this.projection.setViewAngle(this.viewAngleX, this.viewAngleY,
				this.viewAngleZ);
		this.projection.setScreenPosition(new Triple(this.screenPositionX,
				this.screenPositionY, this.screenPositionZ));

		this.grid = new Grid().rebuild(Location.fromXYZ(0.0, 0.0, 0.0), 50.0,
				false, new Color(0x10, 0x50, 0x10), new Color(0x8, 0x30, 0x8),
				new Color(0x30, 0x60, 0));

		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		this.addMouseWheelListener(this);

		this.addActions();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * 32 x 32.
	 */
	@Override
	public Dimension getMinimumSize() {
		return new Dimension(this.minimumSize);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * 800 x 800.
	 */
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(this.preferredSize);
	}

	/**
	 * @see javax.swing.JComponent#paintComponent(Graphics)
	 */
	@Override
	public void paintComponent(final Graphics g) {
		final long startPrep;

		startPrep = System.nanoTime();

		this.bounds = getBounds();

		g.setColor(Color.black);
		g.fillRect(0, 0, this.bounds.width, this.bounds.height);

		final double xScreenCenter;
		final double yScreenCenter;
		xScreenCenter = this.bounds.width / 2.0;
		yScreenCenter = this.bounds.height / 2.0;

		final Graphics2D g2;
		g2 = (Graphics2D) g;

		if (this.isAntiAliased) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
		}

		if (this.showGrid && this.grid != null) {
			for (final Line line : this.grid) {
				this.drawLine(g2, line, xScreenCenter, yScreenCenter);
			}
		}

		if (this.showDistances) {
			for (int i = 0; i < this.distanceCount; ++i) {
				this.drawLine(g2, this.distances[i].line, xScreenCenter,
						yScreenCenter);
			}
		}

		if (this.showRoutes) {
			// TODO: draw jump lines.
		}

		if (this.showBoundaries) {
			for (int i = 0; i < this.boundaryCount; ++i) {
				boundsLoop: for (final Surface s : this.boundaries[i]) {
					final int cornerCount;
					cornerCount = s.size();

					final int[] x = new int[cornerCount];
					final int[] y = new int[cornerCount];

					int pointCount;
					pointCount = 0;

					for (final Location l : s) {
						this.projection.map2d(xScreenCenter, yScreenCenter, l,
								this.xyz);
						final double z;
						z = this.xyz.getZ();

						// One corner behind the viewer drops the whole surface, so every drawn
						// polygon has pointCount equal to cornerCount.
						if (z < Viewer.MIN_DIST) {
							continue boundsLoop;
						}

						x[pointCount] = (int) this.xyz.getX();
						y[pointCount] = (int) this.xyz.getY();
						++pointCount;
					}

					g2.setColor(s.getColor());
					// only fill the polygon, no edges.
					g2.fillPolygon(x, y, pointCount);
				}
			}
		}

		// reset our z-buffer
		this.depthBuffer.clear();
		// Pooled entries are handed out again from index 0, so the depth buffer must be emptied
		// first; otherwise it would still list last frame's entries, which are about to be
		// overwritten.
		ZBuffer.reset();

		for (int i = 0; i < this.starCount; ++i) {
			this.projection.map2d(xScreenCenter, yScreenCenter,
					this.systems[i].getLocation(), this.xyz);
			final double z;
			z = this.xyz.getZ();

			// skip (most) star systems behind us
			if (z < Viewer.MIN_DIST) {
				continue;
			}

			this.depthBuffer
					.add(ZBuffer.getZBuffer((int) this.xyz.getX(),
							(int) this.xyz.getY(), z, this.systems[i],
							this.stars[i]));
		}

		// sort our z-buffer
		Collections.sort(this.depthBuffer);

		for (final ZBuffer z : this.depthBuffer) {
			final int dX = this.mouseX - z.x;
			final int dY = this.mouseY - z.y;

			final boolean showName;
			// Names appear for stars within 8 pixels of the last mouse position, the same limit
			// systemAt uses.
			showName = Math.sqrt(dX * dX + dY * dY) < 8;

			final int r;
			// Brighter stars get bigger dots. Apparent magnitude 2.3 gives radius 6, and 7 or
			// fainter gives the minimum of 1. -1.5 truncates to -1 and gives 9, so there is no
			// upper limit.
			r = Math.max(1, 8 - (int) z.star.apparentMagnitude(z.depth));

			this.drawStar(g, z.star, z.x, z.y, r,
					this.selectedSystems.contains(z.system),
					z.system.getVisibility(), showName);
		}

		final long finish;
		finish = System.nanoTime();

		// now show timing info (frames per second)
		final StringBuilder info = new StringBuilder();
		// Measures only this paint call, not the time between frames: 20 ms of painting shows
		// 50.00.
		final long elapsed = finish - startPrep;
		info.append(String.format("%1.2f", 1 / (elapsed / 1e9)));
		g.setColor(this.countColor);
		g.drawString(info.toString(), 4, this.bounds.height - 4);
	}

	String getProjectionSettings() {
		final Triple p;
		final Triple angle;
		p = this.projection.getScreenPosition();
		angle = this.projection.getViewAngle();

		// A double's string form parses back to the same value, so setProjectionSettings restores
		// this view exactly.
		return String.valueOf(p.getX()) + ',' + String.valueOf(p.getY()) + ','
				+ String.valueOf(p.getZ()) + ';' + String.valueOf(angle.getX())
				+ ',' + String.valueOf(angle.getY()) + ','
				+ String.valueOf(angle.getZ());
	}

	/**
	 * Expects the format written by getProjectionSettings, "pX,pY,pZ;aX,aY,aZ". A missing
	 * separator makes indexOf return -1, and substring or parseDouble then throws. Everything is
	 * parsed before anything is set, so malformed or null input leaves the view unchanged.
	 */
	void setProjectionSettings(final String settings) {
		try {
			final int comma1;
			final int comma2;
			final int divider;
			final int comma3;
			final int comma4;

			comma1 = settings.indexOf(',');
			comma2 = settings.indexOf(',', comma1 + 1);
			divider = settings.indexOf(';', comma2 + 1);
			comma3 = settings.indexOf(',', divider + 1);
			comma4 = settings.indexOf(',', comma3 + 1);

			final double pX;
			final double pY;
			final double pZ;
			pX = Double.parseDouble(settings.substring(0, comma1));
			pY = Double.parseDouble(settings.substring(comma1 + 1, comma2));
			pZ = Double.parseDouble(settings.substring(comma2 + 1, divider));

			final double aX;
			final double aY;
			final double aZ;
			aX = Double.parseDouble(settings.substring(divider + 1, comma3));
			aY = Double.parseDouble(settings.substring(comma3 + 1, comma4));
			aZ = Double.parseDouble(settings.substring(comma4 + 1));

			this.projection.setScreenPosition(pX, pY, pZ);
			this.projection.setViewAngle(aX, aY, aZ);

			// The drag and wheel handlers build absolute values from these fields. They must
			// mirror the projection, or the next drag would jump back to the old view.
			this.screenPositionX = pX;
			this.screenPositionY = pY;
			this.screenPositionZ = pZ;
			this.viewAngleX = aX;
			this.viewAngleY = aY;
			this.viewAngleZ = aZ;
		} catch (final Exception x) {
			// If anything is malformed, keep the current view.
		}
	}

	void resetView() {
		this.projection.reset();

		Triple p;
		p = this.projection.getScreenPosition();
		// Copied back so the next drag or wheel step continues from the reset view.
		this.screenPositionX = p.getX();
		this.screenPositionY = p.getY();
		this.screenPositionZ = p.getZ();

		p = this.projection.getViewAngle();
		this.viewAngleX = p.getX();
		this.viewAngleY = p.getY();
		this.viewAngleZ = p.getZ();

		this.repaint();
	}

	void redefineView() {
		this.projection.affix();
	}

	void setAntiAliased(final boolean isAntiAliased) {
		this.isAntiAliased = isAntiAliased;
		// Star images come out differently with and without antialiasing, so the cache must be
		// emptied. It is static, so every viewer is affected.
		Viewer.starImages.clear();
		this.repaint();
	}

	void showGrid(final boolean showGrid) {
		if (this.showGrid != showGrid) {
			this.showGrid = showGrid;
			this.repaint();
		}
	}

	void showDistances(final boolean showDistances) {
		if (this.showDistances != showDistances) {
			this.showDistances = showDistances;
			// Turning distances on rebuilds them from the current selection. Turning them off
			// leaves the list as it is.
			if (showDistances) {
				this.rebuildDistances();
			}
			this.repaint();
		}
	}

	void showRoutes(final boolean showRoutes) {
		if (this.showRoutes != showRoutes) {
			this.showRoutes = showRoutes;
			this.repaint();
		}
	}

	void showBoundaries(final boolean showBoundaries) {
		if (this.showBoundaries != showBoundaries) {
			this.showBoundaries = showBoundaries;
			this.repaint();
		}
	}

	/**
	 * Copies the visible stars, the routes and the boundaries of the universe
	 * into our own arrays.
	 */
	private void refreshData(final Universe universe) {
		// Copies under the universe's monitor so the snapshot is consistent with other code
		// locking the same object. Painting then reads only these arrays, without locking.
		synchronized (universe) {
			int n;

			n = 0;

			final List<solvora.starcat.model.System> systems;
			final List<Star> stars;
			systems = new ArrayList<solvora.starcat.model.System>();
			stars = new ArrayList<Star>();

			for (final solvora.starcat.model.System system : universe
					.getVisibleSystems()) {
				for (final Entity e : system) {
					if (e instanceof Star) {
						systems.add(system);
						stars.add((Star) e);
						++n;
					}
				}
			}

			// The arrays only grow. When one is longer than needed, List.toArray fills it from the
			// start and nulls the slot after the last copied entry, and nothing reads past the
			// count.
			if (this.stars == null || this.stars.length < n) {
				// [re]initialize the arrays
				this.systems = new solvora.starcat.model.System[n];
				this.stars = new Star[n];
			}

			// copy objects into our own persistent arrays
			systems.toArray(this.systems);
			stars.toArray(this.stars);
			this.starCount = n;

			final List<Route> r;
			r = universe.getRoutes();
			this.routeCount = r.size();
			if (this.routes == null || this.routes.length < this.routeCount) {
				this.routes = new Route[this.routeCount];
			}
			r.toArray(this.routes);

			final List<Boundary> b;
			b = universe.getBoundaries();
			this.boundaryCount = b.size();
			if (this.boundaries == null
					|| this.boundaries.length < this.boundaryCount) {
				this.boundaries = new Boundary[this.boundaryCount];
			}
			b.toArray(this.boundaries);
		}
	}

	/**
	 * @return the system drawn nearest to the given screen point, or null if
	 *         none is within 8 pixels
	 */
	public solvora.starcat.model.System systemAt(final int x, final int y) {
		// Just in case we got invoked during initialization.
		if (this.bounds == null) {
			return null;
		}

		final double xScreenCenter;
		final double yScreenCenter;
		xScreenCenter = this.bounds.width / 2.0;
		yScreenCenter = this.bounds.height / 2.0;

		solvora.starcat.model.System nearest;
		nearest = null;
		double distance;
		distance = Double.MAX_VALUE;

		for (int i = 0; i < this.starCount; ++i) {
			final solvora.starcat.model.System system;
			system = this.systems[i];
			this.projection.map2d(xScreenCenter, yScreenCenter,
					system.getLocation(), this.xyz);
			final double z;
			z = this.xyz.getZ();

			// skip (most) star systems behind us
			if (z < Viewer.MIN_DIST) {
				continue;
			}

			final double dx;
			final double dy;
			final double d;

			dx = (int) this.xyz.getX() - x;
			dy = (int) this.xyz.getY() - y;
			d = Math.sqrt(dx * dx + dy * dy);

			// With <= a later system wins a tie. Positions are truncated to int as in
			// paintComponent, so hits match the drawn dots.
			if (d <= distance) {
				nearest = system;
				distance = d;
			}
		}

		// Strictly under 8 pixels, matching the limit for showing names.
		if (distance < 8) {
			return nearest;
		}

		return null;
	}

	/**
	 * draw from the projected start to the projected end location
	 */
	public void drawLine(final Graphics2D g2, final Line line,
			final double xScreenCenter, final double yScreenCenter) {
		this.projection.map2d(xScreenCenter, yScreenCenter, line.start,
				this.xyz);
		final double z1;
		z1 = this.xyz.getZ();

		// Lines are not clipped. If either end is behind the viewer, the whole line and its labels
		// are skipped.
		if (z1 < Viewer.MIN_DIST) {
			return;
		}

		final int x1;
		final int y1;
		x1 = (int) this.xyz.getX();
		y1 = (int) this.xyz.getY();

		this.projection.map2d(xScreenCenter, yScreenCenter, line.end, this.xyz);
		final double z2;
		z2 = this.xyz.getZ();

		if (z2 < Viewer.MIN_DIST) {
			return;
		}

		final int x2;
		final int y2;
		x2 = (int) this.xyz.getX();
		y2 = (int) this.xyz.getY();

		g2.setColor(line.color);
		g2.drawLine(x1, y1, x2, y2);

		if (line.startLabel != null) {
			g2.drawString(line.startLabel, x1 + 2, y1 + 6);
		}
		if (line.midLabel != null) {
			g2.drawString(line.midLabel, (x1 + x2) / 2 + 2, (y1 + y2) / 2 + 6);
		}
		if (line.endLabel != null) {
			g2.drawString(line.endLabel, x2 + 2, y2 + 6);
		}
	}

	/**
	 * Draws a star of radius r centered at (x, y), using a cached image per
	 * radius and color.
	 */
	public void drawStar(final Graphics g, final Star star, final int x,
			final int y, final int r, final boolean isSelected,
			final solvora.starcat.model.System.Visibility visibility,
			boolean showName) {
		final Color color;
		// Each dimmed color is computed once per base color and kept in this viewer's map.
		if (visibility == solvora.starcat.model.System.Visibility.DIMMED) {
			final Color base;
			Color dimmed;

			base = star.color();
			dimmed = this.dimColor.get(base);
			if (dimmed == null) {
				this.dimColor.put(base, dimmed = base.darker().darker()
						.darker());
			}
			color = dimmed;
		} else {
			color = star.color();
		}

		final int d;
		// The diameter is odd so the star has a center pixel: radius 1 gives a single pixel,
		// radius 3 gives 5.
		d = (r * 2 - 1);

		if (isSelected) {
			g.setColor(Color.white);
			g.drawOval(x - r - 2, y - r - 2, d + 3, d + 3);
			showName = true;
		}

		if (showName || isSelected) {
			final int vPos;
			final int hPos;
			vPos = y - 5;
			hPos = x + r + (isSelected ? 4 : 2);

			g.setColor(Color.yellow);
			g.drawString(Util.getPreferredName(star), hPos, vPos);
		}

		// Images are cached by radius and then by final color, so dimmed and normal variants of
		// one star color are kept apart.
		Map<Color, BufferedImage> colorImages;
		colorImages = starImages.get(r);
		if (colorImages == null) {
			colorImages = new HashMap<Color, BufferedImage>();
			starImages.put(r, colorImages);
		}

		BufferedImage image;
		image = colorImages.get(color);
		if (image == null) {
			image = new BufferedImage(d, d, BufferedImage.TYPE_INT_ARGB);

			// Larger stars get a slightly higher priority, capped at 1. Radius 8 gives 0.508.
			image.setAccelerationPriority(Math.min(1, .5f + r / 1000f));

			final Graphics2D img;
			img = image.createGraphics();
			int sR;
			Color sC;
			int iR, iD;

			sR = r;
			sC = color;
			if (this.isAntiAliased) {
				img.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				iD = d;
				iR = r;
			} else {
				// Only necessary if antialiasing is off.
				iD = d + 1; // off by one error
				iR = r - 1;
			}

			// concentric ovals, brighter toward the center
			while (sR > 0) {
				img.setColor(sC);
				img.fillOval(iR - sR, iR - sR, iD, iD);

				if (--sR > 0) {
					iD -= 2;
					sC = sC.brighter();
				}
			}
			img.dispose();

			colorImages.put(color, image);
		}

		g.drawImage(image, x - r, y - r, null);
	}

	public void recenter(final Location loc) {
		this.recenter(loc.getX(), loc.getY(), loc.getZ());
	}

	/**
	 * Moves the center of the projection to the given point in several
	 * animated steps.
	 */
	public void recenter(final double x, final double y, final double z) {
		final Viewer viewer;
		viewer = this;
		this.editor.setCenterLocation(Location.fromXYZ(x, y, z));

		new SwingWorker<Void, Void>() {
			@Override
			public Void doInBackground() {
				double centerX;
				double centerY;
				double centerZ;

				centerX = viewer.projection.getCenterX();
				centerY = viewer.projection.getCenterY();
				centerZ = viewer.projection.getCenterZ();

				final double dx;
				final double dy;
				final double dz;

				dx = x - centerX;
				dy = y - centerY;
				dz = z - centerZ;

				final double d;
				d = Math.sqrt(dx * dx + dy * dy + dz * dz);

				// Spread the weighted values over no less than 9 frames.
				final double[] motionSteps;
				// One step per unit of distance, rounded, and at least 9. Steps are 50 ms apart,
				// so a move of 100 units becomes 101 steps, about 5 seconds.
				motionSteps = motionSteps(Math.max(9, (int) (d + .5)));

				for (int i = 0; i < motionSteps.length; ++i) {
					if (i > 0) {
						// Don't sleep before the first step.
						try {
							Thread.sleep(50); // one-twentieth of a second
						} catch (final InterruptedException x) {
							// OK, so that little nap wasn't so beneficial.
						}
					}

					// Accumulate our weighted motion, one step at a time.
					centerX += dx * motionSteps[i];
					centerY += dy * motionSteps[i];
					centerZ += dz * motionSteps[i];

					viewer.projection.setCenterXYZ(centerX, centerY, centerZ);
					viewer.repaint();
				}

				// Land exactly on the target, without accumulated rounding.
				centerX = x;
				centerY = y;
				centerZ = z;

				viewer.projection.setCenterXYZ(centerX, centerY, centerZ);

				return null;
			}

			/**
			 * Final rendering upon complete motion.
			 */
			@Override
			public void done() {
				viewer.repaint();
			}
		}.execute();
	}

	/**
	 * Given a System, calculate all distances to other selected systems within
	 * a given threshold.
	 */
	private void addDistances(final solvora.starcat.model.System system) {
		// The 500 cap is checked once, before the batch is added, so one call can take the count
		// past 500.
		if (this.distanceCount < 500) {
			// We're going to add to the array, so I guess we'd better do this
			// in a separate ArrayList so we can figure out array size.
			final List<Distance> additions = new ArrayList<Distance>();
			final Location loc;
			loc = system.getLocation();

			Location s;
			// Only systems selected before this one are partners, so a rebuild counts each pair
			// once.
			for (final solvora.starcat.model.System s2 : this.selectedSystems) {
				if (s2 == system) {
					break;
				}
				s = s2.getLocation();

				final double d;
				d = loc.distanceTo(s);
				// Only pairs no farther apart than distanceThreshold get a line, labelled with the
				// distance to six decimals.
				if (d <= this.distanceThreshold) {
					additions.add(new Distance(system, s2, new Line(loc, s2
							.getLocation(), this.distanceColor, null,
							String.format("%1.6f", d), null)));
				}
			}

			// Now have exact size of new items, size our array to accept them
			final int minLen;
			minLen = this.distanceCount + additions.size();
			// Grown to exactly the needed length. Only the first distanceCount entries are copied,
			// because the rest are unused.
			if (this.distances == null || minLen > this.distances.length) {

				if (this.distances == null) {
					this.distances = new Distance[minLen];
				} else {
					final Distance[] newDistances;
					newDistances = new Distance[minLen];
					System.arraycopy(this.distances, 0, newDistances, 0,
							this.distanceCount);
					this.distances = newDistances;
				}
			}

			// Now we're left appending our new results to the array.
			for (final Distance d : additions) {
				this.distances[this.distanceCount++] = d;
			}
		}
	}

	private void removeDistances(final solvora.starcat.model.System s) {
		final List<Distance> keep;
		keep = new ArrayList<Distance>();

		Distance d;
		for (int i = 0; i < this.distanceCount; ++i) {
			d = this.distances[i];
			if (s != d.s1 && s != d.s2) {
				keep.add(d);
			}
		}

		// keep is never larger than distanceCount, so the existing array is reused in place.
		keep.toArray(this.distances);
		this.distanceCount = keep.size();
	}

	private void rebuildDistances() {
		this.distanceCount = 0;

		for (final solvora.starcat.model.System s : this.selectedSystems) {
			this.addDistances(s);
		}
	}

	/**
	 * Gaussian-weighted fractions of the total motion, one per step, summing to
	 * 1.
	 */
	double[] motionSteps(final int steps) {
		// Forces an odd count so one step sits at xPos 0, the peak. For example 10 steps become 11
		// with xPos running -5..5, while 9 steps stay 9 with -4..4.
		final int n;
		n = (steps % 2) == 1 ? steps : steps + 1;
		final double[] result = new double[n];

		// Gaussian distribution over the steps, centered on the middle one.
		final double sigma = 5;
		final double sigmaSquared = sigma * sigma;
		final double norm;
		norm = 1 / (sigma * Math.sqrt(2 * Math.PI));

		int i;
		double x;
		double g, sum;

		i = 0;
		sum = 0;
		int max;
		max = (n - 1) / 2;

		for (int xPos = -max; xPos <= max; ++xPos) {
			x = xPos;
			// sigma stays 5 whatever n is, so on long moves nearly all motion happens within about
			// 15 steps of the middle. The .001 floor keeps the outer steps above zero.
			g = .001 + norm * Math.pow(Math.E, -(x * x / (sigmaSquared * 2)));
			result[i++] = g;
			sum += g;
		}

		// Now normalize to a total of 1.00
		for (int j = 0; j < result.length; ++j) {
			// Dividing by the sum makes the fractions add up to 1, so the steps cover the whole
			// dx, dy, dz apart from rounding, which the assignment after the loop removes.
			result[j] = result[j] / sum;
		}

		return result;
	}

	@Override
	public void stateChanged(final ChangeEvent e) {
		// Distances are rebuilt from scratch after every universe change.
		this.refreshData(this.universe);
		this.rebuildDistances();
		this.repaint();
	}

	/**
	 * Tracks the systems selected in the editor's tree and their distances.
	 */
	@Override
	public final void valueChanged(final TreeSelectionEvent e) {
		// For each changed path, the system is the second element.
		for (final TreePath p : e.getPaths()) {
			final Object[] entities;
			entities = p.getPath();

			// selectedSystems changes only here. Mouse clicks go through the editor instead.
			// s is added last, so addDistances pairs it with every system selected before it.
			if (e.isAddedPath(p)) {
				final solvora.starcat.model.System s;
				// Each changed path must have at least two elements, with a System second. Any
				// other shape throws here.
				s = ((solvora.starcat.model.System) entities[1]);
				this.selectedSystems.add(s);
				this.addDistances(s);
			} else {
				final solvora.starcat.model.System s;
				s = ((solvora.starcat.model.System) entities[1]);
				this.selectedSystems.remove(s);
				this.removeDistances(s);
			}
		}

		this.repaint();
	}

	@Override
	public void mouseEntered(final MouseEvent e) {
	}

	@Override
	public void mouseExited(final MouseEvent e) {
	}

	@Override
	public void mousePressed(final MouseEvent e) {
		// Recorded so the first drag delta is measured from the press point.
		this.mouseX = e.getX();
		this.mouseY = e.getY();

		final int mods;
		mods = e.getModifiersEx();

		if ((mods & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK
				&& (mods & InputEvent.BUTTON3_DOWN_MASK) == InputEvent.BUTTON3_DOWN_MASK) {
			System.err.println("movement");
		} else if (e.isPopupTrigger()) {
			this.handlePopup(e);
		}
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
		this.mouseX = e.getX();
		this.mouseY = e.getY();

		if (e.isPopupTrigger()) {
			this.handlePopup(e);
		}
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
		this.mouseX = e.getX();
		this.mouseY = e.getY();

		if (e.getButton() == MouseEvent.BUTTON1) {
			final int clickCount;
			clickCount = e.getClickCount();

			final solvora.starcat.model.System nearest;
			nearest = this.systemAt(this.mouseX, this.mouseY);
			// Double-clicking empty space recenters on the origin. Swing delivers the first click
			// of a double-click on its own with a count of 1, so that click is handled first.
			if (nearest == null) {
				if (clickCount == 2) {
					recenter(0, 0, 0);
				} else {
					// Unless SHIFT is held, clicking empty space clears the
					// selection.
					final int modifiers;
					modifiers = e.getModifiersEx();
					if (!((modifiers & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK)) {
						editor.clearSelection();
					}
				}
				return;
			}

			// Selection changes go through the editor. selectedSystems is updated only in
			// valueChanged.
			if (clickCount == 2) {
				recenter(nearest.getLocation());
			} else {
				// Is the system selected?
				if (this.selectedSystems.contains(nearest)) {
					// Remove it.
					this.editor.removeSelection(nearest);
				} else {
					// Now add this one
					this.editor.addSelection(nearest);
				}
			}
		}
	}

	void handlePopup(final MouseEvent e) {
		final solvora.starcat.model.System nearest;
		nearest = this.systemAt(this.mouseX, this.mouseY);
		// nearest may be null in some cases

		final JPopupMenu popup;
		popup = ContextualMenu.getPopupMenu(this.universe, nearest, this);
		if (popup != null) {
			popup.show(e.getComponent(), this.mouseX, this.mouseY);
		}
	}

	/**
	 * Repaints when the mouse is over a system, so its name is shown.
	 */
	@Override
	public void mouseMoved(final MouseEvent e) {
		this.mouseX = e.getX();
		this.mouseY = e.getY();

		final solvora.starcat.model.System s;
		s = this.systemAt(this.mouseX, this.mouseY);

		// Repaints only when the pointer is near a system, which is when a name label is shown,
		// or has just left one, so that its label goes.
		if (s != null || this.hovered != null) {
			this.repaint();
		}
		this.hovered = s;
	}

	/**
	 * Rotates the view while the left button is dragged.
	 */
	@Override
	public void mouseDragged(final MouseEvent e) {
		final int curX;
		final int curY;
		curX = e.getX();
		curY = e.getY();
		final int dX;
		final int dY;
		// Rotation is 0.002 per pixel, so a 500-pixel horizontal drag adds 1.0 to viewAngleX.
		dX = this.mouseX - curX;
		dY = this.mouseY - curY;

		final int mods;
		mods = e.getModifiersEx();

		if ((mods & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK) {
			this.viewAngleX += 2.0 / 1000 * dX;
			this.viewAngleY -= 2.0 / 1000 * dY;
			this.projection.setViewAngle(this.viewAngleX, this.viewAngleY,
					this.viewAngleZ);
			this.repaint();
		}

		// Updated on every drag, rotating or not, so each delta is relative to the previous event.
		this.mouseX = curX;
		this.mouseY = curY;
	}

	/**
	 * Zooms into or out of the Projection origination
	 */
	@Override
	public void mouseWheelMoved(final MouseWheelEvent e) {
		// Every event scales by exactly 1.1, whatever the rotation amount. A rotation of 0 takes
		// the divide branch.
		if (e.getWheelRotation() > 0) {
			this.screenPositionZ *= 1.1;
		} else {
			this.screenPositionZ /= 1.1;
		}
		this.projection.setScreenPositionZ(this.screenPositionZ);
		this.repaint();
	}

	private void addActions() {
	}

	/**
	 * Pooled entry of the depth buffer: a star projected to the screen.
	 */
	private static final class ZBuffer implements Comparable<ZBuffer> {
		int x;
		int y;
		double depth;
		solvora.starcat.model.System system;
		Star star;
		private static int nextZBuffer;

		/**
		 * The pool and its index are static, shared by every viewer. An entry is reused after the
		 * next reset(), so never keep a ZBuffer past the frame that filled it.
		 */
		static final ZBuffer getZBuffer(final int x, final int y,
				final double depth,
				final solvora.starcat.model.System system, final Star star) {
			ZBuffer z;

			if (ZBuffer.nextZBuffer < ZBuffer.zBufferPool.size()) {
				z = ZBuffer.zBufferPool.get(ZBuffer.nextZBuffer++);
			} else {
				z = new ZBuffer();
				ZBuffer.zBufferPool.add(z);
				++ZBuffer.nextZBuffer;
			}

			z.init(x, y, depth, system, star);

			return z;
		}

		static final void reset() {
			ZBuffer.nextZBuffer = 0;
		}

		/*
		 * Reversed for farthest first.
		 */
		@Override
		public final int compareTo(final ZBuffer other) {
			// Greater depth sorts first, so farther stars are drawn first and nearer ones paint
			// over them. Equal depths return 0 and keep their order, since Collections.sort is
			// stable.
			if (this.depth < other.depth) {
				return 1;
			} else if (this.depth > other.depth) {
				return -1;
			} else {
				return 0;
			}
		}

		private final void init(final int x, final int y, final double depth,
				final solvora.starcat.model.System system, final Star star) {
			this.x = x;
			this.y = y;
			this.depth = depth;
			this.system = system;
			this.star = star;
		}

		private static final List<ZBuffer> zBufferPool = new ArrayList<ZBuffer>();
	}

	private class Distance {
		final solvora.starcat.model.System s1;
		final solvora.starcat.model.System s2;
		final Line line;

		Distance(final solvora.starcat.model.System s1,
				final solvora.starcat.model.System s2, final Line line) {
			this.s1 = s1;
			this.s2 = s2;
			this.line = line;
		}
	}

	/**
	 * Distance maximum beyond which lines between selected entities won't be
	 * drawn.
	 */
	private double distanceThreshold = 5.0;

	private boolean showGrid = true;
	private boolean showDistances = true;
	private boolean showRoutes = true;
	private boolean showBoundaries = true;

	/**
	 * Off by default.
	 */
	private boolean isAntiAliased = false;

	private int mouseX;
	private int mouseY;
	/**
	 * The system under the pointer at the last move, or null.
	 */
	private solvora.starcat.model.System hovered;

	private int width;
	private int height;

	private double screenPositionX = 0.0;
	private double screenPositionY = 0.0;
	private double screenPositionZ = 600.0;
	private double viewAngleX = 0.3000;
	private double viewAngleY = 3.4516;
	private double viewAngleZ = 3.1416;

	private Grid grid;

	private Rectangle bounds;

	private int[] x;
	private int[] y;

	private solvora.starcat.model.System[] systems;
	private Star[] stars;
	private Distance[] distances;
	private Route[] routes;
	private Boundary[] boundaries;

	/**
	 * Instead of doing {System.arraycopy} between arrays for entries that we no
	 * longer needs, simply ignore extra entries in arrays since we already know
	 * the count of what we want.
	 */
	private int starCount;
	private int distanceCount;
	private int routeCount;
	private int boundaryCount;

	private final Triple xyz = new Triple();

	private final Editor editor;

	private final Projection projection;

	private final Universe universe;

	private final Dimension minimumSize = new Dimension(32, 32);

	private final Dimension preferredSize = new Dimension(800, 800);

	private final List<ZBuffer> depthBuffer;

	private final List<solvora.starcat.model.System> selectedSystems = new ArrayList<solvora.starcat.model.System>();

	/**
	 * Memory caching of star images by apparent integral size.
	 */
	private static final Map<Integer, Map<Color, BufferedImage>> starImages = new HashMap<Integer, Map<Color, BufferedImage>>();

	private static final double MIN_DIST = 1e-7;

	/**
	 * A handy quantity.
	 */
	private static final double FOUR_PI = 4 * Math.PI;

	/**
	 * Cache of dimmed variants of star colors.
	 */
	private final Map<Color, Color> dimColor = new HashMap<Color, Color>();

	private final Color countColor = new Color(0x40, 0xA0, 0, 0xC0);
	private final Color distanceColor = new Color(0xC0, 0x80, 0x40);
}
