/*
 * Stores the physical and orbital values shared by stars and satellites and exposes six of them
 * for editing through Attribute objects. Each setter assigns its value and marks the entity dirty
 * only when the new value differs. getAttributes appends the Entity extras and then the six
 * orbital attributes loaded with this body's values, and setAttribute finds which attribute owns
 * an edited text component and applies its text through setAttributes, which parses it as a
 * double. The six Attribute objects are static, so all bodies share the same text fields, and
 * those fields hold whichever body's values were loaded last.
 */
package solvora.starcat.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Common functionality shared by the Satellite and Star subtypes.
 *
 */
public abstract class Body extends Entity implements Comparable<Body>
{
	//
	// Planetary characteristics.
	//
	
	protected double mass;
	protected double radius;
	protected double orbitalPeriod;		// In years.
	protected double eccentricity;
	protected double inclination;
	protected double ascendingNode;
	protected double rotationPeriod;	// In days.
	protected double axialTilt;
	
	protected static final double TWO_G = 1.3347696e-10;		// 2*Gravitational Constant (m^3/(kg s^2))
	
	public Body()
	{
		// A null UUID makes Entity generate a random one.
		this(null);
	}
	
	public Body(UUID uuid)
	{
		super(uuid);
	}
	
	//
	// Universal getters and setters.
	//

	public void setMass(double mass)
	{
		// With !=, an unchanged value leaves the dirty flag alone, but NaN never equals itself, so
		// setting NaN marks the body dirty every time; the other setters follow the same pattern.
		if (this.mass != mass)
		{
			this.mass = mass;
			setDirty(true);
		}
	}
	public double getMass() { return mass; }
	
	public void setRadius(double radius)
	{
		if (this.radius != radius)
		{
			this.radius = radius;
			setDirty(true);
		}
	}
	public double getRadius() { return radius; }
	
	public void setOrbitalPeriod(double orbitalPeriod)
	{
		if (this.orbitalPeriod != orbitalPeriod)
		{
			this.orbitalPeriod = orbitalPeriod;
			setDirty(true);
		}
	}
	public double getOrbitalPeriod() { return orbitalPeriod; }
	
	public void setEccentricity(double eccentricity)
	{
		if (this.eccentricity != eccentricity)
		{
			this.eccentricity = eccentricity;
			setDirty(true);
		}
	}
	public double getEccentricity() { return eccentricity; }
	
	public void setInclination(double inclination)
	{
		if (this.inclination != inclination)
		{
			this.inclination = inclination;
			setDirty(true);
		}
	}
	public double getInclination() { return inclination; }
	
	public void setAscendingNode(double ascendingNode)
	{
		if (this.ascendingNode != ascendingNode)
		{
			this.ascendingNode = ascendingNode;
			setDirty(true);
		}
	}
	public double getAscendingNode() { return ascendingNode; }
	
	public void setRotationPeriod(double rotationPeriod)
	{
		if (this.rotationPeriod != rotationPeriod)
		{
			this.rotationPeriod = rotationPeriod;
			setDirty(true);
		}
	}
	public double getRotationPeriod() { return rotationPeriod; }
	
	public void setAxialTilt(double axialTilt)
	{
		if (this.axialTilt != axialTilt)
		{
			this.axialTilt = axialTilt;
			setDirty(true);
		}
	}
	public double getAxialTilt() { return axialTilt; }
	
	/**
	 * The calculation of escape velocity is not the same for all subtypes, so
	 * this must be defined by each subtype.
	 * 
	 * @param distance The distance from the body's center.
	 * @return The escape velocity.
	 */

	public abstract double escapeVelocity(double distance);
	
	public double surfaceArea()
	{
		return Math.pow(radius, 2);
	}
	
	public double surfaceGravity()
	{
		// A radius of zero divides by zero and gives Infinity, or NaN when the mass is also zero.
		return  mass / (radius * radius);
	}

	//
	// Manage GUI components
	//
	
	private void updateCalculatedFields()
	{
		// Calculate any fields that require all values be current.
	}
	
	@Override
	public void getAttributes(List<Attribute> attr)
	{
		super.getAttributes(attr);
		
		// List order sets the order in which these follow the extras, and WriteStarcat writes
		// STANDARD attributes in this same order.
		attr.add(attrYear.setValue(getOrbitalPeriod()));
		attr.add(attrEcc.setValue(getEccentricity()));
		attr.add(attrIncl.setValue(getInclination()));
		attr.add(attrAscN.setValue(getAscendingNode()));
		attr.add(attrTilt.setValue(getAxialTilt()));
		attr.add(attrDay.setValue(getRotationPeriod()));
		
		updateCalculatedFields();
	}
	
	@Override
	public void setAttribute(Object field, String value) throws Exception
	{
		Attribute attribute = null;
		// field is matched by identity against each shared text component, and any other field
		// goes to Entity, which checks its extras.
		if (field == attrYear.getComponent()) attribute = attrYear;
		else if (field == attrEcc.getComponent()) attribute = attrEcc;
		else if (field == attrIncl.getComponent()) attribute = attrIncl;
		else if (field == attrAscN.getComponent()) attribute = attrAscN;
		else if (field == attrTilt.getComponent()) attribute = attrTilt;
		else if (field == attrDay.getComponent()) attribute = attrDay;
		
		if (attribute == null)
		{
			super.setAttribute(field, value);
		}
		else
		{
			// The text is stored in the shared field first and then applied through setAttributes,
			// so parsing and error wrapping happen in one place; the Entity pass inside ignores it
			// because it isn't EXTRA.
			attribute.setValue(value);

			List<Attribute> tmp = new ArrayList<>();
			tmp.add(attribute);
			setAttributes(tmp);
		}
		
		updateCalculatedFields();
	}
	
	@Override
	public void setAttributes(List<Attribute> attr) throws Exception
	{
		// Entity applies the EXTRA attributes first, and this loop then handles the six orbital
		// ones by identity and ignores all others.
		super.setAttributes(attr);
		
		for (Attribute attribute : attr)
		{
			try
			{
				if (attribute == attrYear)
					setOrbitalPeriod(Double.parseDouble(attrYear.getValue()));
				else if (attribute == attrEcc)
					setEccentricity(Double.parseDouble(attrEcc.getValue()));
				else if (attribute == attrIncl)
					setInclination(Double.parseDouble(attrIncl.getValue()));
				else if (attribute == attrAscN)
					setAscendingNode(Double.parseDouble(attrAscN.getValue()));
				else if (attribute == attrTilt)
					setAxialTilt(Double.parseDouble(attrTilt.getValue()));
				else if (attribute == attrDay)
					setRotationPeriod(Double.parseDouble(attrDay.getValue()));
			} catch (Exception x)
			{
				// If eccentricity holds "abc", parseDouble fails before the setter runs, so
				// eccentricity is unchanged while earlier attributes in the list stay applied; the
				// parse error is kept as the cause.
				Exception e = new Exception("Unable to set attribute '" + attribute.getIdentifier() + "'");
				e.initCause(x);
				throw e;
			}
		}
	}
	
	//
	// Comparable
	//

	@Override
	public int compareTo(Body other)
	{
		return 0; // TODO: Implement this!
	}
	
	//
	// Static attributes -- we need exactly the same instances to use with all
	// the getters and setters, and we also need the instance variables to be
	// references (so setAttributes works back to the passed List.)
	//
	
	private static final Attribute attrYear = new Attribute(Attribute.Type.STANDARD, "orbitalperiod", "Year (Earth=1)", null);
	private static final Attribute attrEcc = new Attribute(Attribute.Type.STANDARD, "eccentricity", "Eccentricity", null);
	private static final Attribute attrIncl = new Attribute(Attribute.Type.STANDARD, "inclination", "Inclination", null);
	private static final Attribute attrAscN = new Attribute(Attribute.Type.STANDARD, "ascendingnode", "Ascending node", null);
	private static final Attribute attrTilt = new Attribute(Attribute.Type.STANDARD, "axialtilt", "Axial tilt", null);
	private static final Attribute attrDay = new Attribute(Attribute.Type.STANDARD, "rotationperiod", "Day (Earth=1)", null);
}
