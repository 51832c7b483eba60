package solvora.starcat.model;

import static solvora.starcat.model.Attribute.Type.DERIVED;
import static solvora.starcat.model.Attribute.Type.STANDARD;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Mass and radius are Earth-relative; mass is converted to solar masses before any orbital
 * calculation.
 */
public class Satellite extends Body
{
	public Satellite()
	{
		this(null);
	}

	public Satellite(UUID uuid)
	{
		super(uuid);
	}

	public void setAlbedo(double albedo)
	{
		// Dirty is set only when the value actually changes.
		if(this.albedo != albedo) {
			this.albedo = albedo;
			setDirty(true);
		}
	}

	public double getAlbedo()
	{
		return(albedo);
	}

	/**
	 * Orbital radius at perihelion.
	 *
	 * @param otherMasses Sum of all other objects' masses in orbit around the same object as this
	 * @return The distance in AU
	 */
	public double orbitalRadiusMinimum(double otherMasses)
	{
		// With eccentricity 0 the minimum equals the average.
		return orbitalRadiusAverage(otherMasses) * (1 - eccentricity);
	}

	/**
	 * @param otherMasses Sum of all other objects' masses in orbit around the same object as this
	 * @return The distance in AU
	 */
	public double orbitalRadiusAverage(double otherMasses)
	{
		// Kepler's third law in solar units: a³ = P²·M, with P in years, M in solar masses and a
		// in AU. Example: P = 1, M = 1 gives a = 1; P = 8, M = 1 gives a = 4. This body's own mass
		// is converted from Earth masses before it is added.
		double mass = otherMasses + getMass()*EARTH_MASS_IN_SOLAR_MASSES;
		return Math.pow(orbitalPeriod * orbitalPeriod * mass, ONE_THIRD);
	}

	/**
	 * Orbital radius at aphelion.
	 *
	 * @param otherMasses Sum of all other objects' masses in orbit around the same object as this
	 * @return The distance in AU
	 */
	public double orbitalRadiusMaximum(double otherMasses)
	{
		return orbitalRadiusAverage(otherMasses) * (1 + eccentricity);
	}

	/**
	 * @param otherMasses Sum of the masses of all of this body's satellites (we're only interested in those that affect
	 *        this body's orbit; hence, it's not the simple sum of all the masses of all the objects with the same
	 *        parent) plus the mass of this body's parent. [As another example, if a star has three planets and one of
	 *        the planets has two moons, then if this moon's calculation needs to include the planet's total mass,
	 *        <i>don't</i> include the star's total mass.]
	 * @param totalLuminosity The sum total of the luminosities of all of this body's parent's brightest parents
	 *        (because if we're looking at an object with multiple stars, we don't really care that one of those stars
	 *        might have individual planets in orbit).
	 * @return Returns the energy in Lu ("luminosities").
	 */
	public double energyReceivedMinimum(double otherMasses, double totalLuminosity)
	{
		// The least energy arrives at the farthest point of the orbit.
		double r = orbitalRadiusMaximum(otherMasses);
		// Inverse-square falloff: luminosity 1 at r = 1 gives 1, at r = 2 gives 0.25.
		return totalLuminosity/(r*r);
	}

	/**
	 * @param otherMasses Sum of the masses of all of this body's satellites (we're only interested in those that affect
	 *        this body's orbit; hence, it's not the simple sum of all the masses of all the objects with the same
	 *        parent) plus the mass of this body's parent. [As another example, if a star has three planets and one of
	 *        the planets has two moons, then if this moon's calculation needs to include the planet's total mass,
	 *        <i>don't</i> include the star's total mass.]
	 * @param totalLuminosity The sum total of the luminosities of all of this body's parent's brightest parents
	 *        (because if we're looking at an object with multiple stars, we don't really care that one of those stars
	 *        might have individual planets in orbit).
	 * @return Returns the energy in Lu ("luminosities").
	 */
	public double energyReceivedAverage(double otherMasses, double totalLuminosity)
	{
		double r = orbitalRadiusAverage(otherMasses);
		return totalLuminosity/(r*r);
	}

	/**
	 * @param otherMasses Sum of the masses of all of this body's satellites (we're only interested in those that affect
	 *        this body's orbit; hence, it's not the simple sum of all the masses of all the objects with the same
	 *        parent) plus the mass of this body's parent. [As another example, if a star has three planets and one of
	 *        the planets has two moons, then if this moon's calculation needs to include the planet's total mass,
	 *        <i>don't</i> include the star's total mass.]
	 * @param totalLuminosity The sum total of the luminosities of all of this body's parent's brightest parents
	 *        (because if we're looking at an object with multiple stars, we don't really care that one of those stars
	 *        might have individual planets in orbit).
	 * @return Returns the energy in Lu ("luminosities").
	 */
	public double energyReceivedMaximum(double otherMasses, double totalLuminosity)
	{
		double r = orbitalRadiusMinimum(otherMasses);
		return totalLuminosity/(r*r);
	}

	/**
	 * Escape velocity for this satellite.
	 *
	 * @return The velocity relative to Earth's (Earth=1).
	 */
	public double escapeVelocity()
	{
		return escapeVelocity(getRadius());
	}

	/**
	 * Escape velocity for this satellite with the requested radius.
	 *
	 * @param radius The body's radius to use for purposes of the escape velocity calculation (it need not be the
	 *        body's actual radius).
	 * @return The velocity relative to Earth's (Earth=1).
	 */
	@Override
	public double escapeVelocity(double radius)
	{
		// Normalized so that a mass and radius of 1 yield 1
		return(Math.sqrt(7.9720088378E08 * getMass() / (RADIUS_EARTH * radius))
				/ 11.186047904204202);
	}

	/**
	 * Writes into static Attribute objects shared by every satellite, so their values reflect
	 * whichever satellite ran this last.
	 */
	private void updateCalculatedFields()
	{
		attrArea.setValue(surfaceArea());
		attrGrav.setValue(surfaceGravity());
		attrEscape.setValue(escapeVelocity());
		
		double centralMass = 0;
		double centralLuminosity = 0;
		{
			// Walks up every Body ancestor until the first null or non-Body parent. Stars add
			// their mass in solar masses and their luminosity; other bodies add mass converted
			// from Earth masses. Example: a moon of a 1-Earth-mass planet around a 1-solar-mass
			// star gets centralMass ≈ 1.000003.
			Entity e = getParent();
			while(e != null && (e instanceof Body)) {
				Body body = (Body) e;
				if(e instanceof Star) {
					centralMass += body.getMass();
					centralLuminosity += ((Star) body).luminosity();
				} else {
					centralMass += body.getMass() * EARTH_MASS_IN_SOLAR_MASSES;
				}
				e = e.getParent();
			}
		}
		attrMinOrbit.setValue(orbitalRadiusMinimum(centralMass));
		attrAvgOrbit.setValue(orbitalRadiusAverage(centralMass));
		attrMaxOrbit.setValue(orbitalRadiusMaximum(centralMass));
		
		attrMinEnergy.setValue(energyReceivedMinimum(centralMass, centralLuminosity));
		attrAvgEnergy.setValue(energyReceivedAverage(centralMass, centralLuminosity));
		attrMaxEnergy.setValue(energyReceivedMaximum(centralMass, centralLuminosity));
	}

	@Override
	public void getAttributes(List<Attribute> attr)
	{
		// The derived attributes are added before updateCalculatedFields fills them; because the
		// same objects are added, the list still sees the new values.
		super.getAttributes(attr);
		attr.add(attrMass.setValue(getMass()));
		attr.add(attrRadius.setValue(getRadius()));
		attr.add(attrAlbedo.setValue(getAlbedo()));

		attr.add(attrArea);
		attr.add(attrGrav);
		attr.add(attrEscape);

		attr.add(attrMinOrbit);
		attr.add(attrAvgOrbit);
		attr.add(attrMaxOrbit);

		attr.add(attrMinEnergy);
		attr.add(attrAvgEnergy);
		attr.add(attrMaxEnergy);

		updateCalculatedFields();
	}

	@Override
	public void setAttribute(Object field, String value) throws Exception
	{
		Attribute a = null;
		// Fields are matched by identity against each attribute's component; anything unmatched
		// goes to the superclass.
		if(field == attrMass.getComponent()) {
			a = attrMass;
		} else if(field == attrRadius.getComponent()) {
			a = attrRadius;
		} else if(field == attrAlbedo.getComponent()) {
			a = attrAlbedo;
		}
		if(a == null) {
			super.setAttribute(field, value);
		} else {
			// Routed through setAttributes so parsing and error wrapping happen in one place.
			a.setValue(value);
			List<Attribute> tmp = new ArrayList<>();
			tmp.add(a);
			setAttributes(tmp);
		}
		// Recalculated on both paths, since any changed input can alter the derived values.
		updateCalculatedFields();
	}

	@Override
	public void setAttributes(List<Attribute> attr) throws Exception
	{
		// The superclass handles its own attributes first. Attributes are matched here by
		// identity; unknown ones are passed over.
		super.setAttributes(attr);
		for(Attribute a : attr) {
			try {
				if(a == attrMass) {
					setMass(Double.parseDouble(attrMass.getValue()));
				} else if(a == attrRadius) {
					setRadius(Double.parseDouble(attrRadius.getValue()));
				} else if(a == attrAlbedo) {
					setAlbedo(Double.parseDouble(attrAlbedo.getValue()));
				}
			} catch(Exception x) {
				// A failure stops the loop, leaving attributes earlier in the list already
				// applied. The original parse error is kept as the cause.
				Exception e = new Exception("Unable to set attribute '" + a.getIdentifier() + "'");
				e.initCause(x);
				throw e;
			}
		}
	}

	private static final double ONE_THIRD = 1.0/3;

	protected double albedo;

	/** The mass of Earth in Kg. */
	static final double MASS_EARTH = 5.97360E24;
	/** The radius of Earth in meters. */
	static final double RADIUS_EARTH = 6371.1e3;

	/** The mass of Earth in solar masses (MASS_EARTH / MASS_SUN). */
	static final double EARTH_MASS_IN_SOLAR_MASSES = 3.003167230256045e-06;

	// Standard
	private static final Attribute attrMass   = new Attribute(STANDARD, "mass",         "Mass (Earth=1)",         null);
	private static final Attribute attrRadius = new Attribute(STANDARD, "radius",       "Radius (Earth=1)",       null);
	private static final Attribute attrAlbedo = new Attribute(STANDARD, "albedo",       "Albedo",                 null);
	// Calculated or Total
	private static final Attribute attrArea   = new Attribute(DERIVED, "surfacearea",   "Surface area (Earth=1)", null);
	private static final Attribute attrGrav   = new Attribute(DERIVED, "surfacegravity","Surface gravity (Earth=1)", null);
	private static final Attribute attrEscape = new Attribute(DERIVED, "escapevelocity","Escape velocity",        null);
	// Orbit
	private static final Attribute attrMinOrbit = new Attribute(DERIVED, "minorbit", "Minimum Orbit (Earth=1)", null);
	private static final Attribute attrAvgOrbit = new Attribute(DERIVED, "avgorbit", "Average Orbit (Earth=1)", null);
	private static final Attribute attrMaxOrbit = new Attribute(DERIVED, "maxorbit", "Maximum Orbit (Earth=1)", null);
	// Energy
	private static final Attribute attrMinEnergy = new Attribute(DERIVED, "minenergy", "Minimum Energy (Earth=1)", null);
	private static final Attribute attrAvgEnergy = new Attribute(DERIVED, "avgenergy", "Average Energy (Earth=1)", null);
	private static final Attribute attrMaxEnergy = new Attribute(DERIVED, "maxenergy", "Maximum Energy (Earth=1)", null);
}
