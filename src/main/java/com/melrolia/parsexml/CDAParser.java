/*
 * Loads a small XML settings file into a map that the parser owns. Each parseCDAData call clears
 * the map first, and getParamData returns that same map, so its content changes with the next
 * parse.
 */
package com.melrolia.parsexml;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a settings file of the form
 * <pre>
 * &lt;settings&gt;
 *     &lt;param name="Exact-multiple" value="off"/&gt;
 * &lt;/settings&gt;
 * </pre>
 * into name to value pairs.
 */
public class CDAParser {
    private Map<String, String> mParamData = new HashMap<String, String>();

    /** False, and no pairs, when the path is empty, the file is missing or it is not such XML. */
    public boolean parseCDAData(String path) {
        mParamData.clear();
        // Checked before parsing, so a missing path or a directory fails without throwing.
        if (path == null || path.length() == 0 || !new File(path).isFile()) {
            return false;
        }
        try {
            // Finds param elements at any depth, not only directly under settings.
            NodeList params = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(path)).getElementsByTagName("param");
            for (int i = 0; i < params.getLength(); i++) {
                Element param = (Element) params.item(i);
                // A repeated name keeps its last value.
                mParamData.put(param.getAttribute("name"), param.getAttribute("value"));
            }
        } catch (Exception e) {
            // Removes pairs stored before the failure, so a broken file leaves no partial result.
            mParamData.clear();
            return false;
        }
        return true;
    }

    public Map<String, String> getParamData() {
        return mParamData;
    }
}
