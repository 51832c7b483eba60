/*
 * Holds the catalogue of systems, routes and boundaries, and serves the systems as a Swing tree
 * whose root is the Universe itself and whose deeper nodes are Entity children. A Filter either
 * dims non-matching systems in place or narrows the tree to a subset list of matching systems, and
 * the tree methods read that subset when it exists and the full list otherwise. uuidMap indexes
 * systems by UUID for find and for replacement in add. Each add, remove and clear, and setFilter,
 * fires treeStructureChanged on the root and stateChanged to change listeners, reusing one event
 * object of each kind.
 */
package solvora.starcat.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class Universe
    implements TreeModel
{
    // Visible Universe Data:
    
    private double parsecFactor = 1.0;
    /**
     * Every system in insertion order, whatever the filter; uuidMap is kept in step with it by
     * add, remove and clear.
     */
    private final List<System> systems = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();
    private final List<Boundary> boundaries = new ArrayList<>();
    private final Map<UUID,System> uuidMap = new HashMap<>();
    /**
     * Null unless the current filter hides mismatches; then it holds only matching systems and
     * stands in for systems as the root's children.
     */
    private List<System> subset;
    private Filter filter;
    
    // Listeners:
    
    private final List<TreeModelListener> treeModelListeners = new ArrayList<>();
    private final List<ChangeListener> changeListeners = new ArrayList<>();
    /**
     * The root path, a single element holding the Universe, used by the shared tree event so each
     * notification reports the whole tree as changed.
     */
    private final Object[] root = { this };
    private final ChangeEvent universeChangeEvent = new ChangeEvent(this);
    private final TreeModelEvent treeModelChangeEvent = new TreeModelEvent(this, root);
    
    // Constructors:
    
    public Universe ()
    {
    }
    
    // Listener Interface(s):
    
    public void addChangeListener (ChangeListener l)
    {
        changeListeners.add(l);
    }
    
    public void removeChangeListener (ChangeListener l)
    {
        changeListeners.remove(l);
    }
    
    // Getters and Setters:
    
    public void add (System system)
    {
        // A system with a UUID already present replaces the old one, so a UUID never appears
        // twice. While a subset is active, the new system joins it only if it matches the filter;
        // while the filter dims instead, a mismatch is dimmed.
        UUID uuid = system.getUUID();
        System existing = uuidMap.get(uuid);
        if (existing != null)
        {
            // The replaced system leaves both lists before the new one is appended, so the
            // replacement moves to the end rather than keeping its old position.
            systems.remove(existing);
            if (subset != null)
                subset.remove(existing);
        }
        systems.add(system);
        // With a hiding filter, a mismatch still joins systems but not subset, so size counts it
        // and visibleSize does not.
        if (subset != null && matchFilter(system, system, filter))
            subset.add(system);
        else if (subset == null && filter != null)
            system.setVisibility(matchFilter(system, system, filter)
                ? System.Visibility.NORMAL
                : System.Visibility.DIMMED);
        uuidMap.put(uuid, system);
        notifyTreeModelListeners();
        notifyChangeListeners();
    }
    
    public void remove (System system)
    {
        uuidMap.remove(system.getUUID());
        systems.remove(system);
        if (subset != null)
            subset.remove(system);
        notifyTreeModelListeners();
        notifyChangeListeners();
    }
    
    public int size ()
    {
        return systems.size();
    }
    
    public int visibleSize ()
    {
        return (subset == null ? systems.size() : subset.size());
    }
    
    public void add (Route route)
    {
        routes.add(route);
        notifyTreeModelListeners();
        notifyChangeListeners();
    }
    
    public void remove (Route route)
    {
        routes.remove(route);
        notifyTreeModelListeners();
        notifyChangeListeners();
    }
    
    public void add (Boundary boundary)
    {
        boundaries.add(boundary);
        notifyTreeModelListeners();
        notifyChangeListeners();
    }
    
    public void remove (Boundary boundary)
    {
        boundaries.remove(boundary);
        notifyTreeModelListeners();
        notifyChangeListeners();
    }
    
    public void clear ()
    {
        systems.clear();
        routes.clear();
        boundaries.clear();
        uuidMap.clear();
        // The subset is emptied but kept, so the filter stays in force and systems added later are
        // still filtered.
        if (subset != null)
            subset.clear();
        notifyTreeModelListeners();
        notifyChangeListeners();
    }
    
    /**
     * Only stores the factor; no listener is told of the change.
     */
    public void setParsecFactor (double parsecFactor)
    {
        this.parsecFactor = parsecFactor;
    }
    
    public double getParsecFactor ()
    {
        return parsecFactor;
    }
    
    public void setFilter (Filter filter)
    {
        this.filter = filter;
        if (filter == null)
        {
            // No filter: the subset is dropped and every system is restored to NORMAL.
            subset = null;
            for (System s : systems)
                s.setVisibility(System.Visibility.NORMAL);
        }
        else if (filter.getMismatchVisibility() == System.Visibility.DIMMED)
        {
            // Dimming filter: every system stays in the tree and only its visibility changes.
            subset = null;
            for (System s : systems)
                s.setVisibility(matchFilter(s, s, filter)
                    ? System.Visibility.NORMAL
                    : System.Visibility.DIMMED);
        }
        else
        {
            // Hiding filter: matching systems are reset to NORMAL and collected; non-matching ones
            // are left out of the subset and keep whatever visibility they had.
            subset = new ArrayList<>(systems.size());
            for (System s : systems)
            if (matchFilter(s, s, filter))
            {
                s.setVisibility(System.Visibility.NORMAL);
                subset.add(s);
            }
        }
        notifyChangeListeners();
        notifyTreeModelListeners();
    }
    
    /**
     * Depth-first search over the entities reached by iterating b: a Star is tested together with
     * the system s, a Satellite on its own, and the first match at any depth returns true; false
     * only when nothing below b matches.
     */
    private boolean matchFilter (System s, Entity b, Filter filter)
    {
        for (Entity e : b)
        {
            if (e instanceof Star)
            {
                if (filter.matches(s, (Star) e))
                    return true;
            }
            else if (e instanceof Satellite)
            {
                if (filter.matches((Satellite) e))
                    return true;
            }
            // Recursion runs for every entity whose own test failed, including ones that are
            // neither Star nor Satellite.
            if (matchFilter(s, e, filter))
                return true;
        }
        return false;
    }
    
    public System find (UUID uuid)
    {
        return uuidMap.get(uuid);
    }
    
    public List<System> find (Pattern name)
    {
        // The capacity is only a size hint; the list grows if more than half the systems match.
        List<System> matches = new ArrayList<>(systems.size() / 2 + 1);
        for (System s : systems)
        for (String tag : s.nameTags())
        {
            String n = s.getName(tag);
            // find() accepts a match anywhere in the name, so a pattern "Sol" also matches a
            // longer name containing it; a whole-name match needs anchors in the pattern.
            if (name.matcher(n).find())
            {
                matches.add(s);
                // Stops at the first matching tag, so a system is listed at most once.
                break;
            }
        }
        return matches;
    }
    
    public List<System> getAllSystems ()
    {
        // Returns the internal list itself, so changes made through it bypass uuidMap, the subset
        // and the listeners.
        return systems;
    }
    
    public List<System> getVisibleSystems ()
    {
        // Also an internal list; with a dimming filter or none it is the full list.
        return (subset == null ? systems : subset);
    }
    
    public List<Route> getRoutes ()
    {
        return routes;
    }
    
    public List<Boundary> getBoundaries ()
    {
        return boundaries;
    }
    
    // Dirty State:
    
    public boolean isDirty ()
    {
        for (System s : systems)
        {
            if (s.isDirty())
                return true;
            // isDirty(s) repeats the system's own check and then walks its descendants.
            if (isDirty(s))
                return true;
        }
        return false;
    }
    
    public boolean isDirty (Entity e)
    {
        if (e.isDirty())
            return true;
        for (Entity child : e)
            if (isDirty(child))
                return true;
        return false;
    }
    
    public void setClean ()
    {
        for (System s : systems)
            setClean(s);
    }
    
    private void setClean (Entity s)
    {
        s.setDirty(false);
        for (Entity e : s)
        {
            e.setDirty(false);
            setClean(e);
        }
    }
    
    // For Interface TreeModel:
    
    public void addTreeModelListener (TreeModelListener l)
    {
        treeModelListeners.add(l);
    }
    
    public void removeTreeModelListener (TreeModelListener l)
    {
        treeModelListeners.remove(l);
    }
    
    public TreeModelListener[] getTreeModelListeners ()
    {
        TreeModelListener[] cl = new TreeModelListener[treeModelListeners.size()];
        treeModelListeners.toArray(cl);
        return cl;
    }
    
    public Object getChild (Object parent, int index)
    {
        // The root's children come from the subset or the full list by the same test in all four
        // tree methods, so indexes and counts agree.
        if (parent == this)
        {
            if (subset == null)
                return systems.get(index);
            else
                return subset.get(index);
        }
        // Any other node is cast to Entity; a node of another type fails with ClassCastException.
        Entity s = (Entity) parent;
        return s.get(index);
    }
    
    public int getChildCount (Object parent)
    {
        if (parent == this)
        {
            if (subset == null)
                return systems.size();
            else
                return subset.size();
        }
        Entity s = (Entity) parent;
        return s.size();
    }
    
    public int getIndexOfChild (Object parent, Object child)
    {
        if (parent == this)
        {
            if (subset == null)
                return systems.indexOf(child);
            else
                return subset.indexOf(child);
        }
        Entity s = (Entity) parent;
        return s.indexOf((Entity) child);
    }
    
    public Object getRoot ()
    {
        return this;
    }
    
    public boolean isLeaf (Object node)
    {
        if (node == this)
        {
            if (subset == null)
                return systems.size() == 0;
            else
                return subset.size() == 0;
        }
        Entity s = (Entity) node;
        return s.size() == 0;
    }
    
    public void valueForPathChanged (TreePath path, Object newValue)
    {
        // Tree editing is not supported.
    }
    
    // Utilities:
    
    public ChangeListener[] getChangeListeners ()
    {
        ChangeListener[] cl = new ChangeListener[changeListeners.size()];
        changeListeners.toArray(cl);
        return cl;
    }
    
    public void notifyChangeListeners ()
    {
        // Listeners are called in registration order with the same ChangeEvent each time, whose
        // source is this Universe.
        for (ChangeListener l : changeListeners)
            l.stateChanged(universeChangeEvent);
    }
    
    public void notifyTreeModelListeners ()
    {
        // Every change is reported as a structure change from the root, so tree views rebuild from
        // the top rather than updating one node.
        for (TreeModelListener l : treeModelListeners)
            l.treeStructureChanged(treeModelChangeEvent);
    }
}
