package renmevan.sketsa.io;

import org.w3c.dom.Node;

/**
 * The character range of a node in the text written by {@link SVGWriter}: the start index is the
 * offset of the node's first character, the end index the offset just after its last one. Both
 * are -1 until the node is written.
 */
public class NodeRange {
    
    private Node node;
    /**
     * Stays -1 if the node is not in the written document, so check it before using it as an
     * offset.
     */
    private long startIndex = -1;
    /**
     * This end is exclusive: end minus start is the length of the node's text.
     */
    private long endIndex = -1;
    
    /** Creates a new instance of NodeRange
     * @param node the node whose range is wanted
     */
    public NodeRange(Node node) {
        this.node = node;
    }
    
    public Node getNode() {
        return node;
    }
    
    public long getStartIndex() {
        return startIndex;
    }
    
    public void setStartIndex(long startIndex) {
        this.startIndex = startIndex;
    }
    
    public long getEndIndex() {
        return endIndex;
    }
    
    public void setEndIndex(long endIndex) {
        this.endIndex = endIndex;
    }
}
