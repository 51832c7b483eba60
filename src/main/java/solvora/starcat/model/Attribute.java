/*
 * Holds one editable property of a model object: its identifier, label, tooltip, kind, and a Swing
 * text field whose text is the value itself. Models fill the field through setValue, the GUI edits
 * it, and the model reads the text back with getValue and parses it.
 */
package solvora.starcat.model;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class Attribute
{
	private String label;
	private String toolTipText;
	
	private final Attribute.Type type;
	private final String identifier;
	private final JTextComponent textComponent;

	Attribute(Attribute.Type type, String identifier, String label, String toolTipText)
	{
		this.type = type;
		this.identifier = identifier;
		this.label = label;
		this.toolTipText = toolTipText;
		
		// The field is created once and lives as long as the Attribute, so callers can match an
		// event source against getComponent by identity.
		this.textComponent = new JTextField(4);
		this.textComponent.setForeground(Color.white);
		this.textComponent.setBackground(Color.white);
		this.textComponent.setOpaque(false);
		this.textComponent.setCaretColor(Color.white);
		this.textComponent.setName(identifier);
		
		// DERIVED attributes are made read-only and drawn with an empty border.
		if (type == Attribute.Type.DERIVED)
		{
			textComponent.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			textComponent.setEditable(false);
		}
	}

	public String getIdentifier()
	{
		return identifier;
	}
	
	public Type type()
	{
		return type;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public JTextComponent getComponent()
	{
		return textComponent;
	}
	
	public String getToolTipText()
	{
		return toolTipText;
	}
	
	public Attribute setValue(Object value)
	{
		// null shows as empty text, the caret moves to the start so the beginning of a long value
		// is visible, and returning this allows chained calls such as attr.add(x.setValue(v)).
		textComponent.setText(value == null ? "" : value.toString());
		textComponent.setCaretPosition(0);
		
		return this;
	}
	
	public String getValue()
	{
		return textComponent.getText();
	}
	
	public static enum Type { STANDARD, EXTRA, DERIVED };
}
