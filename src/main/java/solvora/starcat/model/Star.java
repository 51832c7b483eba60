package solvora.starcat.model;

import static solvora.starcat.model.Attribute.Type.DERIVED;
import static solvora.starcat.model.Attribute.Type.STANDARD;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Temperature drives classification: setting it updates hrClass and color. Mass and radius are
 * Sun-relative.
 */
public class Star extends Body
{
	public Star()
	{
		this(null);
	}

	public Star(UUID uuid)
	{
		super(uuid);
	}

	public void setTemperature(double temperature)
	{
		// Only a changed temperature reclassifies and marks dirty.
		if(this.temperature != temperature) {
			this.temperature = temperature;
			updateClassification();
			setDirty(true);
		}
	}

	public double getTemperature()
	{
		return(temperature);
	}

	public void setAbsoluteMagnitude(double absoluteMagnitude)
	{
		if(this.absoluteMagnitude != absoluteMagnitude) {
			this.absoluteMagnitude = absoluteMagnitude;
			setDirty(true);
		}
	}

	public double getAbsoluteMagnitude()
	{
		return(absoluteMagnitude);
	}

	public double luminosity()
	{
		// Stefan–Boltzmann in solar units: L = R²·(T/5778)⁴. Example: R = 1, T = 5778 gives 1; R =
		// 2 at the same temperature gives 4.
		return radius * radius * Math.pow(temperature / 5778, 4);
	}

	public String hrClass()
	{
		return hrClass;
	}

	public static double temperature(String hrClass)
	{
		// Only the first two characters are used; any further characters are ignored.
		if(hrClass.length() < 2) {
			throw new IllegalArgumentException("Must have a 2+ character spectral class, not '" + hrClass + "'");
		}
		if("OBAFGKMEJ".indexOf(hrClass.substring(0,1)) < 0) {
			throw new IllegalArgumentException("Spectral class must begin with one of OBAFGKMEJ, not '" + hrClass.charAt(0) + "'");
		}
		if("0123456789".indexOf(hrClass.substring(1,2)) < 0) {
			throw new IllegalArgumentException("Spectral class' subtype number must be in range 0-9, not '" + hrClass.charAt(1) + "'");
		}

		String s = hrClass.substring(0, 2);
		char   h = hrClass.charAt(0);
		char   r = hrClass.charAt(1);

		// Starts above the hottest entry so classes hotter than O4 interpolate from it. Example:
		// O2 gives 55000 - (55000 - 48000)/3 ≈ 52667.
		double temp = 55000;
		// Relies on hrInfo being ordered hottest first. An exact two-character match returns that
		// entry's maxTemp; otherwise the first entry with the same letter and a higher subtype
		// interpolates linearly from the previous entry. Example: B4 sits between B3 = 18700 and
		// B5 = 15400, divisor 5 - 4 + 1 = 2, giving 17050. Single-letter entries never match
		// exactly; with no hit, the last entry's maxTemp (1) is returned.
		for(HRInfo n : hrInfo) {
			if(n.hrClass.equals(s)) {
				return n.maxTemp;  // Exact class match: take its max temperature.
			} else if(n.hrClass.charAt(0) == h && n.hrClass.length() > 1 && n.hrClass.charAt(1) > r) {
				double dTemp = temp - n.maxTemp;
				return temp - dTemp / (n.hrClass.charAt(1) - r + 1);
			}
			temp = n.maxTemp;
		}

		return temp;
	}

	public Color color()
	{
		// White until a temperature has been set through setTemperature, the only place color is
		// assigned.
		return(color == null ? Color.white : color);
	}

	/**
	 * Calculate how bright a star would appear to be at a particular distance.
	 *
	 * @param distanceParsec The distance in parsecs.
	 * @return The star's apparent magnitude.
	 */
	public double apparentMagnitude(double distanceParsec)
	{
		return apparentMagnitude(absoluteMagnitude, distanceParsec);
	}

	/**
	 * Calculate how bright a star would appear to be at a particular distance given its absolute magnitude.
	 *
	 * @param absoluteMagnitude Particular stars have this value.
	 * @param distanceParsec The distance in parsecs.
	 * @return The star's apparent magnitude.
	 */
	public static double apparentMagnitude(double absoluteMagnitude, double distanceParsec)
	{
		// Distance modulus: m = M - 5(1 - log10 d). At 10 pc, m equals M; at 100 pc, m = M + 5.
		return (absoluteMagnitude - 5 * (1 - Math.log10(distanceParsec)));
	}

	/**
	 * Calculate a star's radius based on its temperature and ratio of luminosity to the Sun's.
	 *
	 * @param temperature The star's temperature in degrees Kelvin.
	 * @param luminosity The star's luminosity in Lu (Sun = 1.0)
	 * @return The radius (Sun = 1).
	 */
	public static double radius(double temperature, double luminosity)
	{
		// Radius scales as √L / T², the inverse of luminosity(): doubling temperature at fixed
		// luminosity quarters the radius, and quadrupling luminosity doubles it.
		return(5778.0 * 5778.0 * Math.sqrt(luminosity / Math.pow(temperature, 4)));
	}

	/**
	 * Escape velocity for this star.
	 *
	 * @return The velocity relative to the Sun's (Sun=1).
	 */
	public double escapeVelocity()
	{
		return escapeVelocity(getRadius());
	}

	/**
	 * Escape velocity for this star with the requested radius.
	 *
	 * @param radius The body's radius to use for purposes of the escape velocity calculation (it need not be the
	 *        body's actual radius).
	 * @return The velocity relative to the Sun's (Sun=1).
	 */
	@Override
	public double escapeVelocity(double radius)
	{
		// Normalized so that a mass and radius of 1 yield 1
		return(Math.sqrt(2.654248800376E14 * getMass() / (RADIUS_SUN * radius))
				/ 617.7635041006437);
	}

	/**
	 * Distance from the star at which a planet would receive the same energy as the Earth.
	 *
	 * @return The distance in AU.
	 */
	public double idealHabitableZoneRadius()
	{
		// Received flux falls off as L/r², so r = √L gives Earth's flux. Example: L = 4 gives 2
		// AU, an inner edge ≈ 1.45 AU and an outer edge ≈ 6.0 AU.
		return Math.sqrt(luminosity());
	}

	/**
	 * The inner edge of the star's habitable zone.
	 *
	 * @return The distance in AU.
	 */
	public double innerHabitableZoneRadius()
	{
		// Edge where received flux is 1.9025 times Earth's.
		return Math.sqrt(luminosity() / 1.9025);
	}

	/**
	 * The outer edge of the star's habitable zone.
	 *
	 * @return The distance in AU.
	 */
	public double outerHabitableZoneRadius()
	{
		// Edge where received flux is 0.1111 times Earth's.
		return Math.sqrt(luminosity() / 0.1111);
	}

	/**
	 * Writes static Attribute objects shared by every star.
	 */
	private void updateCalculatedFields()
	{
		attrHRClass.setValue(hrClass());
		attrLum.setValue(luminosity());
		attrArea.setValue(surfaceArea());
		attrGrav.setValue(surfaceGravity());
		attrEscape.setValue(escapeVelocity());
		attrMinHabitable.setValue(innerHabitableZoneRadius());
		attrAvgHabitable.setValue(idealHabitableZoneRadius());
		attrMaxHabitable.setValue(outerHabitableZoneRadius());
	}

	@Override
	public void getAttributes(List<Attribute> attr)
	{
		super.getAttributes(attr);
		attr.add(attrMass.setValue(getMass()));
		attr.add(attrRadius.setValue(getRadius()));
		attr.add(attrTemp.setValue(getTemperature()));
		attr.add(attrAbsMag.setValue(getAbsoluteMagnitude()));

		attr.add(attrHRClass);
		attr.add(attrLum);
		attr.add(attrArea);
		attr.add(attrGrav);
		attr.add(attrEscape);
		attr.add(attrMinHabitable);
		attr.add(attrAvgHabitable);
		attr.add(attrMaxHabitable);

		updateCalculatedFields();
	}

	@Override
	public void setAttribute(Object field, String value) throws Exception
	{
		Attribute a = null;
		if(field == attrMass.getComponent()) {
			a = attrMass;
		} else if(field == attrRadius.getComponent()) {
			a = attrRadius;
		} else if(field == attrTemp.getComponent()) {
			a = attrTemp;
		} else if(field == attrAbsMag.getComponent()) {
			a = attrAbsMag;
		}
		if(a == null) {
			super.setAttribute(field, value);
		} else {
			a.setValue(value);
			List<Attribute> tmp = new ArrayList<>();
			tmp.add(a);
			setAttributes(tmp);
		}
		updateCalculatedFields();
	}

	@Override
	public void setAttributes(List<Attribute> attr) throws Exception
	{
		// Same order and identity matching as in Satellite; unknown attributes are passed over.
		super.setAttributes(attr);
		for(Attribute a : attr) {
			try {
				if(a == attrMass) {
					setMass(Double.parseDouble(attrMass.getValue()));
				} else if(a == attrRadius) {
					setRadius(Double.parseDouble(attrRadius.getValue()));
				} else if(a == attrTemp) {
					setTemperature(Double.parseDouble(attrTemp.getValue()));
				} else if(a == attrAbsMag) {
					setAbsoluteMagnitude(Double.parseDouble(attrAbsMag.getValue()));
				}
			} catch(Exception x) {
				// A failure stops the loop; earlier attributes stay applied and the parse error is
				// kept as the cause.
				Exception e = new Exception("Unable to set attribute '" + a.getIdentifier() + "'");
				e.initCause(x);
				throw e;
			}
		}
	}

	/** Derives the spectral class and display color from the temperature. */
	private void updateClassification()
	{
		// Temperature is truncated to int before the lookup.
		HRInfo n = HRInfo.find((int) temperature, hrInfo);
		hrClass = n.hrClass;
		color = n.color;
	}

	private static class HRInfo
	{
		final int    maxTemp;
		final String hrClass;
		final Color  color;

		HRInfo(int maxTemp, String hrClass, Color color)
		{
			this.maxTemp = maxTemp;
			this.hrClass = hrClass;
			this.color = color;
		}

		/**
		 * Returns the entry just before the first one whose maxTemp the temperature reaches.
		 * Examples: 5800 K gives G2, 5860 K gives G0, 48000 K or more gives O4, below 1 K gives J.
		 */
		static final HRInfo find(int temp, HRInfo[] hrInfo)
		{
			HRInfo last = hrInfo[0];
			for(HRInfo n : hrInfo) {
				if(temp >= n.maxTemp) {
					break;
				}
				last = n;
			}
			return last;
		}
	}

	/**
	 * Must stay ordered by descending maxTemp, which find() and temperature(String) both depend
	 * on. Each maxTemp is the exclusive upper bound of its class.
	 */
	static final HRInfo[] hrInfo = {
			new HRInfo( 48000, "O4", new Color(240, 240, 240)),
			new HRInfo( 44500, "O5", new Color(232, 232, 234)),
			new HRInfo( 41000, "O6", new Color(224, 224, 228)),
			new HRInfo( 38000, "O7", new Color(216, 216, 222)),
			new HRInfo( 35800, "O8", new Color(208, 208, 216)),
			new HRInfo( 33000, "O9", new Color(200, 200, 210)),

			new HRInfo( 30000, "B0", new Color(192, 200, 210)),
			new HRInfo( 25400, "B1", new Color(184, 196, 210)),
			new HRInfo( 22000, "B2", new Color(176, 192, 210)),
			new HRInfo( 18700, "B3", new Color(168, 188, 210)),
			new HRInfo( 15400, "B5", new Color(160, 184, 210)),
			new HRInfo( 14000, "B6", new Color(152, 180, 210)),
			new HRInfo( 13000, "B7", new Color(146, 176, 210)),
			new HRInfo( 11900, "B8", new Color(138, 172, 210)),
			new HRInfo( 10500, "B9", new Color(130, 168, 210)),

			new HRInfo(  9520, "A0", new Color(134, 172, 204)),
			new HRInfo(  9230, "A1", new Color(138, 178, 198)),
			new HRInfo(  8970, "A2", new Color(142, 182, 192)),
			new HRInfo(  8720, "A3", new Color(145, 188, 186)),
			new HRInfo(  8200, "A5", new Color(148, 194, 180)),
			new HRInfo(  7850, "A7", new Color(152, 200, 172)),
			new HRInfo(  7580, "A8", new Color(156, 204, 176)),

			new HRInfo(  7200, "F0", new Color(160, 210, 160)),
			new HRInfo(  6890, "F2", new Color(172, 212, 152)),
			new HRInfo(  6440, "F5", new Color(184, 214, 144)),
			new HRInfo(  6200, "F8", new Color(196, 216, 136)),

			new HRInfo(  6030, "G0", new Color(208, 218, 128)),
			new HRInfo(  5860, "G2", new Color(220, 220, 120)),
			new HRInfo(  5770, "G5", new Color(220, 204, 120)),
			new HRInfo(  5570, "G8", new Color(220, 198, 120)),

			new HRInfo(  5250, "K0", new Color(220, 190, 120)),
			new HRInfo(  5080, "K1", new Color(220, 180, 116)),
			new HRInfo(  4900, "K2", new Color(220, 166, 110)),
			new HRInfo(  4730, "K3", new Color(220, 152, 104)),
			new HRInfo(  4590, "K4", new Color(220, 140,  98)),
			new HRInfo(  4350, "K5", new Color(220, 126,  92)),
			new HRInfo(  4060, "K7", new Color(220, 112,  86)),

			new HRInfo(  3850, "M0", new Color(220, 100, 80)),
			new HRInfo(  3720, "M1", new Color(210, 92, 74)),
			new HRInfo(  3580, "M2", new Color(200, 86, 70)),
			new HRInfo(  3470, "M3", new Color(190, 78, 64)),
			new HRInfo(  3370, "M4", new Color(180, 72, 58)),
			new HRInfo(  3240, "M5", new Color(170, 64, 52)),
			new HRInfo(  3050, "M6", new Color(160, 58, 46)),
			new HRInfo(  2940, "M7", new Color(150, 50, 40)),
			new HRInfo(  2640, "M8", new Color(140, 42, 34)),
			new HRInfo(  2510, "M9", new Color(130, 36, 28)),

			new HRInfo(  1800, "E0", new Color(120, 28, 22)),
			new HRInfo(  1600, "E2", new Color(110, 22, 18)),
			new HRInfo(  1300, "E4", new Color(100, 14, 12)),
			new HRInfo(  1000, "E6", new Color( 90,  8,  6)),
			new HRInfo(   800, "E8", new Color( 80,  0,  0)),

			new HRInfo(   500,    "T", new Color(70, 0, 0)),
			new HRInfo(   370,    "Y", new Color(60, 0, 0)),
			new HRInfo(     1,    "J", new Color(40, 0, 0)),
	};

	private double absoluteMagnitude;
	private double temperature;
	private Color  color;
	private String hrClass;

	/** units: kilograms. */
	static final double MASS_SUN = 1.9891E30;
	/** units: meters. */
	static final double RADIUS_SUN = 695500e3;

	// Standard
	private static final Attribute attrMass    = new Attribute(STANDARD, "mass", "Mass (Sun=1)", null);
	private static final Attribute attrRadius  = new Attribute(STANDARD, "radius", "Radius (Sun=1)", null);
	private static final Attribute attrTemp    = new Attribute(STANDARD, "temperature", "Temperature (°K)", null);
	private static final Attribute attrAbsMag  = new Attribute(STANDARD, "absmag", "Absolute Magnitude",   null);
	// Classification or Calculated or Totals
	private static final Attribute attrHRClass = new Attribute(DERIVED, "hrclass", "H-R Class", null);
	private static final Attribute attrLum     = new Attribute(DERIVED, "luminosity", "Luminosity (Sun=1)", null);
	private static final Attribute attrArea    = new Attribute(DERIVED, "surfacearea", "Surface area (Sun=1)", null);
	private static final Attribute attrGrav    = new Attribute(DERIVED, "surfacegravity", "Surface gravity (Sun=1)", null);
	private static final Attribute attrEscape  = new Attribute(DERIVED, "escapevelocity", "Escape velocity", null);
	// Other
	private static final Attribute attrMinHabitable = new Attribute(DERIVED, "minhabitablerad", "Inner habitable zone (Earth=1)", null);
	private static final Attribute attrAvgHabitable = new Attribute(DERIVED, "avghabitablerad", "Ideal habitable zone (Earth=1)", null);
	private static final Attribute attrMaxHabitable = new Attribute(DERIVED, "maxhabitablerad", "Outer habitable zone (Earth=1)", null);
}
