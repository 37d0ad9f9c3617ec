package elnetor;

import org.w3c.dom.Document;

/**
 * Runs a named XSL page over XML given as bytes or as a DOM; both transform forms take an output
 * path and return the result as bytes.
 */
public interface XslProcessor {

    public void setParameter(String pname, Object pvalue);

    /** Transform the XML passed into another output format.
     * @param other the XML to be transformed.
     * @param outputPath the output path.
     * @param xslPageName the name or path of the XSL page to use.
     * @return the transformed output.
     */
    public byte[] transform(byte[] other, String outputPath, String xslPageName) throws Exception;

    /** Transform the DOM passed into another output format.
     * @param otherDom the XML object to be transformed.
     * @param outputPath the output path.
     * @param xslPageName the name or path of the XSL page to use.
     * @return the transformed output.
     */
    public byte[] transform(Document otherDom, String outputPath, String xslPageName) throws Exception;
    public String getOutputEncoding();
}
