/*
 * Tests the model using systems built in code. Each helper-made system holds one star and joins a
 * fresh Universe, and visible() installs a Filter and copies the visible list. The tests cover
 * edits through attribute components, the derived spherical coordinates, and range and bound
 * filters with their mismatch visibility. They also cover a filter staying in force as systems
 * change, dirty tracking, and the star and satellite formulas checked with round numbers.
 */
package solvora.starcat.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import solvora.starcat.io.ParseStarcat;

/** Systems, their attributes, the filter and the universe's dirty state. */
class ModelTest
{
	static Attribute attribute(Entity e, String id)
	{
		// The entity fills the list with its attributes, and an unknown identifier fails the test.
		List<Attribute> attrs = new ArrayList<>();
		e.getAttributes(attrs);
		for (Attribute a : attrs)
			if (a.getIdentifier().equals(id))
				return a;
		throw new AssertionError("No attribute " + id);
	}

	static System system(Universe u, String name, double x, double y, double z, double mass)
	{
		System s = new System(Location.fromXYZ(x, y, z));
		Star star = new Star();
		star.setName("common", name);
		star.setMass(mass);
		star.setRadius(1);
		star.setTemperature(5778);
		s.add(star);
		u.add(s);
		return s;
	}

	static List<System> visible(Universe u, Filter f)
	{
		u.setFilter(f);
		return new ArrayList<>(u.getVisibleSystems());
	}

	@Test
	void editingASystemsCoordinatesMovesItAndUpdatesRhoThetaPhi() throws Exception
	{
		Universe u = new Universe();
		System s = system(u, "Sol", 0, 3, 0, 1);
		u.setClean();
		// Setting x to -3 moves the system from (0, 3, 0) to (-3, 3, 0). rho is then sqrt(9 + 9) =
		// sqrt(18), and the test expects a theta of 315 degrees.
		s.setAttribute(attribute(s, "x").getComponent(), "-3");
		assertEquals(-3, s.getLocation().getX());
		assertTrue(u.isDirty());
		assertEquals(String.valueOf(Math.sqrt(18)), attribute(s, "rho").getValue());
		assertEquals(315, Double.parseDouble(attribute(s, "theta").getValue()), 1e-9);
		// With z = -sqrt(18), the height equals the horizontal distance, so phi is -45 degrees.
		s.setAttribute(attribute(s, "z").getComponent(), String.valueOf(-Math.sqrt(18)));
		assertEquals(-45, Double.parseDouble(attribute(s, "phi").getValue()), 1e-9);

		// Text that is not a number for y throws, names the attribute, and leaves y at 3.
		Exception x = assertThrows(Exception.class, () -> s.setAttribute(attribute(s, "y").getComponent(), "north"));
		assertEquals("Unable to set attribute 'y'", x.getMessage());
		assertEquals(3, s.getLocation().getY());
		u.setClean();
		assertFalse(u.isDirty());
	}

	@Test
	void editingABadNumberNamesTheAttributeAndKeepsTheValue() throws Exception
	{
		Star star = new Star();
		star.setMass(2);
		Exception x = assertThrows(Exception.class, () -> star.setAttribute(attribute(star, "mass").getComponent(), "heavy"));
		assertEquals("Unable to set attribute 'mass'", x.getMessage());
		assertEquals(2, star.getMass());
		star.getExtras().set("note", "old");
		star.setDirty(false);
		// An extra is edited as text through its own attribute, and the edit marks the star dirty.
		star.setAttribute(attribute(star, "note").getComponent(), "new");
		assertEquals("new", star.getExtras().get("note"));
		assertTrue(star.isDirty());
	}

	@Test
	void rangeKeepsTheSystemsWithinRangeOfTheCentre()
	{
		Universe u = new Universe();
		System a = system(u, "A", 0, 0, 0, 1);
		System b = system(u, "B", 2, 1, 0, 1);
		System c = system(u, "C", 10, 0, 0, 1);
		Filter f = new Filter();
		// B at (2, 1, 0) is sqrt(5), about 2.24, from the origin and so within 3, while C at
		// distance 10 is not.
		f.setMaxRange(3.0);
		assertEquals(List.of(a, b), visible(u, f));
		// Around (10, 1, 0) only C, at distance 1, is within 3. A minimum of 1.5 then drops C as
		// well.
		f.setCenterLocation(Location.fromXYZ(10, 1, 0));
		assertEquals(List.of(c), visible(u, f));
		f.setMinRange(1.5);
		assertEquals(List.of(), visible(u, f));
	}

	@Test
	void eachBoundAndTheNameFilterHideOrDimMismatches()
	{
		Universe u = new Universe();
		System light = system(u, "Light", 0, 0, 0, 0.5);
		System heavy = system(u, "Heavy", 1, 0, 0, 2);
		Star big = (Star) heavy.get(0);
		big.setRadius(3);
		big.setTemperature(9000);
		Filter f = new Filter();
		// Light has mass 0.5, radius 1 and 5778 K, and heavy has mass 2, radius 3 and 9000 K. Each
		// single bound below keeps exactly one of them.
		f.setMinMass(1.0);
		assertEquals(List.of(heavy), visible(u, f));
		f.setMinMass(null);
		f.setMaxRadius(2.0);
		assertEquals(List.of(light), visible(u, f));
		f.setMaxRadius(null);
		f.setMinTemperature(6000.0);
		assertEquals(List.of(heavy), visible(u, f));
		f.setMinTemperature(null);
		f.setMaxLuminosity(1.5);
		assertEquals(List.of(light), visible(u, f));
		f.setMaxLuminosity(null);

		f.setNameFilter(Pattern.compile("comm"));
		assertEquals(List.of(light, heavy), visible(u, f));
		// The case-insensitive anchored pattern ^hea matches only Heavy.
		f.setNameFilter(Pattern.compile("^hea", Pattern.CASE_INSENSITIVE));
		assertEquals(List.of(heavy), visible(u, f));
		heavy.setName(null, "Qa");
		f.setNameFilter(Pattern.compile("^qa", Pattern.CASE_INSENSITIVE));
		assertEquals(List.of(heavy), visible(u, f), "the system's own name");
		f.setMinMass(3.0);
		assertEquals(List.of(), visible(u, f), "its star still has to meet the bounds");
		f.setMinMass(null);
		Satellite moon = new Satellite();
		moon.setName(null, "Luna");
		// A name match on a moon, two levels below the system, is enough to keep the system.
		light.get(0).add(moon);
		f.setNameFilter(Pattern.compile("Luna"));
		assertEquals(List.of(light), visible(u, f));
		assertEquals(System.Visibility.NORMAL, light.getVisibility());

		// With DIMMED, mismatches stay in the visible list and are marked dimmed instead of
		// dropped.
		f.setMismatchVisibility(System.Visibility.DIMMED);
		assertEquals(List.of(light, heavy), visible(u, f));
		assertEquals(System.Visibility.DIMMED, heavy.getVisibility());
		f.setNameFilter(null);
		f.setMinTemperature(6000.0);
		assertEquals(List.of(light, heavy), visible(u, f));
		assertEquals(System.Visibility.DIMMED, light.getVisibility(), "its moon passes no bound");
		f.setMismatchVisibility(System.Visibility.HIDDEN);
		// HIDDEN drops the mismatch again, and a null filter shows both systems and resets heavy
		// to NORMAL.
		assertEquals(List.of(heavy), visible(u, f));
		assertEquals(List.of(light, heavy), visible(u, null));
		assertEquals(System.Visibility.NORMAL, heavy.getVisibility());
	}

	@Test
	void aHidingFilterFollowsSystemsAddedReplacedRemovedClearedAndLoaded() throws Exception
	{
		Universe u = new Universe();
		system(u, "Light", 0, 0, 0, 0.5);
		System heavy = system(u, "Heavy", 1, 0, 0, 2);
		Filter f = new Filter();
		f.setMinMass(1.0);
		assertEquals(List.of(heavy), visible(u, f));
		// This system has the same UUID, a new location and a mass of 3. Adding it replaces heavy,
		// and the filter is applied to the new system.
		System moved = new System(heavy.getUUID(), Location.fromXYZ(2, 0, 0));
		Star star = new Star();
		star.setMass(3);
		moved.add(star);
		u.add(moved);
		assertEquals(List.of(moved), u.getVisibleSystems(), "the replacement, not the replaced");
		System other = system(u, "Other", 3, 0, 0, 4);
		assertEquals(List.of(moved, other), u.getVisibleSystems());
		u.remove(moved);
		assertEquals(List.of(other), u.getVisibleSystems());
		u.clear();
		assertEquals(List.of(), u.getVisibleSystems());
		// The filter stays set on the universe through clear and load. Of the two systems loaded,
		// only the one with mass 2 passes.
		ParseStarcat.load(new ByteArrayInputStream(("<starcat version='2.0'>"
			+ "<system><names><name>Light</name></names><body type='star'><mass>0.5</mass></body></system>"
			+ "<system><names><name>Heavy</name></names><body type='star'><mass>2</mass></body></system>"
			+ "</starcat>").getBytes(StandardCharsets.UTF_8)), u);
		assertEquals(1, u.visibleSize());
		assertEquals("Heavy", u.getVisibleSystems().get(0).getName(null));
	}

	@Test
	void aChangeAnywhereInTheTreeMakesTheUniverseDirty()
	{
		Universe u = new Universe();
		System s = system(u, "Sol", 0, 0, 0, 1);
		Satellite planet = new Satellite();
		Satellite moon = new Satellite();
		s.get(0).add(planet);
		planet.add(moon);
		// Building the tree already marks the universe dirty.
		assertTrue(u.isDirty());
		u.setClean();
		assertFalse(u.isDirty());
		moon.setAlbedo(0.1);
		assertTrue(u.isDirty());
		u.setClean();
		// Setting the albedo to the value it already has does not count as a change.
		moon.setAlbedo(0.1);
		assertFalse(u.isDirty());
		s.getLocation().setXYZ(0, 0, 1);
		assertTrue(u.isDirty());
	}

	@Test
	void starClassificationAndCalculations()
	{
		Star star = new Star();
		// 5860 K is classed G0 and 5859 K is classed G2, while temperature("G2") gives 5860.
		star.setTemperature(5860);
		assertEquals("G0", star.hrClass());
		star.setTemperature(5859);
		assertEquals("G2", star.hrClass());
		assertEquals(new java.awt.Color(220, 220, 120), star.color());
		star.setTemperature(60000);
		assertEquals("O4", star.hrClass());
		star.setTemperature(0.5);
		assertEquals("J", star.hrClass());

		assertEquals(5860, Star.temperature("G2"));
		assertEquals(17050, Star.temperature("B4"));
		// Text after the subtype does not stop parsing. For O2 Ia the test expects 55000 - 7000 /
		// 3, about 52666.67.
		assertEquals(55000 - 7000 / 3.0, Star.temperature("O2 Ia"), 1e-9);
		// The class letter must be known and must be followed by a numeric subtype.
		assertThrows(IllegalArgumentException.class, () -> Star.temperature("G"));
		assertThrows(IllegalArgumentException.class, () -> Star.temperature("X5"));
		assertThrows(IllegalArgumentException.class, () -> Star.temperature("Gx"));

		assertEquals(1, Star.radius(5778, 1), 1e-12);
		// Doubling the temperature quarters the radius, and quadrupling the luminosity doubles it.
		assertEquals(4 * Star.radius(11556, 1), Star.radius(5778, 1), 1e-12);
		assertEquals(2 * Star.radius(5778, 1), Star.radius(5778, 4), 1e-12);
		assertEquals(4.83, Star.apparentMagnitude(4.83, 10), 1e-12);
		// Apparent magnitude follows the distance modulus, M + 5 log10(d / 10). It equals the
		// absolute magnitude at 10 pc and is 5 more at 100 pc.
		assertEquals(9.83, Star.apparentMagnitude(4.83, 100), 1e-12);
		star.setRadius(2);
		star.setTemperature(5778);
		assertEquals(4, star.luminosity(), 1e-12);
		// Radius 2 at 5778 K gives a luminosity of 4, and the ideal habitable radius is sqrt(4) =
		// 2.
		assertEquals(2, star.idealHabitableZoneRadius(), 1e-12);
		assertEquals(Math.sqrt(4 / 1.9025), star.innerHabitableZoneRadius(), 1e-12);
		assertEquals(6.0, star.outerHabitableZoneRadius(), 1e-3);
		star.setMass(4);
		// The test expects an escape velocity of 2 for mass 4 and radius 1.
		assertEquals(2, star.escapeVelocity(1), 1e-12);
	}

	@Test
	void satelliteOrbitsAndEnergyFromWhatItCircles()
	{
		Satellite s = new Satellite();
		s.setOrbitalPeriod(8);
		s.setEccentricity(0.5);
		// A period of 8 around mass 1 gives an average radius of 4, since 4³ = 1 × 8².
		// Eccentricity 0.5 spreads this to 4 × 0.5 = 2 at the nearest point and 4 × 1.5 = 6 at the
		// farthest.
		assertEquals(4, s.orbitalRadiusAverage(1), 1e-12);
		assertEquals(2, s.orbitalRadiusMinimum(1), 1e-12);
		assertEquals(6, s.orbitalRadiusMaximum(1), 1e-12);
		// Energy received is luminosity over radius squared: 4 / 6², 4 / 4² = 0.25 and 4 / 2² = 1.
		assertEquals(4 / 36.0, s.energyReceivedMinimum(1, 4), 1e-12);
		assertEquals(0.25, s.energyReceivedAverage(1, 4), 1e-12);
		assertEquals(1, s.energyReceivedMaximum(1, 4), 1e-12);
		s.setMass(4);
		assertEquals(2, s.escapeVelocity(1), 1e-12);

		Star sun = new Star();
		sun.setMass(1);
		sun.setRadius(2);
		sun.setTemperature(5778);
		Satellite planet = new Satellite();
		planet.setOrbitalPeriod(8);
		sun.add(planet);
		// Once added to a star, the satellite's derived attributes use that star. Mass 1 gives an
		// average orbit of 4, and radius 2 at 5778 K gives a luminosity of 4, hence energy 0.25.
		assertEquals(4, Double.parseDouble(attribute(planet, "avgorbit").getValue()), 1e-12);
		assertEquals(0.25, Double.parseDouble(attribute(planet, "avgenergy").getValue()), 1e-12);
	}
}
