package renmevan.sketsa.windows.domeditor;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.CharacterData;

/**
 * CharacterDataEditor, a text, comment or CDATA editor for DOMEditor.
 * It only shows the data; the caller reads {@link #getText()} and sets the node value itself.
 *
 */
public class CharacterDataEditor extends JPanel {

    private JTextArea textArea;

    /** Creates a new instance of CharacterDataEditor */
    public CharacterDataEditor() {
        textArea = new JTextArea();
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setTabSize(4);

        setPreferredSize(new Dimension(350, 200));
        setLayout(new BorderLayout());
        add(new JScrollPane(textArea), BorderLayout.CENTER);
    }

    /**
     * @param characterData the node whose data is edited
     */
    public void setCharacterData(CharacterData characterData) {
        // The node must not be null; its data replaces the whole text.
        textArea.setText(characterData.getData());
        // Moves the caret to the start, so long text opens scrolled to the top instead of the end.
        textArea.setCaretPosition(0);
    }

    /**
     * @return the edited text, as typed
     */
    public String getText() {
        // Returned untrimmed, so leading and trailing whitespace in text nodes is kept.
        return textArea.getText();
    }
}
