package solvora.starcat.model;

import java.util.regex.Pattern;

/**
 * Decides which stars and satellites pass the current criteria. A null criterion is skipped, so a
 * new Filter passes everything; all bounds are inclusive.
 */
public class Filter
{
	/**
	 * A star fails on the first criterion it misses. Its name may be matched by the system's names
	 * as well as its own; range is measured from the system's location, not from the star itself.
	 */
	boolean matches(System system, Star star)
	{
		if(nameFilter != null) {
			// Passes if any one name tag of the system or the star, or the name stored under it,
			// contains a match (find, not a full match).
			boolean one = false;
			for(Entity named : new Entity[] {system, star}) {
				for(String nt : named.nameTags()) {
					if((nt != null && nameFilter.matcher(nt).find())
								|| nameFilter.matcher(named.getName(nt)).find()) {
						one = true;
						break;
					}
				}
			}
			if(!one) {
				return false;
			}
		}
		if((minMass != null) && (star.getMass() < minMass)) {
			return false;
		}
		if((maxMass != null) && (star.getMass() > maxMass)) {
			return false;
		}
		if((minRadius != null) && (star.getRadius() < minRadius)) {
			return false;
		}
		if((maxRadius != null) && (star.getRadius() > maxRadius)) {
			return false;
		}
		if((minTemp != null) && (star.getTemperature() < minTemp)) {
			return false;
		}
		if((maxTemp != null) && (star.getTemperature() > maxTemp)) {
			return false;
		}
		if((minLuminosity != null) && (star.luminosity() < minLuminosity)) {
			return false;
		}
		if((maxLuminosity != null) && (star.luminosity() > maxLuminosity)) {
			return false;
		}
		if(minRange != null) {
			// Without a center, distance is measured from the origin (0,0,0).
			if(centerLocation == null) {
				if(system.getLocation().distanceTo(0,0,0) < minRange) {
					return false;
				}
			} else {
				if (system.getLocation().distanceTo(centerLocation) < minRange) {
					return false;
				}
			}
		}
		if(maxRange != null) {
			if(centerLocation == null) {
				if(system.getLocation().distanceTo(0,0,0) > maxRange) {
					return false;
				}
			} else {
				if (system.getLocation().distanceTo(centerLocation) > maxRange) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Only the name filter applies to satellites; the numeric bounds are a star's. Without a name
	 * filter a satellite matches nothing, so the stars alone decide.
	 */
	boolean matches(Satellite satellite)
	{
		if(nameFilter != null) {
			boolean one = false;
			for(String nt : satellite.nameTags()) {
				if((nt != null && nameFilter.matcher(nt).find())
							|| nameFilter.matcher(satellite.getName(nt)).find()) {
					one = true;
					break;
				}
			}
			if(!one) {
				return false;
			}
		}
		return nameFilter != null;
	}

	public void setNameFilter(Pattern regex)
	{
		this.nameFilter = regex;
	}

	public void setMinMass(Double minMass)
	{
		this.minMass = minMass;
	}

	public void setMaxMass(Double maxMass)
	{
		this.maxMass = maxMass;
	}

	public void setMinRadius(Double minRadius)
	{
		this.minRadius = minRadius;
	}

	public void setMaxRadius(Double maxRadius)
	{
		this.maxRadius = maxRadius;
	}

	public void setMinTemperature(Double minTemperature)
	{
		this.minTemp = minTemperature;
	}

	public void setMaxTemperature(Double maxTemperature)
	{
		this.maxTemp = maxTemperature;
	}

	public void setMinLuminosity(Double minLuminosity)
	{
		this.minLuminosity = minLuminosity;
	}

	public void setMaxLuminosity(Double maxLuminosity)
	{
		this.maxLuminosity = maxLuminosity;
	}

	public void setMinRange(Double minRange)
	{
		this.minRange = minRange;
	}

	public void setMaxRange(Double maxRange)
	{
		this.maxRange = maxRange;
	}

	public void setCenterLocation(Location location)
	{
		this.centerLocation = location;
	}

	/**
	 * Only stored and returned here; matches() does not read it.
	 */
	public void setMismatchVisibility(System.Visibility mismatchVisibility)
	{
		this.mismatchVisibility = mismatchVisibility;
	}

	System.Visibility getMismatchVisibility()
	{
		return mismatchVisibility;
	}

	private Pattern nameFilter;
	private Double  minMass, maxMass;
	private Double  minRadius, maxRadius;
	private Double  minTemp, maxTemp;
	private Double  minLuminosity, maxLuminosity;
	private Double  minRange, maxRange;
	private Location centerLocation;
	private System.Visibility mismatchVisibility;
}
