/*
 * Lays out label-and-field pairs as a two-column form with GroupLayout: the horizontal group runs
 * a label column beside a field column, and the vertical group stacks rows. Each add call appends
 * a row below the earlier ones, aligned on the text baseline.
 */
package solvora.starcat.gui;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class Form extends JPanel
{
  Form ()
  {
    super();

    groupLayout.setAutoCreateGaps(true);
    groupLayout.setAutoCreateContainerGaps(true);
    setLayout(groupLayout);

    labelColumn = groupLayout.createParallelGroup();
    fieldColumn = groupLayout.createParallelGroup();
    GroupLayout.SequentialGroup hGroup = groupLayout.createSequentialGroup();
    hGroup.addGroup(labelColumn);
    hGroup.addGroup(fieldColumn);
    groupLayout.setHorizontalGroup(hGroup);

    vGroup = groupLayout.createSequentialGroup();
    groupLayout.setVerticalGroup(vGroup);
  }

  /**
   * A JLabel with trailing alignment is right-aligned in the label column; other labels are
   * left-aligned. GroupLayout adds the components to this panel itself, so no separate
   * Container.add call is needed.
   */
  void add (JComponent label, JComponent field)
  {
    if (label instanceof JLabel) {
      labelColumn.addComponent(label,
              ((JLabel) label).getHorizontalAlignment() == JLabel.TRAILING
              ? GroupLayout.Alignment.TRAILING : GroupLayout.Alignment.LEADING);
    } else {
      labelColumn.addComponent(label);
    }
    fieldColumn.addComponent(field);

    GroupLayout.ParallelGroup row = groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE);
    row.addComponent(label).addComponent(field);
    vGroup.addGroup(row);
  }

  private final GroupLayout groupLayout = new GroupLayout(this);
  private final GroupLayout.SequentialGroup vGroup;
  private final GroupLayout.ParallelGroup labelColumn;
  private final GroupLayout.ParallelGroup fieldColumn;
}
