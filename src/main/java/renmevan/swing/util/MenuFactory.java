package renmevan.swing.util;

import java.awt.event.KeyEvent;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * Configures actions and builds popup menus from a ResourceBundle.
 * <p>
 * Key scheme. For each key &lt;Cmd&gt; of the action map (e.g. "Find"), configureActionMap reads:
 * <ul>
 * <li>&lt;Cmd&gt;.Text: the name (Action.NAME), shown by menu items, e.g. <code>Find.Text=Find...</code></li>
 * <li>&lt;Cmd&gt;.Icon: the small icon (Action.SMALL_ICON), a classpath resource path without
 *     a leading "/", e.g. <code>Find.Icon=renmevan/sketsa/xmleditor/find.png</code></li>
 * <li>&lt;Cmd&gt;.Tooltip: the tooltip (Action.SHORT_DESCRIPTION)</li>
 * <li>&lt;Cmd&gt;.Accelerator: the accelerator (Action.ACCELERATOR_KEY), in the text form of
 *     KeyStroke.getKeyStroke(String), e.g. <code>Find.Accelerator=ctrl F</code> or <code>F3</code></li>
 * <li>&lt;Cmd&gt;.Mnemonic: the mnemonic (Action.MNEMONIC_KEY), its first character, e.g. <code>F</code></li>
 * <li>&lt;Cmd&gt;.Selected: <code>true</code> or <code>false</code> (Action.SELECTED_KEY); only for
 *     toggle actions, whose buttons and menu items then keep the selected state</li>
 * </ul>
 * A missing key is simply skipped and leaves that value of the action as it was.
 * <p>
 * createPopupMenu reads one list key, e.g. <code>PopupMenu=Undo Redo - Cut Copy Paste</code>: the
 * commands (action map keys) separated by spaces, in menu order, where "-" is a separator. An
 * action with a Selected key becomes a check box item, the others plain items.
 */
public class MenuFactory {

    /**
     * Only static methods, so the class is never instantiated.
     */
    private MenuFactory() {
    }

    /**
     * Fills in each action of the map from the bundle keys of its map key.
     * @param bundle the bundle
     * @param actionMap the actions by command name
     */
    public static void configureActionMap(ResourceBundle bundle, Map<String, Action> actionMap) {
        for (Map.Entry<String, Action> entry : actionMap.entrySet()) {
            String cmd = entry.getKey();
            Action action = entry.getValue();
            // Each key is tested with containsKey first, since getString throws
            // MissingResourceException for a missing key.
            if (bundle.containsKey(cmd + ".Text")) {
                action.putValue(Action.NAME, bundle.getString(cmd + ".Text"));
            }
            if (bundle.containsKey(cmd + ".Icon")) {
                // The path is resolved by the class loader, so it starts at the classpath root and
                // has no leading "/".
                action.putValue(Action.SMALL_ICON, new ImageIcon(
                        MenuFactory.class.getClassLoader().getResource(bundle.getString(cmd + ".Icon"))));
            }
            if (bundle.containsKey(cmd + ".Tooltip")) {
                action.putValue(Action.SHORT_DESCRIPTION, bundle.getString(cmd + ".Tooltip"));
            }
            if (bundle.containsKey(cmd + ".Accelerator")) {
                action.putValue(Action.ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(bundle.getString(cmd + ".Accelerator")));
            }
            if (bundle.containsKey(cmd + ".Mnemonic")) {
                // Only the first character is read, mapped to a key code; for example "F" gives
                // KeyEvent.VK_F.
                action.putValue(Action.MNEMONIC_KEY,
                        KeyEvent.getExtendedKeyCodeForChar(bundle.getString(cmd + ".Mnemonic").charAt(0)));
            }
            if (bundle.containsKey(cmd + ".Selected")) {
                // Boolean.valueOf is true only for "true", ignoring case; any other text stores
                // false. Any stored value makes createPopupMenu build a check box.
                action.putValue(Action.SELECTED_KEY, Boolean.valueOf(bundle.getString(cmd + ".Selected")));
            }
        }
    }

    /**
     * Creates a popup menu of the actions listed under the given bundle key.
     * @param bundle the bundle
     * @param actionMap the actions by command name
     * @param key the bundle key of the command list
     * @return the popup menu, empty if the key is missing
     */
    public static JPopupMenu createPopupMenu(ResourceBundle bundle, Map<String, Action> actionMap, String key) {
        JPopupMenu popup = new JPopupMenu();
        // A missing list key returns an empty menu instead of throwing.
        if (!bundle.containsKey(key)) return popup;

        // The trim comes first so that leading spaces do not produce an empty first command. Runs
        // of spaces count as one separator.
        for (String cmd : bundle.getString(key).trim().split("\\s+")) {
            if (cmd.equals("-")) {
                popup.addSeparator();
            } else {
                Action action = actionMap.get(cmd);
                // A SELECTED_KEY value, set from a Selected bundle key or by the action itself,
                // marks a toggle action.
                if (action.getValue(Action.SELECTED_KEY) == null) {
                    popup.add(new JMenuItem(action));
                } else {
                    popup.add(new JCheckBoxMenuItem(action));
                }
            }
        }
        return popup;
    }
}
