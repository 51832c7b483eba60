/*
 * Represents a star system placed at a required Location, with a display visibility, a dirty flag
 * that also covers the location, and an attribute view for editing. getAttributes publishes the x,
 * y and z coordinates as editable attributes and rho, theta and phi as derived ones. setAttribute
 * and setAttributes parse edited coordinates back into the location in a single setXYZ call and
 * then refresh the derived values. The six Attribute objects are static, so every System instance
 * fills and hands out the same objects, and their values reflect whichever system was read or
 * written last.
 */
package solvora.starcat.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class System
    extends Entity
{
    // Public Definitions:
    
    public static enum Visibility { NORMAL, DIMMED, HIDDEN, }
    
    // Member Variables:
    
    private Visibility visibility = Visibility.NORMAL;
    /**
     * Fixed for the life of the object; the constructor rejects null, so the other methods use it
     * without checking.
     */
    private final Location location;
    
    // Constructors:
    
    public System (Location location)
    {
        this(null, location);
    }
    
    public System (UUID uuid, Location location)
    {
        super(uuid);
        this.location = location;
        // The check comes after super(uuid) because the super call must be the constructor's first
        // statement; a null location makes construction fail with IllegalArgumentException.
        if (location == null)
            throw new IllegalArgumentException("Location cannot be null");
    }
    
    // Getters and Setters:
    
    public void setVisibility (Visibility visibility)
    {
        this.visibility = visibility;
    }
    
    public Visibility getVisibility ()
    {
        return visibility;
    }
    
    public final Location getLocation ()
    {
        return location;
    }
    
    public void setDirty (boolean isDirty)
    {
        super.setDirty(isDirty);
        // Setting or clearing the flag here also sets it on the location, so a later isDirty sees
        // both parts in the same state.
        location.setDirty(isDirty);
    }
    
    public boolean isDirty ()
    {
        // Dirty when either the location or the entity itself changed, so moving a system marks it
        // dirty even if Entity's own flag is clear.
        return location.isDirty() || super.isDirty();
    }
    
    // For Internal Use:
    
    private static final Attribute attrX = new Attribute(Attribute.Type.STANDARD, "x", "Location (x)", null);
    private static final Attribute attrY = new Attribute(Attribute.Type.STANDARD, "y", "(y)", null);
    private static final Attribute attrZ = new Attribute(Attribute.Type.STANDARD, "z", "(z)", null);
    private static final Attribute attrRho = new Attribute(Attribute.Type.DERIVED, "rho", "Location (\u03C1)", null);
    private static final Attribute attrTheta = new Attribute(Attribute.Type.DERIVED, "theta", "(\u03B8)", null);
    private static final Attribute attrPhi = new Attribute(Attribute.Type.DERIVED, "phi", "(\u03C6)", null);
    
    // Utilities:
    
    private void updateCalculatedFields ()
    {
        // Values are stored as strings taken from the current location, so they only follow a move
        // once this runs again.
        attrRho.setValue(String.valueOf(location.getRho()));
        attrTheta.setValue(String.valueOf(location.getTheta()));
        attrPhi.setValue(String.valueOf(location.getPhi()));
    }
    
    public void getAttributes (List<Attribute> attr)
    {
        super.getAttributes(attr);
        // Coordinates are written into the shared attributes just before being listed, so the list
        // carries this system's current x, y and z.
        attr.add(attrX.setValue(String.valueOf(location.getX())));
        attr.add(attrY.setValue(String.valueOf(location.getY())));
        attr.add(attrZ.setValue(String.valueOf(location.getZ())));
        attr.add(attrRho);
        attr.add(attrTheta);
        attr.add(attrPhi);
        // Runs after the derived attributes were added; this still works because the list holds
        // the same objects that are updated here.
        updateCalculatedFields();
    }
    
    public void setAttribute (Object field, String value)
        throws Exception
    {
        Attribute a = null;
        // Matching is by reference against each attribute's component, so only the exact object
        // handed out by the attribute view selects a coordinate; anything else is passed to
        // Entity.
        if (field == attrX.getComponent())
            a = attrX;
        else if (field == attrY.getComponent())
            a = attrY;
        else if (field == attrZ.getComponent())
            a = attrZ;
        if (a == null)
            super.setAttribute(field, value);
        else
        {
            a.setValue(value);
            List<Attribute> tmp = new ArrayList<>();
            tmp.add(a);
            // Routing the single attribute through setAttributes reuses its parsing and its one
            // setXYZ call, e.g. x set to "3.5" ends as setXYZ(3.5, oldY, oldZ).
            setAttributes(tmp);
        }
        // Refreshes rho, theta and phi on every path, including the one handled by Entity.
        updateCalculatedFields();
    }
    
    public void setAttributes (List<Attribute> attr)
        throws Exception
    {
        super.setAttributes(attr);
        
        // Stays null until a coordinate attribute appears, so a list without x, y or z leaves the
        // location untouched.
        double[] xyz = null;
        for (Attribute a : attr)
        try
        {
            if      (a == attrX)
            {
                if (xyz == null)
                    xyz = location.getXYZ(null);
                double x = Double.parseDouble(attrX.getValue());
                if (xyz[0] != x)
                    xyz[0] = x;
            }
            else if (a == attrY)
            {
                if (xyz == null)
                    xyz = location.getXYZ(null);
                double y = Double.parseDouble(attrY.getValue());
                if (xyz[1] != y)
                    xyz[1] = y;
            }
            else if (a == attrZ)
            {
                if (xyz == null)
                    xyz = location.getXYZ(null);
                double z = Double.parseDouble(attrZ.getValue());
                if (xyz[2] != z)
                    xyz[2] = z;
            }
        }
        catch (Exception x)
        {
            // A parse failure is rethrown with the attribute's identifier and the original
            // exception as cause; coordinates parsed earlier in the loop are not applied, since
            // setXYZ is only reached after the loop.
            Exception e = new Exception("Unable to set attribute '" + a.getIdentifier() + "'");
            e.initCause(x);
            throw e;
        }
        if (xyz != null)
            location.setXYZ(xyz[0], xyz[1], xyz[2]);
    }
}
