/*
 * List picker over TableWidget items that returns the chosen items to a ResultCallback. At
 * construction each item is bound to this screen and given the multi-select flag. Confirming
 * collects the checked items in multi-select mode, or the single selected item otherwise. It then
 * goes back, reports the items to the owner and resets the list. Search filtering hides
 * non-matching rows and keeps matchCount in step.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class SearchableList extends ListScreen
{
    /**
     * Set by layoutItems once an item starts at or past the visible height; from then on the left
     * command label is withheld.
     */
    private boolean limitReached;
    private Command searchCommand;
    private Command confirmCommand;
    private ResultCallback owner;
    private Vector selectedItems;
    private boolean multiSelect;
    public int matchCount;

    public SearchableList(ResultCallback listener, String label, Vector items, boolean noClose,
                          boolean allowMulti, int minItems, boolean useSave)
    {
        limitReached = false;
        matchCount = items.size();
        setTitleText(label);
        owner = listener;
        // Its priority is 100 below back, so addCommandSorted's ascending order places it ahead of
        // back.
        searchCommand = new Command(Strings.get("Search"), 1, backCommand.getPriority() - 100);
        confirmCommand = useSave ? saveCommand : okCommand;
        // Without a back button goBack does nothing, so the list can only be left by confirming.
        if(noClose)
            backButton = null;
        multiSelect = allowMulti;
        for(int i = 0; i < items.size(); i++) {
            TableWidget item = (TableWidget)items.elementAt(i);
            item.setScreen(this);
            item.multiSelect = multiSelect;
            appendItem(item);
        }

        pendingSelect = minItems;
    }

    public SearchableList(ResultCallback listener, String label, Vector items, boolean noClose, boolean allowMulti)
    {
        this(listener, label, items, noClose, allowMulti, 0, false);
    }

    // Hands the chosen items to the owner and closes the list.
    private void confirmSelection()
    {
        selectedItems = new Vector();
        if(multiSelect) {
            for(int i = 0; i < items.size(); i++) {
                TableWidget item = (TableWidget)items.elementAt(i);
                if(item.isChecked())
                    selectedItems.addElement(item);
            }
        } else {
            Widget selected = getSelectedItem();
            if(selected != null)
                selectedItems.addElement(selected);
        }
        // The previous list gets suspendRepaint(false) before the hand-off and
        // suspendRepaint(true) after it, the same bracket applyFilter uses around its changes.
        Object state = previousState;
        if(state instanceof ListScreen)
            ((ListScreen)state).suspendRepaint(false);
        super.goBack();
        // Results are delivered after navigating back; owner is then cleared before the reset.
        owner.onResults(selectedItems);
        owner = null;
        super.reset();
        if(state instanceof ListScreen)
            ((ListScreen)state).suspendRepaint(true);
    }

    /**
     * Like confirmSelection but reports nothing. Here the repaint bracket targets the owner when
     * it is a ListScreen, not previousState.
     */
    private void closeWithoutSelection()
    {
        ResultCallback resultcallback = owner;
        if(resultcallback instanceof ListScreen)
            ((ListScreen)resultcallback).suspendRepaint(false);
        super.goBack();
        owner = null;
        super.reset();
        if(resultcallback instanceof ListScreen)
            ((ListScreen)resultcallback).suspendRepaint(true);
    }

    public final void goBack()
    {
        if(backButton != null)
            closeWithoutSelection();
    }

    /**
     * Confirm and search are offered only when the list has items; a null backButton is skipped by
     * addCommandSorted.
     */
    public final void addCommands(Vector vector)
    {
        addCommandSorted(vector, backButton);
        if(!items.isEmpty()) {
            addCommandSorted(vector, confirmCommand);
            addCommandSorted(vector, searchCommand);
        }
    }

    public final boolean onCustomCommand(Command command)
    {
        if(command == confirmCommand) {
            confirmSelection();
            return true;
        }
        if(command == searchCommand)
            display.openSearch();
        return false;
    }

    public final boolean onItemAction(Widget item)
    {
        confirmSelection();
        return true;
    }

    public final boolean supportsSearch()
    {
        return true;
    }

    public final String getLeftCommandLabel()
    {
        return limitReached ? null : confirmCommand.getLabel();
    }

    public final boolean isPrimaryEnabled()
    {
        if(limitReached) {
            return false;
        } else {
            confirmSelection();
            return true;
        }
    }

    /**
     * Case-insensitive substring match on the first text column, the second, or the display name;
     * each column is checked only if it exists. For example, "ann" matches "Joanna".
     */
    private static boolean matchesQuery(TableWidget tablewidget, String query)
    {
        return (tablewidget.getValueCount() >= 1 &&
                TextUtil.indexOfIgnoreCase(tablewidget.getText(0), query, 0) >= 0) ||
                (tablewidget.getValueCount() >= 2 &&
                TextUtil.indexOfIgnoreCase(tablewidget.getText(1), query, 0) >= 0) ||
                TextUtil.indexOfIgnoreCase(tablewidget.getDisplayName(), query, 0) >= 0;
    }

    /**
     * Recounts matches under the items lock and toggles each row's visibility without an
     * individual redraw. If the selected row became hidden, the selection is cleared and the list
     * scrolls to the top.
     */
    public final void applyFilter(String query)
    {
        suspendRepaint(false);
        pendingSelect = 0;
        synchronized(items) {
            matchCount = 0;
            for(int i = 0; i < items.size(); i++) {
                Object element = items.elementAt(i);
                if(element instanceof TableWidget) {
                    TableWidget tableWidget = (TableWidget)element;
                    boolean matched = matchesQuery(tableWidget, query);
                    if(matched)
                        matchCount++;
                    tableWidget.setVisibleAndRedraw(matched, false);
                }
            }

        }
        if(!isItemVisible(selectedIndex)) {
            selectIndex(-1);
            scrollTo(0);
        }
        suspendRepaint(true);
    }

    public final int getMatchCount()
    {
        return matchCount;
    }

    /**
     * After the normal layout, scans for the first item at or past the visible height. This method
     * only sets limitReached and never clears it.
     */
    public final void layoutItems()
    {
        super.layoutItems();
        synchronized(items) {
            for(int i = 0; i < items.size(); i++) {
                Widget item = (Widget)items.elementAt(i);
                if(item.startY >= visibleHeight) {
                    limitReached = true;
                    break;
                }
            }

        }
    }
}
