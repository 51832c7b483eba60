/*
 * Starts the program once for the whole class on Harness's four-system catalog. It then works the
 * tree, the filter pane and the property editor through their live Swing components, always on the
 * event thread. The filter's text fields are gathered in layout order, so tests reach them by
 * position: 0 filters by name, and 1 and 2 bound a number. The tests share the one catalog and
 * pane, so the filter test clears each field it sets before it ends.
 */
package solvora.starcat.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solvora.starcat.gui.Harness.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import solvora.starcat.model.Star;

/** The tree, the filter pane and the property editor. */
class EditorTest
{
	static List<JTextField> fields = new ArrayList<>();
	static FilterPane pane;

	@BeforeAll
	static void startProgram() throws Exception
	{
		// start returns only once the window title names the catalog.
		start(write("four.sc", CATALOG));
		pane = find(gui.getContentPane(), FilterPane.class);
		fields.addAll(all(pane, JTextField.class));
	}

	@Test
	void treeShowsSystemsStarsAndSatellitesWithIconsAndNames() throws Exception
	{
		JTree tree = tree();
		// Expanding a row inserts its children below it, and getRowCount is read again on each
		// pass, so the loop expands nested rows too.
		List<String> rows = onEdt(() -> {
			List<String> r = new ArrayList<>();
			for (int i = 0; i < tree.getRowCount(); i++)
				tree.expandRow(i);
			for (int i = 0; i < tree.getRowCount(); i++)
			{
				Object value = tree.getPathForRow(i).getLastPathComponent();
				// Uses the tree's own renderer, and the icon is compared by identity with the one
				// Icons hands out for that kind of entity.
				JLabel label = (JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, value, false, true, false, i, false);
				r.add(label.getText() + (label.getIcon() == Icons.get(value instanceof Star ? "star"
						: value instanceof solvora.starcat.model.System ? "system" : "satellite") ? "" : " (wrong icon)"));
			}
			return r;
		});
		// Each system row is followed by its star, and A's planet follows A's star.
		assertEquals(List.of("A", "A star", "A planet", "B", "B star", "C", "C star", "D", "D star"), rows);
	}

	@Test
	void filterPaneHidesOrDimsNonMatchesAndCollapses() throws Exception
	{
		// Only A holds a body named with "planet", so only A stays listed.
		onEdt(() -> fields.get(0).setText("planet"));
		assertEquals(List.of("A"), listed());
		// A's star has mass and radius 1 and every other star 0.5, so a bound of 0.8 leaves only
		// A.
		onEdt(() -> { fields.get(0).setText(""); fields.get(1).setText("0.8"); });
		assertEquals(List.of("A"), listed());
		JCheckBox dim = (JCheckBox) button(pane, "Dim non-matches");
		// With dimming on, non-matches are listed again but marked DIMMED, while A stays NORMAL.
		onEdt(() -> dim.doClick());
		assertEquals(List.of("A", "B", "C", "D"), listed());
		assertEquals(solvora.starcat.model.System.Visibility.DIMMED, system("B").getVisibility());
		assertEquals(solvora.starcat.model.System.Visibility.NORMAL, system("A").getVisibility());
		// "heavy" is not a number, so the field turns red; clearing it turns it white again and
		// lifts the filter.
		onEdt(() -> { dim.doClick(); fields.get(1).setText("heavy"); });
		assertEquals(Color.red, fields.get(1).getForeground());
		onEdt(() -> fields.get(1).setText(""));
		assertEquals(Color.white, fields.get(1).getForeground());
		assertEquals(4, listed().size());
		// A range of 0.4 to 0.6 takes in the 0.5 stars of B, C and D but not A's 1.
		onEdt(() -> { fields.get(1).setText("0.4"); fields.get(2).setText("0.6"); });
		assertEquals(List.of("B", "C", "D"), listed());
		onEdt(() -> fields.get(2).setText(""));
		assertEquals(4, listed().size(), "clearing one bound lifts its limit");
		onEdt(() -> fields.get(1).setText(""));

		// The pane's first button is the show/hide toggle; it needs a width to be clicked at all.
		JButton toggle = find(pane, JButton.class);
		assertTrue(toggle.getPreferredSize().width > 0);
		onEdt(() -> toggle.doClick());
		assertFalse(fields.get(0).isShowing());
		onEdt(() -> toggle.doClick());
		assertTrue(fields.get(0).isShowing());
	}

	@Test
	void propertyEditorEditsValuesAndMarksTheCatalogChanged() throws Exception
	{
		JTree tree = tree();
		// C's first child is its star, written with temperature 9000.
		Star star = (Star) system("C").get(0);
		// Selecting through the Editor and reading back the tree's selection gives the bounds of
		// that star's row, so the click below lands inside it.
		Rectangle row = onEdt(() -> {
			tree.clearSelection();
			find(gui.getContentPane(), Editor.class).addSelection(star);
			return tree.getRowBounds(tree.getRowForPath(tree.getSelectionPath()));
		});
		// A click count of 2 makes this a double click on the row, which opens the property
		// editor.
		onEdt(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0,
				row.x + 5, row.y + 5, 2, false, MouseEvent.BUTTON1)));
		Window editor = PropertyEditor.get(universe());
		waitFor(editor::isShowing, "property editor shown");
		JTextComponent temperature = find(editor, JTextComponent.class, c -> "temperature".equals(c.getName()));
		JTextComponent hrClass = find(editor, JTextComponent.class, c -> "hrclass".equals(c.getName()));
		// The temperature is shown as a double, and the HR class A1 is what the program derives
		// for 9000.
		assertEquals("9000.0", temperature.getText());
		assertEquals("A1", hrClass.getText());

		onEdt(() -> {
			// Setting the text alone commits nothing; calling each focus listener's focusLost
			// stands in for leaving the field. The class then becomes G2 for 5800, the catalog
			// turns dirty and Save is enabled.
			temperature.setText("5800");
			for (FocusListener l : temperature.getFocusListeners())
				l.focusLost(new FocusEvent(temperature, FocusEvent.FOCUS_LOST));
		});
		assertEquals(5800, star.getTemperature());
		assertEquals("G2", hrClass.getText());
		assertTrue(universe().isDirty());
		assertTrue(Tools.getInstance().get(Tools.Type.SAVE_UNIVERSE).isEnabled());
	}
}
