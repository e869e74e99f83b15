package renmevan.sketsa.cookies;

import java.io.IOException;

import org.openide.nodes.Node;

/**
 * Cookie to save a document under another name.
 */
public interface SaveAsCookie extends Node.Cookie {
    
    /** Ask the user for the target file, then save the document there */
    public void saveAs() throws IOException;
    
    /**
     * Save the document to the given path
     *
     * @param path the absolute path of the target file
     * @param compress true to write it gzipped (svgz)
     */
    public void saveAs(String path, boolean compress) throws IOException;
}
